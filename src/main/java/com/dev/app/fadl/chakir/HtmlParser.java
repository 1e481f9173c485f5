/*
 * Finds an element by a substring of its opening tag and returns its inner HTML. The tag name is
 * matched case-insensitively, and nested tags of the same name are counted so the right closing
 * tag is found.
 */
package com.dev.app.fadl.chakir;

/** Picks elements out of an HTML page. */
public final class HtmlParser {

    private HtmlParser() {
    }

    /**
     * The inner HTML of the first {@code <tag>} whose opening tag contains {@code attribute}
     * (for instance {@code id="bitrate"}), up to its matching closing tag; null when there is none.
     */
    public static String getTag(String html, String tag, String attribute) {
        if (html == null) {
            return null;
        }
        String lower = html.toLowerCase();
        String open = "<" + tag.toLowerCase();
        String close = "</" + tag.toLowerCase() + ">";
        for (int start = lower.indexOf(open); start >= 0; start = lower.indexOf(open, start + 1)) {
            int end = lower.indexOf('>', start);
            if (end < 0) {
                return null;
            }
            // The attribute test runs on the original text, so it is case-sensitive.
            if (!html.substring(start, end).contains(attribute)) {
                continue;
            }
            // E.g. <div id="a"><div>x</div>y</div>: the inner open raises depth to 2, the first
            // close brings it to 1 and the second to 0, giving <div>x</div>y.
            int depth = 1;
            for (int i = end + 1; i < lower.length(); i++) {
                if (lower.startsWith(close, i) && --depth == 0) {
                    return html.substring(end + 1, i);
                }
                // The next-character test keeps a longer name such as <divx> from counting as a
                // nested <div.
                if (lower.startsWith(open, i) && i + open.length() < lower.length()
                        && !Character.isLetterOrDigit(lower.charAt(i + open.length()))) {
                    depth++;
                }
            }
            return html.substring(end + 1);
        }
        return null;
    }
}
