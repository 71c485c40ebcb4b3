package com.mellevia.voice_transcriber.standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/** Plumbing shared by the plain-HTTP stand-ins: a loopback server on a random port and JSON in/out. */
final class HttpJson {
    private HttpJson() {}

    /** One JSON endpoint: gets the exchange and the parsed body (null if the body is not a JSON object). */
    interface Endpoint {
        void handle(HttpExchange ex, JSONObject body) throws IOException;
    }

    static HttpServer serve(String path, String method, Endpoint endpoint) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http-" + path);
            t.setDaemon(true);
            return t;
        }));
        HttpHandler h = ex -> {
            try {
                if (!ex.getRequestURI().getPath().equals(path)) {
                    reply(ex, 404, Json.obj("error", "no such path: " + ex.getRequestURI().getPath()));
                } else if (!ex.getRequestMethod().equalsIgnoreCase(method)) {
                    reply(ex, 405, Json.obj("error", "use " + method));
                } else {
                    String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    endpoint.handle(ex, Json.parse(text));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply(ex, 500, Json.obj("error", String.valueOf(e)));
            } finally {
                ex.close();
            }
        };
        server.createContext("/", h);
        server.start();
        return server;
    }

    static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }
}
