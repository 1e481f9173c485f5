package com.dev.app.fadl.chakir;

/** The status of a live stream, read off its server's status page. */
public class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String streamTitle = "";

    /** The one instance that stands for "no status known"; callers compare with it by reference. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    public void setStreamTitle(String streamTitle) {
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }
}
