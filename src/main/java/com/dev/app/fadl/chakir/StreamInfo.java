/*
 * Builds a stream's status from one of two inputs: a status page's HTML, read span by span from
 * its container div, or in-band metadata carrying a StreamTitle. Both return the shared empty
 * instance when their marker is absent. Otherwise they return a fresh object whose counts stay 0
 * wherever a value cannot be read.
 */
package com.dev.app.fadl.chakir;

/** The status of a live stream, read off its server's status page. */
public class StreamInfo {
    /**
     * Every caller that gets "no status" shares this object, so changing its public fields would
     * change what all of them see.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String streamTitle = "";

    /** The one instance that stands for "no status known"; callers compare with it by reference. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a stream server's status page: the spans of its "container" div, whose texts are
     * "label: value" (the bitrate in kbps). A page without that div gives {@link #empty()}.
     */
    public static StreamInfo parse(String html) {
        String container = HtmlParser.getTag(html, "div", "container");
        if (container == null) {
            return EMPTY;
        }
        StreamInfo info = new StreamInfo();
        info.currentListeners = number(container, "current_listeners", info.currentListeners);
        info.uniqueListeners = number(container, "unique_listeners", info.uniqueListeners);
        info.peakListeners = number(container, "peak_listeners", info.peakListeners);
        info.maxListeners = number(container, "max_listeners", info.maxListeners);
        info.bitrate = number(container, "bitrate", info.bitrate);
        String uptime = HtmlParser.getTag(container, "span", "id=\"uptime\"");
        // online is 1 only when the uptime span contains "Stream is online"; a missing span gives
        // 0.
        info.online = uptime != null && uptime.contains("Stream is online") ? 1 : 0;
        info.setStreamTitle(span(container, "metatitle"));
        return info;
    }

    /**
     * Reads a stream's in-band metadata, such as {@code StreamTitle='Artist - Song';}. Any other
     * text (a track's title tag, say) carries no stream status and gives {@link #empty()}.
     */
    public static StreamInfo fromMetadata(String metadata) {
        int start = metadata != null ? metadata.indexOf("StreamTitle='") : -1;
        if (start < 0) {
            return EMPTY;
        }
        start += "StreamTitle='".length();
        // With "StreamTitle='A - B';StreamUrl='';" the title is "A - B"; with no closing "';" the
        // title runs to the end of the text.
        int end = metadata.indexOf("';", start);
        StreamInfo info = new StreamInfo();
        info.online = 1;
        info.setStreamTitle(metadata.substring(start, end < 0 ? metadata.length() : end));
        return info;
    }

    private static String span(String container, String id) {
        String text = HtmlParser.getTag(container, "span", "id=\"" + id + "\"");
        return text != null ? text.trim() : "";
    }

    private static int number(String container, String id, int otherwise) {
        String text = span(container, id);
        // "Bitrate: 128 kbps" becomes "128 kbps" and then "128"; without ": " indexOf gives -1,
        // plus 1 is 0, so the whole text is kept.
        text = text.substring(text.indexOf(": ") + (text.contains(": ") ? 2 : 1)).replace(" kbps", "").trim();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // An empty or non-numeric value, such as the "" of a missing span, keeps the default,
            // which is 0 for a fresh object.
            return otherwise;
        }
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    public void setStreamTitle(String streamTitle) {
        // A null title is stored as "", so getStreamTitle never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }
}
