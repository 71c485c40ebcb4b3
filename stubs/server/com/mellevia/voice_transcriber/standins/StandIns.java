package com.mellevia.voice_transcriber.standins;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands for all of the app's servers at once: starts every loopback stand-in, routes each host:port the app
 * names to it and starts the gateway ({@link ProxyGateway}, on 127.0.0.1:${http.proxyPort}).
 * <pre>
 * backend ({@link BackendStandIn})      api.voicehost.example, service.example, backend.example, api.example,
 *                                       transcriber.example, transcriber-server.example,
 *                                       transcribe-service.example : 8002
 * parameters ({@link ParametersStandIn}) 203.0.113.64:80, 203.0.113.10:80
 * segment ({@link SegmentStandIn})      203.0.113.10:6033, 203.0.113.34:6033
 * WebSocket ASR ({@link WebSocketAsrStandIn})  asr.voicehost.example:7200, asr-beta.voicehost.example:7200,
 *                                       asr-test.voicehost.example:7200, rtasr.xfyun.cn:80
 * socket.io ASR ({@link SocketIoAsrStandIn})   asr.voicehost.example:7100, asr-beta.voicehost.example:7100
 * </pre>
 * The speech server (speech.voicehost.example:8000), TTS_STREAM and NMT2 hosts get no route: the gateway
 * answers 502.
 *
 * <p>The test runner may load this class in several sandbox class loaders of one JVM. The stand-ins are
 * started once per class loader (so the accessors below always return objects of the caller's loader) and
 * every call points the routes, which are JVM-wide system properties, at the caller's stand-ins; the gateway
 * itself is started once per JVM.
 */
public final class StandIns {
    private static BackendStandIn backend;
    private static ParametersStandIn parameters;
    private static SegmentStandIn segment;
    private static WebSocketAsrStandIn webSocketAsr;
    private static SocketIoAsrStandIn socketIoAsr;

    static final String[] BACKEND_HOSTS = {"api.voicehost.example", "service.example", "backend.example",
            "api.example", "transcriber.example", "transcriber-server.example", "transcribe-service.example"};

    private StandIns() {}

    public static synchronized void ensureStarted() {
        try {
            if (socketIoAsr == null) {
                backend = BackendStandIn.start();
                parameters = new ParametersStandIn();
                segment = new SegmentStandIn();
                webSocketAsr = WebSocketAsrStandIn.startServer();
                socketIoAsr = new SocketIoAsrStandIn();
            }
            for (String h : BACKEND_HOSTS) ProxyGateway.route(h + ":8002", backend.port());
            ProxyGateway.route("203.0.113.64:80", parameters.port());     // RequestConstants.GET_PARAMS_URL
            ProxyGateway.route("203.0.113.10:80", parameters.port());     // the LanguageCode classes
            ProxyGateway.route("203.0.113.10:6033", segment.port());      // the activities
            ProxyGateway.route("203.0.113.34:6033", segment.port());      // RequestConstants.segmentURL
            for (String h : new String[] {ParametersStandIn.ASR_HOST, ParametersStandIn.ASR_BETA_HOST, ParametersStandIn.ASR_TEST_HOST}) {
                ProxyGateway.route(h + ":" + ParametersStandIn.WS_ASR_PORT, webSocketAsr.port());
            }
            ProxyGateway.route("rtasr.xfyun.cn:80", webSocketAsr.port());  // the recorder's fixed ASR url
            ProxyGateway.route(ParametersStandIn.ASR_HOST + ":" + ParametersStandIn.SOCKET_IO_ASR_PORT, socketIoAsr.port());
            ProxyGateway.route(ParametersStandIn.ASR_BETA_HOST + ":" + ParametersStandIn.SOCKET_IO_ASR_PORT, socketIoAsr.port());
            ProxyGateway.ensureStarted();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins failed to start: " + e, e);
        }
    }

    public static BackendStandIn backend() { ensureStarted(); return backend; }

    public static ParametersStandIn parameters() { ensureStarted(); return parameters; }

    public static SegmentStandIn segment() { ensureStarted(); return segment; }

    public static WebSocketAsrStandIn webSocketAsr() { ensureStarted(); return webSocketAsr; }

    public static SocketIoAsrStandIn socketIoAsr() { ensureStarted(); return socketIoAsr; }

    /** Keywords texts the WebSocket ASR received ({"keywords": ..} frames), in order. */
    public static List<String> webSocketAsrKeywords() { return webSocketAsr().keywords(); }

    /** Keywords texts the socket.io ASR received (keywords_event), in order. */
    public static List<String> socketIoAsrKeywords() { return socketIoAsr().keywords(); }

    /** Keywords received by either ASR (WebSocket first, then socket.io). */
    public static List<String> asrKeywords() {
        List<String> all = new ArrayList<>(webSocketAsrKeywords());
        all.addAll(socketIoAsrKeywords());
        return all;
    }
}
