package com.mellevia.voice_transcriber.standins;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * Stands for the real-time ASR reached over a plain WebSocket (the ASR_V2 url of the parameters server and
 * the fixed real-time ASR url the recorder names). Any path and query are accepted. Wire format:
 * <ul>
 * <li>on open the server sends {@code {"action":"started","code":"0","sid":"<id>"}};</li>
 * <li>binary frames carry 16 kHz mono 16-bit little-endian PCM;</li>
 * <li>a text frame {@code {"keywords":"..."}} sets the connection's keywords (kept, see {@link #keywords()});</li>
 * <li>a binary or text frame {@code {"end": true}} ends the audio;</li>
 * <li>results: {@code {"action":"result","code":"0","sid":..,"data":"<JSON as a string>"}}, data being
 *     {@code {"cn":{"st":{"type":"1"|"0","bg":"<ms>","ed":"<ms>","rt":[{"ws":[{"cw":[{"w":"<text>"}]}]}]}}}}
 *     ("1" a partial of the current sentence, "0" a final sentence), computed by {@link AudioToText};</li>
 * <li>after the end marker: the last sentence, then a text frame {@code {"end": true}}, then close.</li>
 * </ul>
 */
public final class WebSocketAsrStandIn extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);
    private final List<String> keywords = Collections.synchronizedList(new ArrayList<>());
    private final List<String> paths = Collections.synchronizedList(new ArrayList<>());

    /** Per connection state. */
    private static final class Stream {
        final String sid = UUID.randomUUID().toString().replace("-", "");
        final List<String> keywords = new ArrayList<>();
        AudioToText audio;
        boolean ended;
    }

    private WebSocketAsrStandIn() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        setReuseAddr(true);
        setDaemon(true);
    }

    /** A new server on 127.0.0.1:random, listening when this returns. */
    public static WebSocketAsrStandIn startServer() throws InterruptedException {
        WebSocketAsrStandIn s = new WebSocketAsrStandIn();
        s.start();
        if (!s.started.await(10, TimeUnit.SECONDS) || s.getPort() <= 0) {
            throw new IllegalStateException("WebSocket ASR stand-in did not start");
        }
        return s;
    }

    public int port() { return getPort(); }

    /** Every keywords text received, over all connections, in order. */
    public List<String> keywords() { synchronized (keywords) { return new ArrayList<>(keywords); } }

    /** The request path (with query) of every connection, in order. */
    public List<String> paths() { synchronized (paths) { return new ArrayList<>(paths); } }

    @Override public void onStart() { started.countDown(); }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Stream st = new Stream();
        conn.setAttachment(st);
        paths.add(handshake.getResourceDescriptor());
        st.audio = new AudioToText(new AudioToText.Sink() {
            @Override public void partial(String text, long bg, long ed) { send(conn, result(st.sid, "1", text, bg, ed)); }

            @Override public void sentence(String text, long bg, long ed) { send(conn, result(st.sid, "0", text, bg, ed)); }
        });
        log("open " + handshake.getResourceDescriptor() + " sid=" + st.sid);
        send(conn, Json.obj("action", "started", "code", "0", "desc", "success", "sid", st.sid).toString());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if (!control(conn, message)) log("ignored text frame: " + message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] b = new byte[message.remaining()];
        message.get(b);
        if (b.length < 4096 && b.length > 1 && b[0] == '{' && b[b.length - 1] == '}'
                && control(conn, new String(b, StandardCharsets.UTF_8))) return;
        Stream st = conn.getAttachment();
        if (st.ended) return;
        st.audio.feed(b);
    }

    /** Handles {"end": true} and {"keywords": "..."}; false if the text is neither. */
    private boolean control(WebSocket conn, String text) {
        JSONObject o = Json.parse(text);
        if (o == null) return false;
        Stream st = conn.getAttachment();
        if (o.has("keywords")) {
            String k = o.optString("keywords");
            st.keywords.add(k);
            keywords.add(k);
            log("keywords sid=" + st.sid + ": " + k);
            return true;
        }
        if (o.optBoolean("end") || "true".equals(o.optString("end"))) {
            if (!st.ended) {
                st.ended = true;
                st.audio.finish();
                log("end sid=" + st.sid + " after " + st.audio.millis() + " ms, " + st.audio.sentences() + " sentences");
                send(conn, Json.obj("end", true).toString());
                if (conn.isOpen()) conn.close(1000, "end");
            }
            return true;
        }
        return false;
    }

    static String result(String sid, String type, String text, long bg, long ed) {
        JSONObject w = Json.obj("w", text, "wp", "n");
        JSONObject ws = Json.obj("cw", Json.arr(w), "wb", 0, "we", 0);
        JSONObject st = Json.obj("type", type, "bg", Long.toString(bg), "ed", Long.toString(ed),
                "rt", Json.arr(Json.obj("ws", Json.arr(ws))));
        JSONObject data = Json.obj("cn", Json.obj("st", st));
        return Json.obj("action", "result", "code", "0", "desc", "success", "sid", sid, "data", data.toString()).toString();
    }

    private static void send(WebSocket conn, String text) {
        try {
            if (conn.isOpen()) conn.send(text);
        } catch (RuntimeException e) {   // the client may already have gone
            log("send failed: " + e);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Stream st = conn.getAttachment();
        log("close sid=" + (st == null ? "?" : st.sid) + " code=" + code + (remote ? " by client" : ""));
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        log("error: " + ex);
        if (conn == null) started.countDown();   // a server error (e.g. bind) must not hang start()
    }

    private static void log(String msg) {
        if (!Boolean.getBoolean("standins.quiet")) System.out.println("[ws-asr] " + msg);
    }
}
