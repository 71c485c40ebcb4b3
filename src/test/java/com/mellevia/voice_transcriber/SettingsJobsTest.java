/*
 * Robolectric tests log a phone in, open MainActivity on its settings tab, click each settings
 * item and check the screen, dialog, toast, file or backend record that follows. Each test starts
 * with settings(), which logs in before building the activity. toast() and dialog() wait for
 * results that arrive asynchronously, matching by text or by title. The backend reached through
 * StandIns is shared: tests set its APK version code, read its feedback reports, and read the log
 * of parameter requests.
 */
package com.mellevia.voice_transcriber;

import static com.mellevia.voice_transcriber.TestSupport.app;
import static com.mellevia.voice_transcriber.TestSupport.await;
import static com.mellevia.voice_transcriber.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mellevia.voice_transcriber.standins.StandIns;
import com.mellevia.voice_transcriber.utils.MemUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings tab's items: about and the beta switch, update check, feedback, clearing recordings, traffic tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** A logged-in user's main screen, on the settings tab. */
    static MainActivity settings(String phone) throws Exception {
        TestSupport.login(phone);
        // The phone also goes into the intent's "phone" extra that MainActivity receives.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("phone", phone)).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_3);
        // Idling the main looper lets the tab switch finish before callers look up the settings
        // buttons.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Matches only the latest toast, so an earlier toast with other text does not satisfy the
     * wait.
     */
    static void toast(String text) {
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Waits until the latest alert dialog is showing with this exact title, then returns it; a
     * dialog showing with another title keeps the wait going.
     */
    static AlertDialog dialog(String title) {
        await("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aboutShowsVersionPrivacyAndFiveQuickTapsTurnOnBeta() throws Exception {
        MainActivity main = settings("13900090001");
        main.findViewById(R.id.nav3_btn1).performClick();
        AboutUsActivity about = next(main, AboutUsActivity.class);
        // The version label has a leading space before the "v".
        assertEquals(" v1.0.0", ((TextView) about.findViewById(R.id.ab_version)).getText().toString());
        about.findViewById(R.id.privacy_protected).performClick();
        next(about, NoticeActivity.class);

        TextView title = about.findViewById(R.id.textView4);
        // Each two-second idle splits the taps into groups of four, under the five quick taps beta
        // needs, so eight taps leave the mode unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < 4; i++) title.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < 4; i++) title.performClick();   // 8 taps, but never 5 within a second
        assertFalse("beta".equals(MemUtil.getAPPMode(app())));
        // This ninth tap follows the last four with no time advanced, making five quick taps,
        // which switches the mode to beta and shows the toast.
        title.performClick();
        assertEquals("beta", MemUtil.getAPPMode(app()));
        assertEquals(about.getString(R.string.toast_opened_internal_test), ShadowToast.getTextOfLatestToast());
        // before marks the request log's size, so only requests from the MainActivity built next
        // are searched.
        int before = StandIns.parameters().requests().size();
        Robolectric.buildActivity(MainActivity.class).setup();   // the home tab now asks for beta's languages too
        await("the beta languages", () -> StandIns.parameters().requests().subList(before, StandIns.parameters().requests().size())
                .contains("203.0.113.10 beta"));
    }

    @Test
    public void updateCheckDownloadsAndHandsTheApkToTheInstaller() throws Exception {
        MainActivity main = settings("13900090002");
        // With the backend at version code 1 the first check toasts that the app is current;
        // raising it to 2 makes the second check open the new-version dialog.
        StandIns.backend().setApkVersionCode(1);   // the installed version
        main.findViewById(R.id.nav3_btn3).performClick();
        toast("已是最新版本");

        StandIns.backend().setApkVersionCode(2);
        main.findViewById(R.id.nav3_btn3).performClick();
        // Confirming the dialog downloads the APK, and the installer intent is started afterwards,
        // so the test waits for it.
        dialog("发现新版本").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the installer", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK goes to the installer as a file-provider content URI; the file it points to lies
        // in xiaoyu_record under external storage and holds the served version text.
        assertEquals("content://voice_transcriber.fileprovider/xiaoyu_record/update.apk", install.getData().toString());
        File apk = new File(Environment.getExternalStorageDirectory(), "xiaoyu_record/update.apk");
        assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").contains("version code 2"));
    }

    @Test
    public void feedbackNeedsATitleThenIsSent() throws Exception {
        MainActivity main = settings("13900090003");
        main.findViewById(R.id.nav3_btn4).performClick();
        FeedbackActivity feedback = next(main, FeedbackActivity.class);
        // Posting with both fields empty toasts that nothing has been filled in.
        feedback.findViewById(R.id.fb_post_bt).performClick();
        assertEquals("您还未填写内容", ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.fb_text1)).setText("闪退");
        ((EditText) feedback.findViewById(R.id.fb_text2)).setText("转写时闪退");
        feedback.findViewById(R.id.fb_post_bt).performClick();
        toast("我们已收到您的反馈意见，谢谢");
        // A successful post finishes the activity, and the backend holds a report with the
        // logged-in phone, the title and the content.
        assertTrue(feedback.isFinishing());
        assertTrue(StandIns.backend().reports().stream().anyMatch(r -> "13900090003".equals(r.phone())
                && r.title().equals("闪退") && r.content().equals("转写时闪退")));
    }

    @Test
    public void clearDataDeletesTheRecordingsFolder() throws Exception {
        MainActivity main = settings("13900090004");
        File root = new File(Environment.getExternalStorageDirectory(), "xiaoyu_record");
        // A file in a nested folder makes the recordings folder non-empty, so clearing must remove
        // it with its contents.
        TestSupport.writeWav(new File(root, "wav/1.wav"), TestSupport.tone(100));
        main.findViewById(R.id.nav3_btn5).performClick();
        dialog("确定清除数据?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the deletion and its toast before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(root.exists());
        assertEquals(main.getString(R.string.toast_clear_data_finished), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trafficItemOpensTheTrafficTab() throws Exception {
        MainActivity main = settings("13900090005");
        // The traffic item must move both the navigation destination and the bottom bar's
        // selection to navigation_2.
        main.findViewById(R.id.nav3_btn7).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.navigation_2, Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertEquals(R.id.navigation_2, ((BottomNavigationView) main.findViewById(R.id.nav_view)).getSelectedItemId());
    }
}
