package com.mellevia.voice_transcriber.standins;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoServerOptions;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands for the streaming ASR reached over socket.io (the ASR url of the parameters server): a Socket.IO v4
 * server on 127.0.0.1:random, long-polling and WebSocket. Events (namespace "/"):
 * <ul>
 * <li>client {@code connect_event {"language_code": .., "sample_rate": ..}} -> server
 *     {@code connection_established {"data": "connected sid=.. language=.. sample_rate=.."}};</li>
 * <li>client {@code voice_push_event {"voiceData": <binary PCM, 16 kHz mono 16-bit LE>}} -> server
 *     {@code server_partial_response {"data": "<current sentence so far>"}} every 0.1 s of audio and
 *     {@code server_response {"data": "<sentence>", "ed": "<end ms>", "bg": "<begin ms>"}} for each 0.5 s
 *     sentence once audio after it arrives (text from {@link AudioToText}, as in {@link WebSocketAsrStandIn});</li>
 * <li>client {@code voice_push_event {"voiceData": "EOF"}} -> the last sentence as server_response, then
 *     {@code server_response_end {"data": "end: N sentences, M ms"}};</li>
 * <li>client {@code keywords_event {"keywords": ".."}} -> kept (see {@link #keywords()}).</li>
 * </ul>
 */
public final class SocketIoAsrStandIn implements AutoCloseable {
    private final Server jetty;
    private final EngineIoServer engineIo;
    private final List<String> keywords = Collections.synchronizedList(new ArrayList<>());
    private final List<String> languages = Collections.synchronizedList(new ArrayList<>());

    public SocketIoAsrStandIn() throws Exception {
        EngineIoServerOptions options = EngineIoServerOptions.newFromDefault();
        options.setAllowedCorsOrigins(EngineIoServerOptions.ALLOWED_CORS_ORIGIN_ALL);
        engineIo = new EngineIoServer(options);
        SocketIoServer socketIo = new SocketIoServer(engineIo);
        socketIo.namespace("/").on("connection", args -> onConnection((SocketIoSocket) args[0]));

        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.setContextPath("/");
        // long-polling needs an async servlet (a synchronous one gets 400 "Forbidden" or spins)
        ServletHolder holder = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                try {
                    engineIo.handleRequest("POST".equals(req.getMethod()) ? new NoNewlines(req) : req, resp);
                } catch (RuntimeException | IOException e) {   // the server's own log is silent here
                    e.printStackTrace();
                    throw e;
                }
            }
        });
        holder.setAsyncSupported(true);
        ctx.addServlet(holder, "/socket.io/*");
        NativeWebSocketServletContainerInitializer.configure(ctx, (servletContext, config) ->
                config.addMapping("/socket.io/*", (req, resp) -> new JettyWebSocketHandler(engineIo)));
        WebSocketUpgradeFilter.configure(ctx);
        jetty.setHandler(ctx);
        jetty.start();
    }

    public int port() { return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort(); }

    /** Every keywords text received, over all connections, in order. */
    public List<String> keywords() { synchronized (keywords) { return new ArrayList<>(keywords); } }

    /** The language_code of every connect_event, in order. */
    public List<String> languages() { synchronized (languages) { return new ArrayList<>(languages); } }

    private void onConnection(SocketIoSocket socket) {
        String sid = socket.getId();
        AudioToText audio = new AudioToText(new AudioToText.Sink() {
            @Override public void partial(String text, long bg, long ed) {
                emit(socket, "server_partial_response", Json.obj("data", text));
            }

            @Override public void sentence(String text, long bg, long ed) {
                emit(socket, "server_response", Json.obj("data", text, "ed", Long.toString(ed), "bg", Long.toString(bg)));
            }
        });
        log("connection " + sid);
        socket.on("connect_event", args -> {
            String lang = String.valueOf(field(args, "language_code"));
            String rate = String.valueOf(field(args, "sample_rate"));
            languages.add(lang);
            log("connect_event " + sid + " language=" + lang + " sample_rate=" + rate);
            emit(socket, "connection_established", Json.obj("data", "connected sid=" + sid + " language=" + lang + " sample_rate=" + rate));
        });
        socket.on("keywords_event", args -> {
            String k = String.valueOf(field(args, "keywords"));
            keywords.add(k);
            log("keywords " + sid + ": " + k);
        });
        socket.on("voice_push_event", args -> {
            Object v = field(args, "voiceData");
            if ("EOF".equals(v)) {
                audio.finish();
                log("EOF " + sid + " after " + audio.millis() + " ms, " + audio.sentences() + " sentences");
                emit(socket, "server_response_end", Json.obj("data", "end: " + audio.sentences() + " sentences, " + audio.millis() + " ms"));
                return;
            }
            byte[] pcm = bytes(v);
            if (pcm == null) log("voice_push_event " + sid + ": no audio in " + (v == null ? "null" : v.getClass().getName()));
            else audio.feed(pcm);
        });
        socket.on("disconnect", args -> log("disconnect " + sid));
    }

    /** A field of the event's first argument (the server hands it over as a JSONObject; a Map is accepted too). */
    private static Object field(Object[] args, String name) {
        if (args.length == 0) return null;
        Object a = args[0];
        if (a instanceof JSONObject) return ((JSONObject) a).opt(name);
        if (a instanceof Map) return ((Map<?, ?>) a).get(name);
        if (a instanceof String) {
            JSONObject o = Json.parse((String) a);
            return o == null ? null : o.opt(name);
        }
        return null;
    }

    /** Audio as a binary attachment (byte[]), or as a list of numbers, or as base64 text. */
    private static byte[] bytes(Object v) {
        if (v instanceof byte[]) return (byte[]) v;
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            byte[] b = new byte[a.length()];
            for (int i = 0; i < b.length; i++) b[i] = (byte) a.optInt(i);
            return b;
        }
        if (v instanceof String) {
            try {
                return Base64.getMimeDecoder().decode((String) v);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    private static void emit(SocketIoSocket socket, String event, JSONObject data) {
        try {
            socket.send(event, data);
        } catch (RuntimeException e) {   // the client may already have gone
            log("send " + event + " failed: " + e);
        }
    }

    /**
     * The client library sends binary attachments over long-polling as "b" + base64 with a line break every
     * 76 characters; the server decodes them with the strict base64 decoder and fails ("Illegal base64
     * character a"). Packets are separated by \u001e and JSON never holds a raw line break, so dropping CR/LF
     * from the polling POST body is safe.
     */
    private static final class NoNewlines extends HttpServletRequestWrapper {
        private byte[] body;

        NoNewlines(HttpServletRequest request) { super(request); }

        private byte[] body() throws IOException {
            if (body == null) {
                byte[] raw = super.getInputStream().readAllBytes();
                ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length);
                for (byte b : raw) if (b != '\n' && b != '\r') out.write(b);
                body = out.toByteArray();
            }
            return body;
        }

        @Override public int getContentLength() {
            try { return body().length; } catch (IOException e) { throw new UncheckedIOException(e); }
        }

        @Override public long getContentLengthLong() { return getContentLength(); }

        @Override public ServletInputStream getInputStream() throws IOException {
            ByteArrayInputStream in = new ByteArrayInputStream(body());
            return new ServletInputStream() {
                @Override public boolean isFinished() { return in.available() == 0; }
                @Override public boolean isReady() { return true; }
                @Override public void setReadListener(ReadListener l) { throw new UnsupportedOperationException(); }
                @Override public int read() { return in.read(); }
                @Override public int read(byte[] b, int off, int len) { return in.read(b, off, len); }
            };
        }

        @Override public BufferedReader getReader() throws IOException {
            return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
        }
    }

    @Override
    public void close() throws Exception {
        engineIo.shutdown();
        jetty.stop();
    }

    private static void log(String msg) {
        if (!Boolean.getBoolean("standins.quiet")) System.out.println("[sio-asr] " + msg);
    }
}
