/*
 * Robolectric tests cover StartActivity: the version label and privacy dialog on first launch,
 * what agreeing or refusing stores in the "user_info_sf" preferences, and where the session check
 * leads, to login or to main. prefs() reads the same preferences the activity writes. click()
 * presses a button of the latest dialog and idles the main looper so the click handler runs. The
 * network test removes the API route to force the failure path and restores it in finally.
 */
package com.mellevia.voice_transcriber;

import static com.mellevia.voice_transcriber.TestSupport.await;
import static com.mellevia.voice_transcriber.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mellevia.voice_transcriber.standins.ProxyGateway;
import com.mellevia.voice_transcriber.standins.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private static SharedPreferences prefs() {
        return TestSupport.app().getSharedPreferences("user_info_sf", Context.MODE_PRIVATE);
    }

    /**
     * setup() runs create, start and resume, so the privacy dialog is already shown when launch
     * returns.
     */
    private static StartActivity launch() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** Clicks a button of the privacy dialog; the dialog hands the click on through the main looper. */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchShowsVersionAndPrivacyDialog() {
        StartActivity activity = launch();
        TextView version = activity.findViewById(R.id.version_show);
        // The label is "v" plus getVerName; a length above 1 shows the name is not empty.
        assertEquals("v" + StartActivity.getVerName(activity), version.getText().toString());
        assertTrue(version.getText().length() > 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    /** Agreeing is stored and, with no session, leads to the login screen. */
    @Test
    public void agreeingWithoutSessionOpensLogin() {
        // The backend is started before launch so the session check that follows agreeing gets an
        // answer.
        StandIns.ensureStarted();
        StartActivity start = launch();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("is_privacy_agreed", false));
        // The session check is asynchronous, so the test waits until some activity has been
        // started.
        await("the session check", () -> shadowOf(start).peekNextStartedActivity() != null);
        next(start, LoginActivity.class);
        assertTrue(start.isFinishing());
    }

    @Test
    public void laterLaunchWithSessionSkipsDialogAndOpensMain() throws Exception {
        TestSupport.login("13900040001");
        String appkey = prefs().getString("appkey", "");
        // With agreement already stored, launch shows no dialog and goes straight to the session
        // check.
        prefs().edit().putBoolean("is_privacy_agreed", true).apply();
        StartActivity start = launch();
        assertNull(ShadowDialog.getLatestDialog());
        await("the session check", () -> shadowOf(start).peekNextStartedActivity() != null);
        MainActivity main = next(start, MainActivity.class);
        // The phone and the appkey stored by login reach MainActivity as intent extras.
        assertEquals("13900040001", main.getIntent().getStringExtra("phone"));
        assertEquals(appkey, main.getIntent().getStringExtra("appkey"));
    }

    @Test
    public void refusingClosesTheApp() {
        StartActivity start = launch();
        // Refusing finishes the activity without storing agreement or starting another screen.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(start.isFinishing());
        assertFalse(prefs().getBoolean("is_privacy_agreed", false));
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void networkErrorToastsAndAsksAgainLater() {
        StandIns.ensureStarted();
        ProxyGateway.unroute("api.voicehost.example:8002");
        StartActivity start;
        try {
            start = launch();
            click(DialogInterface.BUTTON_POSITIVE);
            await("the error toast", () -> "网络连接失败，正尝试重新连接".equals(ShadowToast.getTextOfLatestToast()));
            // Waits a full second after the first error toast; the toast count must still be 1, so
            // retries do not toast again within that second.
            long second = System.currentTimeMillis() + 1000;
            await("a second", () -> System.currentTimeMillis() > second);
            assertEquals("no flood of retries", 1, ShadowToast.shownToastCount());
        } finally {
            // Restoring the route in finally keeps later tests working even if an assertion above
            // fails.
            StandIns.ensureStarted();
        }
        // With the route restored, the retried session check reaches login, which shows the
        // activity kept retrying after the failure.
        await("the session check again", () -> shadowOf(start).peekNextStartedActivity() != null);
        next(start, LoginActivity.class);
    }
}
