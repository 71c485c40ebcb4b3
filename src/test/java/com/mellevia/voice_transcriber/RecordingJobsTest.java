/*
 * Covers the home tab and the recording screen under Robolectric: the language list and saved
 * records, real-time transcription with translation and keyword hints, keywords managed from
 * settings, and the rules for translation pieces, segmenting, timing and WAV output. home() logs
 * in, optionally claims a free package, and opens MainActivity once the languages have loaded.
 * record() taps a language, follows to RecordingActivity and accepts its traffic dialog.
 * Microphone input comes from TestSupport.feedMicrophone. tearDown clears the audio source and
 * restores any routes a test removed, so one test does not leak into the next.
 */
package com.mellevia.voice_transcriber;

import static com.mellevia.voice_transcriber.TestSupport.app;
import static com.mellevia.voice_transcriber.TestSupport.await;
import static com.mellevia.voice_transcriber.TestSupport.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mellevia.voice_transcriber.request.RequestConstants;
import com.mellevia.voice_transcriber.standins.ProxyGateway;
import com.mellevia.voice_transcriber.standins.StandIns;
import com.mellevia.voice_transcriber.utils.FileUtils;
import com.mellevia.voice_transcriber.utils.MemUtil;
import com.mellevia.voice_transcriber.utils.PcmToWav;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home tab, real-time transcription with translation and keywords; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {
    /**
     * Kept so a test can drive the main screen's lifecycle, as the pause and resume that refreshes
     * the home tab does.
     */
    private ActivityController<MainActivity> home;

    @After
    public void tearDown() {
        // Drops the microphone input a test fed, so the next test starts with none.
        ShadowAudioRecord.clearSource();
        StandIns.ensureStarted();   // routes again what a test took away
    }

    /** Logs in (with a free package if asked) and opens the main screen on the home tab, languages loaded. */
    private MainActivity home(String phone, boolean withPackage) throws Exception {
        String cookie = TestSupport.login(phone);
        if (withPackage) {
            // Posts package id 11 to the free-package url with the login cookie. The answer is
            // closed unread, since only its effect on the account matters: the traffic dialog then
            // shows 100.0 instead of the no-package message.
            new OkHttpClient().newCall(new Request.Builder().url(RequestConstants.GET_FREE_URL).header("Cookie", cookie)
                    .post(RequestBody.create(MediaType.parse("application/json"), "{\"packageid\": \"11\"}")).build()).execute().close();
        }
        MemUtil.setBlankAPPMode(app());   // as StartActivity does
        home = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("phone", phone)).setup();
        ListView list = home.get().findViewById(R.id.nav1_lan_list);
        // The language list fills after an asynchronous load, so callers may rely on it being
        // non-empty.
        await("the languages", () -> list.getAdapter().getCount() > 0);
        return home.get();
    }

    private static List<String> choices(MainActivity main) {
        ListView list = main.findViewById(R.id.nav1_lan_list);
        List<String> all = new ArrayList<>();
        // The adapter's items are the language labels themselves.
        for (int i = 0; i < list.getAdapter().getCount(); i++) all.add((String) list.getAdapter().getItem(i));
        return all;
    }

    /** Taps a language row, opens the recording screen and waits for the traffic dialog. */
    private static RecordingActivity record(MainActivity main, String lang, String dialogText) {
        ListView list = main.findViewById(R.id.nav1_lan_list);
        // Clicks the row view the adapter builds at that language's index in the list of choices.
        list.getAdapter().getView(choices(main).indexOf(lang), null, list).performClick();
        RecordingActivity rec = next(main, RecordingActivity.class);
        // The dialog follows an asynchronous traffic query, and its message must contain
        // dialogText, such as the remaining traffic or the no-package text.
        await("the traffic dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(dialogText));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return rec;
    }

    private static String text(RecordingActivity rec, int id) {
        return ((TextView) rec.findViewById(id)).getText().toString();
    }

    @Test
    public void homeTabStartsEachJob() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");   // a device with storage, asked for it twice below
        VoicesEntity saved = new VoicesEntity();
        // The row shows the id's date and time with the middle dropped: 2024-01-02_xiaoyu_030405
        // becomes 2024-01-02, two spaces, then 03:04:05.
        saved.setID("2024-01-02_xiaoyu_030405");
        saved.setType("实时");
        FileUtils.saveWavList(new ArrayList<>(List.of(saved)), app());
        MainActivity main = home("13900000511", false);
        assertEquals("首页", MainActivity.bar_title.getText().toString());
        // Three single languages come first, then four pairs.
        assertEquals(List.of("中文", "英文", "日文", "中文→英文", "英文→中文", "中文→日文", "日文→中文"), choices(main));

        RecyclerView records = main.findViewById(R.id.nav1_records);
        await("the saved records", () -> records.getChildCount() == 1);
        assertEquals("2024-01-02  03:04:05", ((TextView) records.getChildAt(0).findViewById(R.id.cell_id)).getText().toString());
        records.getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DisplayPageContinueActivity.class.getName(), open.getComponent().getClassName());
        // The saved record opens at its position, 0, in the saved list.
        assertEquals(0, open.getIntExtra("position", -1));

        main.findViewById(R.id.nav1_file_translate).performClick();
        Intent files = shadowOf(main).getNextStartedActivity();
        assertEquals(WavChooseActivity.class.getName(), files.getComponent().getClassName());
        assertTrue(files.getBooleanExtra("trans", false));
        // The path extra is the four-letter text null, not a missing extra.
        assertEquals("null", files.getStringExtra("path"));
        assertEquals("ws://asr.voicehost.example:7200/v1/ws", JSON.parseObject(files.getStringExtra("urls")).getString("ASR_V2"));
        assertEquals("en", ((Map<?, ?>) ((Map<?, ?>) files.getSerializableExtra("language_map")).get("英文")).get("nmt_code"));
        // The file-translation button must have asked for storage write permission.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // a pair; without a package the recording screen tells so and closes
        RecordingActivity rec = record(main, "英文→中文", app().getString(R.string.rec_info1));
        // Both language extras are JSON: the source side carries the ASR engine and the target
        // side the translation code.
        assertEquals("v2", JSON.parseObject(rec.getIntent().getStringExtra("lang_value")).getString("yuntrans_asr_engine"));
        assertEquals("zh", JSON.parseObject(rec.getIntent().getStringExtra("tgt_lang_value")).getString("nmt_code"));
        await("the screen closed", rec::isFinishing);
    }

    @Test
    public void realTimeTranscriptionWithTranslation() throws Exception {
        MainActivity main = home("13900000512", true);
        RecordingActivity rec = record(main, "中文→英文", "100.0");
        // Results arrive as numbered sentences, 第N段, carrying a volume. Six sentences come from
        // this input and two from the second input below.
        TestSupport.feedMicrophone(TestSupport.tone(3000));
        rec.findViewById(R.id.re_play_btn).performClick();
        rec.findViewById(R.id.re_keyword_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout rows = dialog.findViewById(R.id.dialog_keyword_container);
        ((EditText) rows.findViewWithTag("keyword_input_1")).setText("语音");
        // The keyword typed into the first row is saved by the positive button before the
        // sentences arrive.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("six sentences", () -> text(rec, R.id.re_textView1).contains("第6段音量"));
        await("their translations", () -> text(rec, R.id.re_textView2).contains("[en] 第5段"));
        Spanned shown = (Spanned) ((TextView) rec.findViewById(R.id.re_textView1)).getText();
        // The newest text ends in a span of colour 0xFF2196F3.
        assertEquals(0xFF2196F3, shown.getSpans(shown.length() - 1, shown.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        // The first click pauses. Input is fed while paused and the second click resumes, and the
        // numbering starts again from 第1段 for the new part.
        rec.findViewById(R.id.re_play_btn).performClick();   // pause, then play on
        TestSupport.feedMicrophone(TestSupport.tone(1000));
        rec.findViewById(R.id.re_play_btn).performClick();
        // (?s) lets . match across the line breaks inserted between sentences.
        await("two more sentences", () -> text(rec, R.id.re_textView1).matches("(?s).*第6段.*第2段音量\\d+。"));
        // The keyword reaches the ASR prefixed with 实时热词:.
        await("the keywords at the ASR", () -> StandIns.webSocketAsrKeywords().contains("实时热词:语音"));
        rec.findViewById(R.id.re_save_btn).performClick();
        await("the record saved", rec::isFinishing);

        VoicesEntity v = FileUtils.getWavList(app()).get(0);
        assertEquals("实时", v.getType());
        assertTrue(v.getID().matches("\\d{4}-\\d\\d-\\d\\d_xiaoyu_\\d{6}"));
        // Replaces _xiaoyu_ and the first four time digits with two spaces, HH:MM:, leaving the
        // seconds, so 2024-01-02_xiaoyu_030405 gives 2024-01-02  03:04:05.
        assertEquals(v.getID().replaceAll("_xiaoyu_(\\d\\d)(\\d\\d)", "  $1:$2:"), v.getDate());
        assertEquals("00:00:04", v.getDuration());
        assertEquals(8, v.getSize());
        // After the fifth sentence the text was split into a new segment, so result 1 starts with
        // a line break and indentation.
        assertTrue(v.getFirstResultById(1).startsWith("\n       第2段"));   // segmented after the fifth sentence
        assertTrue(v.getSecond_result(0, -1).contains("[en] 第5段"));
        assertEquals("中文→英文", v.getLang_key());
        assertTrue(v.getUrls().contains("ASR_V2"));
        // A 44-byte header plus 4 × 32000 bytes, that is four seconds at 32000 bytes per second,
        // the two parts' 3000 and 1000 fed back to back.
        assertEquals(44 + 4 * 32000, new File(v.getPath()).length());   // both parts in one WAV
        // Pausing and resuming the main screen reloads its record list.
        home.pause().resume();   // back on the home tab
        RecyclerView records = main.findViewById(R.id.nav1_records);
        await("the new record", () -> records.getAdapter().getItemCount() == 1);
    }

    @Test
    public void keywordsManagedInSettingsShowInRecordingDialog() throws Exception {
        MainActivity main = home("13900000513", true);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_3);
        // The settings tab's views exist only once the tab switch has run.
        await("the settings tab", () -> main.findViewById(R.id.nav3_btn_keywords) != null);
        main.findViewById(R.id.nav3_btn_keywords).performClick();
        KeywordManageActivity km = next(main, KeywordManageActivity.class);
        LinearLayout rows = km.findViewById(R.id.keywords_container);
        // Ten keyword inputs plus one more child.
        assertEquals(10 + 1, rows.getChildCount());
        // Add creates an 11th input. Only inputs 2 and 11 are filled, and saving keeps the
        // non-empty ones in order, joined by commas.
        km.findViewById(R.id.btn_add_hots).performClick();
        ((EditText) rows.findViewWithTag("keyword_input_2")).setText("转写");
        ((EditText) rows.findViewWithTag("keyword_input_11")).setText("热词");
        km.findViewById(R.id.btn_save_keyword).performClick();
        Context c = app();
        assertEquals("转写,热词", c.getSharedPreferences("KeywordPrefs", Context.MODE_PRIVATE).getString("keywords_list", null));

        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_1);
        await("the home tab", () -> main.findViewById(R.id.nav1_lan_list) != null);
        ListView list = main.findViewById(R.id.nav1_lan_list);
        await("the languages", () -> list.getAdapter().getCount() > 0);
        RecordingActivity rec = record(main, "日文→中文", "100.0");   // socket.io ASR, each sentence translated
        TestSupport.feedMicrophone(TestSupport.tone(1000));
        rec.findViewById(R.id.re_play_btn).performClick();
        await("the translated sentences", () -> text(rec, R.id.re_textView2).contains("[zh] 第1段音量")
                && text(rec, R.id.re_textView2).contains("[zh] 第2段音量"));
        rec.findViewById(R.id.re_keyword_btn).performClick();
        LinearLayout dialogRows = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_keyword_container);
        // The dialog fills its first rows with the saved keywords in order, so 转写 from input 2
        // lands in row 1 and 热词 from input 11 in row 2.
        assertEquals("转写", ((EditText) dialogRows.findViewWithTag("keyword_input_1")).getText().toString());
        assertEquals("热词", ((EditText) dialogRows.findViewWithTag("keyword_input_2")).getText().toString());

        // Clearing removes the key altogether and puts the screen back to ten inputs plus one.
        km.findViewById(R.id.btn_clear_keyword).performClick();
        assertFalse(c.getSharedPreferences("KeywordPrefs", Context.MODE_PRIVATE).contains("keywords_list"));
        assertEquals(10 + 1, rows.getChildCount());
    }

    /**
     * Chinese text is translated in pieces: from TRIGGER_LENGTH chars to the next punctuation, the rest after silence;
     * a piece whose request fails is sent again. Results come on the socket's thread; segmenting asks the Segment url.
     */
    @Test
    public void translationBufferSegmentReplacementAndWavHeader() throws Exception {
        MainActivity main = home("13900000514", true);
        RecordingActivity rec = record(main, "中文→英文", "100.0");
        TestSupport.feedMicrophone(new byte[0]);
        // Clicked with empty microphone input, before any sentence arrives, so the pause cannot
        // add time.
        for (int i = 0; i < 3; i++) rec.findViewById(R.id.re_play_btn).performClick();   // paused before any sentence
        ProxyGateway.unroute("203.0.113.10:6033");   // not the Segment url of these parameters
        ProxyGateway.unroute("api.voicehost.example:8002");   // the first translation request fails
        // Each sentence is fed as its end time, a ⌒, then its text: 500, 1000, … 2500. The final
        // call has no ⌒, which makes it a partial result.
        String[] sentences = {"一二三四五，", "六七八九十，甲乙。", "丙丁。戊己", "庚辛，", "壬癸"};
        Thread socket = new Thread(() -> {   // as the socket delivers them, a partial result last
            for (int i = 0; i < sentences.length; i++) rec.convertOursResult((i + 1) * 500 + "⌒" + sentences[i], 0);
            rec.convertOursResult("子", 0);
        });
        socket.start();
        socket.join();
        // The first piece's translation request fails and shows the service or network error
        // toast.
        await("the failed translation", () -> app().getString(R.string.toast_service_off_or_network_error)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Routing the host back to the backend's port lets the failed piece go through when it is
        // sent again.
        ProxyGateway.route("api.voicehost.example:8002", StandIns.backend().port());
        // The expected pieces are 一二三四五，六七八九十，, then 甲乙。丙丁。戊己庚辛，, then 壬癸, the remainder sent
        // after silence. The partial 子 is never translated.
        await("the translations", () -> text(rec, R.id.re_textView2).equals(
                "[en] 一二三四五，六七八九十，[en] 甲乙。丙丁。戊己庚辛，[en] 壬癸"));
        // The transcript keeps every sentence plus the partial 子 at its end.
        assertEquals("一二三四五，六七八九十，甲乙。丙丁。戊己庚辛，壬癸子", text(rec, R.id.re_textView1));
        rec.onBackPressed();   // leaving while recording: confirm, and the record is kept
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the record saved", () -> rec.isFinishing() && FileUtils.getWavList(app()).get(0).getIsMerged());
        VoicesEntity v = FileUtils.getWavList(app()).get(0);
        // Each sentence is stored under its own index range. The third is split into two indented
        // lines at its 。.
        assertEquals(List.of("一二三四五，", "六七八九十，甲乙。", "\n       丙丁。\n       戊己", "庚辛，", "壬癸"),
                Arrays.asList(v.getFirst_result(0, 1), v.getFirst_result(1, 2), v.getFirst_result(2, 3),
                        v.getFirst_result(3, 4), v.getFirst_result(4, 5)));
        // About 2500, the end time of the fifth sentence, 5 × 500.
        assertEquals(2500, v.previousTimetable(), 500);   // the pause before any sentence added no time

        File dir = app().getCacheDir();
        File a = new File(dir, "a.pcm"), b = new File(dir, "b.pcm"), wav = new File(dir, "ab.wav");
        try (FileOutputStream out = new FileOutputStream(a)) { out.write(new byte[]{1, 2, 3, 4}); }
        try (FileOutputStream out = new FileOutputStream(b)) { out.write(new byte[]{5, 6}); }
        assertTrue(PcmToWav.mergePCMFilesToWAVFile(List.of(a.getPath(), b.getPath()), wav.getPath()));
        ByteBuffer h = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Six data bytes, 4 + 2, after a 44-byte header give 50 bytes.
        assertEquals(44 + 6, h.capacity());
        // The RIFF chunk size is the file length minus 8: 36 + 6 = 42.
        assertEquals(36 + 6, h.getInt(4));
        assertEquals(16000, h.getInt(24));
        // The byte rate is 16000 samples × 2 bytes = 32000, with a block align of 2 and 16 bits
        // per sample.
        assertEquals(32000, h.getInt(28));
        assertEquals(2, h.getShort(32));
        assertEquals(16, h.getShort(34));
        assertEquals(6, h.getInt(40));
        // The parts' bytes are copied in list order, right after the header.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, Arrays.copyOfRange(h.array(), 44, 50));
        assertTrue(a.exists() && b.exists());   // merging keeps the parts; a single part is removed
        // With true, converting a single part deletes its source file. The data size then counts
        // only that part's 4 bytes.
        assertTrue(PcmToWav.makePCMFileToWAVFile(a.getPath(), wav.getPath(), true));
        assertFalse(a.exists());
        assertEquals(4, ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
    }
}
