package com.dev.app.fadl.chakir;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A web server on 127.0.0.1 for the tests: /song.mp3 is a track, /status.html a stream server's
 * status page, /partial.html the same without its title span, /page.html any web page; anything else is 404.
 */
final class LocalServer {
    /**
     * 100000 bytes, each the low eight bits of its index, so a copy with missing or shifted bytes
     * fails a byte-for-byte comparison.
     */
    static final byte[] SONG = new byte[100000];
    static final String STATUS = "<html><body><div class=\"container\">"
            + "<span id=\"current_listeners\">Current listeners: 12</span>"
            + "<span id=\"peak_listeners\">Peak listeners: 30</span>"
            + "<span id=\"max_listeners\">Max listeners: 100</span>"
            + "<span id=\"unique_listeners\">Unique listeners: 40</span>"
            + "<span id=\"bitrate\">Bitrate: 128 kbps</span>"
            + "<span id=\"uptime\">Stream is online since 10:00</span>"
            + "<span id=\"metatitle\">Morning Show</span></div></body></html>";

    static {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
    }

    private LocalServer() {
    }

    static HttpServer start() throws Exception {
        // Port 0 lets the system choose a free port; backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean song = path.equals("/song.mp3");
            byte[] body = song ? SONG : path.equals("/status.html") ? STATUS.getBytes("UTF-8")
                    : path.equals("/partial.html") ? STATUS.replaceAll("<span id=\"metatitle\">.*?</span>", "").getBytes("UTF-8") : "<html>page</html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", song ? "audio/mpeg" : "text/html");
            // The body length is sent as the fixed content length, so the client reads exactly
            // that many bytes.
            exchange.sendResponseHeaders(song || path.endsWith(".html") ? 200 : 404, body.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        // Builds the URL from the port the server actually bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
