package com.mellevia.voice_transcriber.standins;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;

/**
 * Stands for the text-segment server: {@code POST /segment} with {@code {"documents": "<text>"}} answers
 * {@code {"segmented_text": "<text>"}}: every character of the input kept, in order, with a line break inserted
 * after each sentence end (。！？!?；; and a '.' followed by white space or the end; closing quotes and brackets
 * right after the mark stay with their sentence), unless a line break already follows. A body without
 * "documents" gets 400 {"error": ".."}.
 */
public final class SegmentStandIn implements AutoCloseable {
    private static final String ENDERS = "。！？!?；;";
    private static final String CLOSERS = "”’」』）)】\"'";
    private final HttpServer server;

    public SegmentStandIn() throws IOException {
        server = HttpJson.serve("/segment", "POST", (ex, body) -> {
            if (body == null || !body.has("documents")) {
                HttpJson.reply(ex, 400, Json.obj("error", "expected {\"documents\": \"<text>\"}"));
                return;
            }
            HttpJson.reply(ex, 200, Json.obj("segmented_text", segment(body.optString("documents"))));
        });
    }

    public int port() { return server.getAddress().getPort(); }

    static String segment(String text) {
        StringBuilder out = new StringBuilder(text.length() + 16);
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            out.append(c);
            boolean end = ENDERS.indexOf(c) >= 0
                    || (c == '.' && (i + 1 == n || Character.isWhitespace(text.charAt(i + 1))));
            if (!end) continue;
            while (i + 1 < n && CLOSERS.indexOf(text.charAt(i + 1)) >= 0) out.append(text.charAt(++i));
            if (i + 1 < n && ENDERS.indexOf(text.charAt(i + 1)) >= 0) continue;   // "？！" ends once, after the last
            if (i + 1 == n || text.charAt(i + 1) != '\n') out.append('\n');
        }
        return out.toString();
    }

    @Override
    public void close() { server.stop(0); }
}
