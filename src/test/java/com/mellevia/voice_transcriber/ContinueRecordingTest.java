/*
 * Checks that continuing a saved record appends new sentences to it. The first test claims a free
 * package, opens a saved five-sentence translated record from home, records five more sentences,
 * saves, and verifies the single merged record: old text and times first, new file, old file
 * removed. The second test has no package, builds the continue screen directly, and expects the
 * traffic tip to close it.
 */
package com.mellevia.voice_transcriber;

import static com.mellevia.voice_transcriber.TestSupport.app;
import static com.mellevia.voice_transcriber.TestSupport.await;
import static com.mellevia.voice_transcriber.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.mellevia.voice_transcriber.request.RequestConstants;
import com.mellevia.voice_transcriber.utils.FileUtils;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Continue recording onto a saved record. */
@RunWith(RobolectricTestRunner.class)
public class ContinueRecordingTest {

    @Test
    public void continueRecordingOntoRecord() throws Exception {
        String cookie = TestSupport.login("13900070002");
        // The package is claimed over HTTP with the login cookie, so this account has recording
        // time. The second test shows the refusal this test would otherwise get.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(RequestConstants.BASE_URL + "/api/getfree")
                .header("Cookie", cookie).post(RequestBody.create(MediaType.parse("application/json"), "{\"packageid\": \"11\"}"))
                .build()).execute()) {
            assertTrue(r.body().string().contains("SUCCESS"));
        }
        // Granted up front, so recording and writing the merged file are not blocked by permission
        // prompts.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        TestSupport.playableMedia();
        // The saved record's source text is kept, to check later that it is carried over unchanged
        // at the front.
        String old = SavedRecordTest.saveTranslatedRecord(5).getFirst_result(0, -1);
        DisplayPageContinueActivity page = SavedRecordTest.openFromHome();
        page.findViewById(R.id.dis_continue).performClick();
        // Continuing closes the display page and starts the recording screen.
        assertTrue(page.isFinishing());
        RecordingContinueActivity rec = next(page, RecordingContinueActivity.class);
        TextView text1 = rec.findViewById(R.id.re_textView1);
        // Before anything is recorded, the recording screen already shows the old text.
        assertEquals(old, text1.getText().toString());
        await("the traffic tip", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        TestSupport.feedMicrophone(TestSupport.tone(2500));
        for (int i = 0; i < 3; i++) rec.findViewById(R.id.re_play_btn).performClick();   // paused before any sentence, or the stream opened
        // The fifth new sentence appearing in the text view marks the end of the fed tone.
        await("the new sentences", () -> text1.getText().toString().contains("第5段"));
        rec.findViewById(R.id.re_save_btn).performClick();
        await("the merge", rec::isFinishing);

        VoicesEntity v = FileUtils.getWavList(app()).get(0);
        // Saving merges into the existing entry, so the list still holds exactly one record.
        assertEquals(1, FileUtils.getWavList(app()).size());
        assertTrue(v.getFirst_result(0, -1).startsWith(old));   // segmenting leaves the old sentences alone
        assertTrue(v.getFirst_result(0, -1).replaceAll("\\s", "")
                .matches(old + "第1段音量\\d+。第2段音量\\d+。第3段音量\\d+。第4段音量\\d+。第5段音量\\d+。"));
        assertTrue(v.getSecond_result(0, -1).startsWith("[en] 第1句。"));
        // Five old sentences plus five new ones.
        assertEquals(10, v.getSize());
        // 2500 ms still falls in sentence 4, the last old one, and 2501 ms falls in sentence 5,
        // the first new one. So the old 2.5 s keep their place and the new sentences start after
        // them.
        assertEquals(4, v.getTimetable(2500));   // the old sentences keep their times, the new come after
        assertEquals(5, v.getTimetable(2501));
        // 2500 old plus 2500 + 2200 new gives 7200 ms, accepted within ±500 ms.
        assertEquals(2500 + 2500 + 2200, v.previousTimetable(), 500);   // the pause before any sentence added no time
        assertEquals(5, v.getReal_time());
        assertEquals(FileUtils.getWavFileAbsolutePath(v.getID()), v.getPath());
        // The merged record is written under a new ID, and the file at the old ID's path is gone.
        assertFalse(new File(FileUtils.getWavFileAbsolutePath(SavedRecordTest.ID)).exists());
        // Counting a 44-byte WAV header and 32000 bytes per second: 44 + 80000 (2.5 s) + 64000 (2
        // s) = 144044, so the merged file must be larger than 144044 bytes.
        assertTrue(new File(v.getPath()).length() > 44 + 32000 * 5 / 2 + 32000 * 2);   // old 2.5 s + new 2 s or more
    }

    @Test
    public void continueWithoutTrafficIsRefused() throws Exception {
        TestSupport.login("13900070003");
        TestSupport.playableMedia();
        VoicesEntity v = SavedRecordTest.saveTranslatedRecord(2);
        // The screen is built directly with the saved record's language extras, skipping the home
        // screen. This account never claimed a package.
        Intent intent = new Intent(app(), RecordingContinueActivity.class).putExtra("position", 0)
                .putExtra("lang_key", v.getLang_key()).putExtra("lang_value", v.getLang_value())
                .putExtra("tgt_lang_value", v.getTgt_lang_value()).putExtra("urls", v.getUrls());
        RecordingContinueActivity rec = Robolectric.buildActivity(RecordingContinueActivity.class, intent).setup().get();
        await("the traffic tip", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        // With no time left, the tip shows rec_info1, and confirming it closes the screen.
        assertEquals(app().getString(R.string.rec_info1), shadowOf(tip).getMessage().toString());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the screen to close", rec::isFinishing);
    }
}
