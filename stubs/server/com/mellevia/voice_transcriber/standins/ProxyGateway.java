package com.mellevia.voice_transcriber.standins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stands for the network between the app and its servers: a tiny HTTP proxy for tests. The JVM's
 * http.proxyHost/http.proxyPort point here, so every client that honours the default ProxySelector (the app's
 * HTTP, WebSocket and socket.io clients) sends its request here in absolute form ({@code GET http://203.0.113.10:6033/segment HTTP/1.1}).
 * The gateway picks a loopback stand-in by the original host:port (or by port alone), rewrites the request
 * line to origin form and pipes the bytes both ways (so WebSocket upgrades work).
 *
 * <p>It only ever connects to the loopback address. One request per client connection: a plain request is
 * forwarded with {@code Connection: close} and its response gets {@code Connection: close} too, so the client
 * never sends a second request (perhaps for another host) down a connection that is bound to one stand-in.
 * An {@code Upgrade} request (WebSocket) is forwarded unchanged and then piped until either side closes.
 *
 * <p>Routes live in system properties ({@code gateway.route.<host>:<port>} or {@code gateway.route.*:<port>}
 * = local port) because the test runner may load this class in several sandbox class loaders of one JVM; system
 * properties are shared by all of them, and so is the one listening socket.
 */
public final class ProxyGateway {
    private static final String PREFIX = "gateway.route.";
    private static final String RUNNING = "gateway.running";

    private ProxyGateway() {}

    /** Route requests for {@code host:port} (or {@code *:port}) to {@code 127.0.0.1:localPort}. */
    public static void route(String hostPort, int localPort) {
        System.setProperty(PREFIX + hostPort.toLowerCase(Locale.ROOT), Integer.toString(localPort));
    }

    public static void unroute(String hostPort) {
        System.clearProperty(PREFIX + hostPort.toLowerCase(Locale.ROOT));
    }

    /** Starts the gateway on 127.0.0.1:${http.proxyPort} once per JVM (idempotent, class-loader safe). */
    public static synchronized void ensureStarted() throws IOException {
        if (System.getProperty(RUNNING) != null) return;
        String p = System.getProperty("http.proxyPort");
        if (p == null || !"127.0.0.1".equals(System.getProperty("http.proxyHost"))) {
            throw new IllegalStateException("http.proxyHost=127.0.0.1 and http.proxyPort must be set (see pom.xml)");
        }
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        try {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(p)), 100);
        } catch (BindException e) {
            server.close();
            throw new BindException("gateway port " + p + " in use: " + e.getMessage());
        }
        System.setProperty(RUNNING, p);
        Thread t = new Thread(() -> acceptLoop(server), "proxy-gateway-" + p);
        t.setDaemon(true);
        t.start();
    }

    /** Standalone: {@code java ProxyGateway PORT host:port=localPort ...}. */
    public static void main(String[] args) throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", args[0]);
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            route(kv[0], Integer.parseInt(kv[1]));
        }
        ensureStarted();
        Thread.currentThread().join();
    }

    private static void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread t = new Thread(() -> handle(client), "proxy-gateway-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) log("accept failed: " + e);
            }
        }
    }

    private static Integer lookup(String host, int port) {
        String v = System.getProperty(PREFIX + host.toLowerCase(Locale.ROOT) + ":" + port);
        if (v == null) v = System.getProperty(PREFIX + "*:" + port);
        return v == null ? null : Integer.valueOf(v);
    }

    private static void handle(Socket client) {
        Socket upstream = null;
        try {
            client.setTcpNoDelay(true);
            InputStream cin = client.getInputStream();
            OutputStream cout = client.getOutputStream();
            String head = readHead(cin);
            if (head == null) { client.close(); return; }
            List<String> lines = new ArrayList<>(List.of(head.split("\r\n")));
            String[] rl = lines.get(0).split(" ", 3);
            if (rl.length != 3) { reply(cout, 400, "bad request line: " + lines.get(0)); client.close(); return; }
            String method = rl[0], target = rl[1], version = rl[2];
            String host;
            int port;
            String originForm;
            if (method.equals("CONNECT")) {              // https / wss: tunnel to a TLS stand-in
                int c = target.lastIndexOf(':');
                host = target.substring(0, c);
                port = Integer.parseInt(target.substring(c + 1));
                originForm = null;
            } else if (target.startsWith("/")) {         // origin form: someone talked to us directly
                String h = header(lines, "Host");
                if (h == null) { reply(cout, 400, "no Host"); client.close(); return; }
                int c = h.lastIndexOf(':');
                host = c > 0 ? h.substring(0, c) : h;
                port = c > 0 ? Integer.parseInt(h.substring(c + 1)) : 80;
                originForm = target;
            } else {                                      // absolute form, as proxies get it
                URI uri = URI.create(target);
                host = uri.getHost();
                port = uri.getPort() != -1 ? uri.getPort() : ("https".equals(uri.getScheme()) || "wss".equals(uri.getScheme()) ? 443 : 80);
                originForm = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                        + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            }
            Integer local = lookup(host, port);
            if (local == null) {
                log("NO ROUTE " + method + " " + target);
                reply(cout, 502, "ProxyGateway: no stand-in for " + host + ":" + port);
                client.close();
                return;
            }
            upstream = new Socket();
            upstream.setTcpNoDelay(true);
            upstream.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), local), 5000);
            log(method + " " + target + " -> 127.0.0.1:" + local);
            InputStream uin = upstream.getInputStream();
            OutputStream uout = upstream.getOutputStream();

            if (originForm == null) {  // CONNECT: answer ourselves, then a raw tunnel
                cout.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                cout.flush();
                pipeBoth(client, cin, cout, upstream, uin, uout);
                return;
            }

            boolean upgrade = header(lines, "Upgrade") != null;
            List<String> out = new ArrayList<>();
            out.add(method + " " + originForm + " " + version);
            for (String l : lines.subList(1, lines.size())) {
                String name = l.substring(0, Math.max(l.indexOf(':'), 0)).trim().toLowerCase(Locale.ROOT);
                if (name.equals("proxy-connection") || name.equals("proxy-authorization") || name.equals("keep-alive")) continue;
                if (!upgrade && name.equals("connection")) continue;
                out.add(l);
            }
            if (!upgrade) out.add("Connection: close");
            uout.write((String.join("\r\n", out) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            uout.flush();

            Thread up = pipe(cin, uout, upstream, "client->upstream");
            // response head(s): mark plain responses Connection: close; 1xx interim heads pass through
            while (true) {
                String rh = readHead(uin);
                if (rh == null) break;
                List<String> rlines = new ArrayList<>(List.of(rh.split("\r\n")));
                String[] sl = rlines.get(0).split(" ", 3);
                int status = sl.length > 1 ? Integer.parseInt(sl[1]) : 0;
                if (status >= 400) log("  <- " + rlines.get(0) + " for " + method + " " + target);
                if (status == 101 || (status >= 100 && status < 200)) {
                    cout.write((rh + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    cout.flush();
                    if (status == 101) break;
                    continue;
                }
                List<String> rout = new ArrayList<>();
                rout.add(rlines.get(0));
                for (String l : rlines.subList(1, rlines.size())) {
                    String name = l.substring(0, Math.max(l.indexOf(':'), 0)).trim().toLowerCase(Locale.ROOT);
                    if (name.equals("connection") || name.equals("keep-alive")) continue;
                    rout.add(l);
                }
                rout.add("Connection: close");
                cout.write((String.join("\r\n", rout) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                cout.flush();
                break;
            }
            copy(uin, cout);   // body, or WebSocket frames, until the stand-in closes
            closeQuietly(client);
            closeQuietly(upstream);
            up.join(2000);
        } catch (Exception e) {
            log("connection failed: " + e);
            closeQuietly(client);
            closeQuietly(upstream);
        }
    }

    private static void pipeBoth(Socket a, InputStream ain, OutputStream aout, Socket b, InputStream bin, OutputStream bout)
            throws InterruptedException {
        Thread t = pipe(ain, bout, b, "a->b");
        try { copy(bin, aout); } catch (IOException ignored) { }
        closeQuietly(a);
        closeQuietly(b);
        t.join(2000);
    }

    private static Thread pipe(InputStream in, OutputStream out, Socket outSocket, String name) {
        Thread t = new Thread(() -> {
            try {
                copy(in, out);
                outSocket.shutdownOutput();   // half-close: the client is done sending
            } catch (IOException ignored) {
                // the other direction closed both sockets
            }
        }, "proxy-gateway-" + name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    /** Reads up to and excluding CRLFCRLF, one byte at a time so that nothing after the head is consumed. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int state = 0;
        while (true) {
            int c = in.read();
            if (c == -1) return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
            b.write(c);
            state = (c == '\r' && (state == 0 || state == 2)) ? state + 1 : (c == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
            if (state == 4) {
                byte[] a = b.toByteArray();
                return new String(a, 0, a.length - 4, StandardCharsets.ISO_8859_1);
            }
            if (b.size() > 65536) throw new IOException("head too long");
        }
    }

    private static String header(List<String> lines, String name) {
        for (String l : lines.subList(1, lines.size())) {
            int c = l.indexOf(':');
            if (c > 0 && l.substring(0, c).trim().equalsIgnoreCase(name)) return l.substring(c + 1).trim();
        }
        return null;
    }

    private static void reply(OutputStream out, int status, String msg) throws IOException {
        byte[] body = (msg + "\n").getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + " " + (status == 502 ? "Bad Gateway" : "Bad Request") + "\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static void closeQuietly(Socket s) {
        if (s != null) try { s.close(); } catch (IOException ignored) { }
    }

    private static void log(String msg) {
        if (!Boolean.getBoolean("gateway.quiet")) System.out.println("[gateway] " + msg);
    }
}
