package com.mellevia.voice_transcriber.standins;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands for the parameters server that lists the languages and the service URLs.
 * {@code POST /v1/api/get_parameters} with {@code {"project": "listener"|"beta"}} answers
 * {@code {"project": .., "parameters": [<language>...], "urls": [{"service_name": .., "url": ..}...]}}.
 * A language has language, nmt_code, asr_code, tts_code, sound_male, sound_female, language2, res, order,
 * yuntrans_asr_engine ("v2" = the WebSocket ASR, "v1" = the socket.io ASR), scarce and ocr_code.
 * <ul>
 * <li>listener: 中文 (1, v2), 英文 (2, v2), 日文 (3, v1); urls on the "asr" hosts.</li>
 * <li>beta: 中文 (1) with the beta ASR code "zh" and null voice/tts fields (the app keeps the listener values
 *     for nulls), 日文 (3) moved to v2, the beta-only 韩文 (4, v1, scarce); urls on the "asr-beta" hosts and
 *     the other segment address.</li>
 * <li>any other project, or no project: 400 {@code {"error": ".."}}.</li>
 * </ul>
 * The ASR, ASR_V2, ASR-TEST, Segment, NMT and SERVICE urls are routed to stand-ins by {@link StandIns};
 * TTS_STREAM and NMT2 point at hosts without a route (the gateway answers 502).
 */
public final class ParametersStandIn implements AutoCloseable {
    public static final String ASR_HOST = "asr.voicehost.example";
    public static final String ASR_BETA_HOST = "asr-beta.voicehost.example";
    public static final String ASR_TEST_HOST = "asr-test.voicehost.example";
    public static final int SOCKET_IO_ASR_PORT = 7100;
    public static final int WS_ASR_PORT = 7200;

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public ParametersStandIn() throws IOException {
        server = HttpJson.serve("/v1/api/get_parameters", "POST", (ex, body) -> {
            String project = body == null ? null : body.optString("project", null);
            requests.add(ex.getRequestHeaders().getFirst("Host") + " " + project);
            JSONObject answer = answer(project);
            HttpJson.reply(ex, answer.has("error") ? 400 : 200, answer);
        });
    }

    public int port() { return server.getAddress().getPort(); }

    /** "Host-header project" of every request, in order (the Host shows which address the app asked). */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    static JSONObject answer(String project) {
        boolean beta = "beta".equals(project);
        if (!beta && !"listener".equals(project)) {
            return Json.obj("error", project == null ? "missing \"project\"" : "unknown project: " + project);
        }
        JSONArray langs = new JSONArray();
        if (beta) {
            langs.put(lang("中文", "zh", "zh", null, null, null, "Chinese", 1, "v2", "0", "zh"));
            langs.put(lang("日文", "ja", "ja", "ja-JP", "ja_male", "ja_female", "Japanese", 3, "v2", "0", "ja"));
            langs.put(lang("韩文", "ko", "ko", "ko-KR", "ko_male", "ko_female", "Korean", 4, "v1", "1", "ko"));
        } else {
            langs.put(lang("中文", "zh", "cmn", "zh-CN", "zh_male", "zh_female", "Chinese", 1, "v2", "0", "zh"));
            langs.put(lang("英文", "en", "en", "en-US", "en_male", "en_female", "English", 2, "v2", "0", "en"));
            langs.put(lang("日文", "ja", "ja", "ja-JP", "ja_male", "ja_female", "Japanese", 3, "v1", "0", "ja"));
        }
        String asrHost = beta ? ASR_BETA_HOST : ASR_HOST;
        JSONArray urls = Json.arr(
                url("ASR", "http://" + asrHost + ":" + SOCKET_IO_ASR_PORT),
                url("ASR_V2", "ws://" + asrHost + ":" + WS_ASR_PORT + "/v1/ws"),
                url("ASR-TEST", "ws://" + ASR_TEST_HOST + ":" + WS_ASR_PORT + "/v1/ws"),
                url("Segment", beta ? "http://203.0.113.10:6033/segment" : "http://203.0.113.34:6033/segment"),
                url("NMT", "http://api.voicehost.example:8002/api/transcription"),
                url("NMT2", "http://nmt2.voicehost.example:7400/v1/translate"),
                url("TTS_STREAM", "ws://tts.voicehost.example:7300/v1/tts"),
                url("SERVICE", "http://api.voicehost.example:8002"));
        return Json.obj("project", project, "parameters", langs, "urls", urls);
    }

    private static JSONObject lang(String name, String nmt, String asr, String tts, String male, String female,
                                   String name2, int order, String engine, String scarce, String ocr) {
        return Json.obj("language", name, "nmt_code", nmt, "asr_code", asr, "tts_code", tts, "sound_male", male,
                "sound_female", female, "language2", name2, "res", "lang_" + nmt, "order", order,
                "yuntrans_asr_engine", engine, "scarce", scarce, "ocr_code", ocr);
    }

    private static JSONObject url(String name, String url) { return Json.obj("service_name", name, "url", url); }

    @Override
    public void close() { server.stop(0); }
}
