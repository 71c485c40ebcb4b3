package com.mellevia.voice_transcriber;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;

import com.mellevia.voice_transcriber.standins.ProxyGateway;
import com.mellevia.voice_transcriber.standins.StandIns;
import com.sun.net.httpserver.HttpServer;
import com.mellevia.voice_transcriber.utils.MemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the tests share: the stand-ins, waiting on the app's threads, the next activity, a logged-in user, audio. */
public final class TestSupport {
    public static final int RATE = 16000;

    private TestSupport() {}

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper (advancing its clock) until done, for at most 60 s of real time. */
    public static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the activity that {@code from} started last, with that intent, and checks its class. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(expected.getName()));
        return (T) Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Signs a user in at the backend stand-in (code, then login) and stores the login and app mode as the app's start does. */
    public static String login(String phone) throws Exception {
        StandIns.ensureStarted();
        MemUtil.setBlankAPPMode(app());
        OkHttpClient client = new OkHttpClient();
        String base = com.mellevia.voice_transcriber.request.RequestConstants.BASE_URL;
        String cookie;
        try (Response r = client.newCall(new Request.Builder().url(base + "/api/getcode/" + phone).build()).execute()) {
            cookie = new JSONObject(r.body().string()).getString("Cookie");
        }
        JSONObject body = new JSONObject().put("phone", phone).put("code", StandIns.backend().lastCode(phone)).put("type", "1");
        JSONObject answer;
        try (Response r = client.newCall(new Request.Builder().url(base + "/api/usrmag/login").header("Cookie", cookie)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()).execute()) {
            answer = new JSONObject(r.body().string());
        }
        MemUtil.writeInfoBySharedPreference(new String[]{"phone", "appkey", "cookie"},
                new String[]{phone, answer.getString("appkey"), answer.getString("Cookie")},
                app().getSharedPreferences("user_info_sf", Context.MODE_PRIVATE));
        return answer.getString("Cookie");
    }

    /** Runs {@code test} while the gateway hands {@code hostPort} to a server that answers 200 with {@code body}. */
    public static void answering(String hostPort, String body, ThrowingRunnable test) throws Throwable {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        ProxyGateway.route(hostPort, server.getAddress().getPort());
        try {
            test.run();
        } finally {
            server.stop(0);
            StandIns.ensureStarted();
        }
    }

    /** 16 kHz mono 16-bit PCM: a tone whose loudness rises every half second, so each sentence differs. */
    public static byte[] tone(int millis) {
        int n = RATE * millis / 1000;
        ByteBuffer pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) {
            double amplitude = 2000 + 1500 * (i / (RATE / 2));
            pcm.putShort((short) (Math.min(amplitude, 30000) * Math.sin(2 * Math.PI * 440 * i / RATE)));
        }
        return pcm.array();
    }

    /** The microphone plays {@code pcm} once (one cursor per AudioRecord), then reads return 0. */
    public static void feedMicrophone(byte[] pcm) {
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            private final ByteBuffer data = ByteBuffer.wrap(pcm);

            @Override
            public synchronized int readInByteArray(byte[] a, int off, int size, boolean blocking) {
                int len = Math.min(size, data.remaining());
                data.get(a, off, len);
                return len;
            }
        }));
    }

    /** Writes a 16 kHz mono 16-bit WAV file. */
    public static File writeWav(File file, byte[] pcm) throws IOException {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(h.array());
            out.write(pcm);
        }
        return file;
    }

    /** MediaPlayer knows every file it is given: the duration of a WAV from its header, 1 s for others. */
    public static void playableMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(wavMillis(ds), 10));
    }

    private static int wavMillis(DataSource ds) {
        try (RandomAccessFile f = new RandomAccessFile(pathOf(ds), "r")) {
            byte[] h = new byte[44];
            f.readFully(h);
            ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
            return (int) (b.getInt(40) * 1000L / b.getInt(28));
        } catch (Exception e) {
            return 1000;
        }
    }

    /** DataSource keeps its path private. */
    private static String pathOf(DataSource ds) throws ReflectiveOperationException {
        java.lang.reflect.Field f = DataSource.class.getDeclaredField("dataSource");
        f.setAccessible(true);
        return (String) f.get(ds);
    }
}
