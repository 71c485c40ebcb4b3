package com.mellevia.voice_transcriber.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.mellevia.voice_transcriber.TestSupport;
import com.mellevia.voice_transcriber.standins.StandIns;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LanguageCode against the parameters stand-in, reached through the gateway at the address the app names. */
@RunWith(RobolectricTestRunner.class)
public class LanguageCodeTest {
    /** What the callback delivered. */
    static final class Result {
        Map<Integer, List<String>> languages;
        Map<String, String> urls;
        String message;
    }

    @Before
    public void setUp() {
        StandIns.ensureStarted();
    }

    private static Result fetch(String project, String askFor) throws InterruptedException {
        AtomicReference<Result> got = new AtomicReference<>();
        LanguageCode lc = new LanguageCode((langs, urls, msg) -> {
            Result r = new Result();
            r.languages = langs == null ? null : new HashMap<>(langs);
            r.urls = urls == null ? null : new HashMap<>(urls);
            r.message = msg;
            got.set(r);
        }, RuntimeEnvironment.getApplication(), project);
        if (askFor == null) lc.get_language();
        else lc.get_language_by_project(askFor);
        long deadline = System.currentTimeMillis() + 15000;
        while (got.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();   // the beta request is started from the main looper
            Thread.sleep(10);
        }
        assertNotNull("no answer from LanguageCode for " + project, got.get());
        return got.get();
    }

    @Test
    public void listenerLanguagesAndUrls() throws Exception {
        int before = StandIns.parameters().requests().size();
        Result r = fetch("listener", null);
        assertEquals("OK", r.message);
        assertEquals(3, r.languages.size());
        assertEquals("中文", r.languages.get(1).get(0));
        assertEquals("cmn", r.languages.get(1).get(2));
        assertEquals("v2", r.languages.get(1).get(8));
        assertEquals("英文", r.languages.get(2).get(0));
        assertEquals("v2", r.languages.get(2).get(8));
        assertEquals("日文", r.languages.get(3).get(0));
        assertEquals("v1", r.languages.get(3).get(8));
        assertEquals("http://asr.voicehost.example:7100", r.urls.get(RequestConstants.ASR_URL_KEY));
        assertEquals("ws://asr.voicehost.example:7200/v1/ws", r.urls.get(RequestConstants.ASR_URL_KEY2));
        assertEquals("http://203.0.113.34:6033/segment", r.urls.get(RequestConstants.SEGMENT_URL));
        assertTrue(r.urls.containsKey(RequestConstants.NMT_URL_KEY));
        // the request was addressed to the host the app names and reached the stand-in through the gateway
        List<String> reqs = StandIns.parameters().requests();
        assertEquals(reqs.toString(), "203.0.113.10 listener", reqs.get(before));
    }

    @Test
    public void betaIsAskedAfterListenerAndMerged() throws Exception {
        int before = StandIns.parameters().requests().size();
        Result r = fetch("beta", null);
        assertEquals("OK", r.message);
        List<String> reqs = StandIns.parameters().requests();
        assertEquals("203.0.113.10 listener", reqs.get(before));
        assertEquals("203.0.113.10 beta", reqs.get(before + 1));
        assertEquals(4, r.languages.size());
        assertEquals("中文", r.languages.get(1).get(0));
        assertEquals("zh", r.languages.get(1).get(2));          // beta's ASR code
        assertEquals("zh_male", r.languages.get(1).get(4));     // null in beta: kept from listener
        assertEquals("英文", r.languages.get(2).get(0));         // listener only
        assertEquals("v2", r.languages.get(3).get(8));          // 日文 moved to the WebSocket ASR in beta
        assertEquals("韩文", r.languages.get(4).get(0));         // beta only
        assertEquals("v1", r.languages.get(4).get(8));
        assertEquals("http://asr.voicehost.example:7100", r.urls.get("ASR"));
        assertEquals("http://asr-beta.voicehost.example:7100", r.urls.get("TEST-ASR"));
        assertEquals("ws://asr-beta.voicehost.example:7200/v1/ws", r.urls.get("TEST-ASR_V2"));
        assertEquals("http://203.0.113.10:6033/segment", r.urls.get("TEST-Segment"));
    }

    @Test
    public void unknownProjectIsAnError() throws Exception {
        Result r = fetch("nothing", "nothing");
        assertNull(r.languages);
        assertTrue(r.message, r.message.startsWith("ERROR:") && r.message.contains("nothing"));
    }

    /** A blank app mode is the standard one: answered after the listener request alone. */
    @Test
    public void blankModeIsListener() throws Exception {
        int before = StandIns.parameters().requests().size();
        Result r = fetch("", null);
        assertEquals("OK", r.message);
        assertEquals(before + 1, StandIns.parameters().requests().size());
    }

    /** An answer that is not the parameters is reported as an error by each language class. */
    @Test
    public void unreadableAnswerIsAnError() throws Throwable {
        TestSupport.answering("203.0.113.10:80", "x", () -> {
            assertTrue(fetch("listener", null).message.startsWith("ERROR"));
            AtomicInteger errors = new AtomicInteger();
            new LanguageCodeBack((l, u, msg) -> errors.addAndGet(msg.startsWith("ERROR") ? 1 : 0),
                    RuntimeEnvironment.getApplication(), "listener").get_language();
            new LanguageCodeForBeta(new LanguageCodeForBeta.LanguageCallback() {
                public void getlanguageResultForBeta(Map<String, Map<String, String>> l, Map<String, String> u) {}
                public void getLanguageError() { errors.incrementAndGet(); }
            }, "beta").getLanguage();
            new LanguageCodeForOrg(new LanguageCodeForOrg.LanguageCallback() {
                public void getlanguageResultForOrg(Map<String, Map<String, String>> l, Map<String, String> u) {}
                public void getLanguageError() { errors.incrementAndGet(); }
            }, "listener").getLanguage();
            TestSupport.await("the errors", () -> errors.get() == 3);
        });
    }
}
