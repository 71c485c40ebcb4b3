/*
 * Robolectric tests drive DisplayPageContinueActivity over records written with
 * FileUtils.saveWavList, opening a record either by clicking the first row of MainActivity's list
 * or directly with a "position" extra. The static helpers build VoicesEntity records whose
 * timetable holds one end time per sentence in 500 ms steps. Other helpers read the single
 * coloured span and the clipboard, and probe the page's private timer by reflection. The tests
 * cover the text and translation panes, playback with sentence highlight and time label, copying
 * with its 1000-character limit, text export and the share sheet, seeking before the first play,
 * and leaving the page.
 */
package com.mellevia.voice_transcriber;

import static com.mellevia.voice_transcriber.TestSupport.app;
import static com.mellevia.voice_transcriber.TestSupport.await;
import static com.mellevia.voice_transcriber.TestSupport.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellevia.voice_transcriber.utils.FileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A saved record opened from the home tab (text, playback with highlight, copy, export and share). */
@RunWith(RobolectricTestRunner.class)
public class SavedRecordTest {
    /**
     * Record id shared by saveTranslatedRecord and the tests; FileUtils derives both the WAV path
     * and the exported TXT path from it.
     */
    static final String ID = "2026-12-17_xiaoyu_103045";

    /** A record with these sentences, one per 500 ms, and no translation. */
    static VoicesEntity record(String id, String... sentences) {
        // Sentence i (counting from 1) ends at 500 * i ms, so three sentences get end times 500,
        // 1000 and 1500, the values timetableLookup checks against.
        ArrayList<Integer> times = new ArrayList<>();
        for (int i = 1; i <= sentences.length; i++) times.add(500 * i);
        // The sentences are copied into a new ArrayList because Arrays.asList is fixed-size, and
        // saveTranslatedRecord appends to the list through setFirst_result; the third argument is
        // the name the first test expects on dis_name.
        return new VoicesEntity(id, "实时", "2026-12-17  10:30:45", FileUtils.getWavFileAbsolutePath(id), "00:00:02",
                null, new ArrayList<>(Arrays.asList(sentences)), new ArrayList<>(), times);
    }

    /** Saves the only record, 中文→英文 with its WAV, as RecordingActivity stores one. */
    static VoicesEntity saveTranslatedRecord(int sentences) throws Exception {
        // Starts with no sentences. Each pass appends a sentence, its translation and an end time,
        // so four sentences end at 500, 1000, 1500 and 2000 ms and the first pane joins them in
        // that order.
        VoicesEntity v = record(ID);
        for (int i = 1; i <= sentences; i++) {
            v.setFirst_result("第" + i + "句。");
            v.setSecond_result("[en] 第" + i + "句。");
            v.setTimetable(500 * i);
        }
        // The tone length is 500 per sentence, the same span the timetable covers, so playback can
        // reach every sentence.
        TestSupport.writeWav(new File(v.getPath()), TestSupport.tone(500 * sentences));
        // The language key, the source and target descriptors (JSON with language, nmt_code,
        // asr_code and engine fields) and the service URLs fill in the fields a translated record
        // carries.
        v.setLang_key("中文→英文");
        v.setLang_value("{\"language\":\"中文\",\"nmt_code\":\"zh\",\"asr_code\":\"cmn\",\"yuntrans_asr_engine\":\"v2\"}");
        v.setTgt_lang_value("{\"language\":\"英文\",\"nmt_code\":\"en\",\"asr_code\":\"en\",\"yuntrans_asr_engine\":\"v2\"}");
        v.setUrls("{\"ASR\":\"http://asr.voicehost.example:7100\",\"ASR_V2\":\"ws://asr.voicehost.example:7200/v1/ws\"}");
        // Integer division: four sentences give 2, and an odd count rounds down.
        v.setReal_time(sentences / 2);
        // A one-element list puts this record at position 0, which both open(0) and the first row
        // of the home list rely on.
        FileUtils.saveWavList(new ArrayList<>(Arrays.asList(v)), app());
        return v;
    }

    /** Opens the first record in the home tab's list. */
    static DisplayPageContinueActivity openFromHome() {
        // setup() takes MainActivity through create, start and resume, so the home tab starts
        // loading the saved list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView records = main.findViewById(R.id.nav1_records);
        // Rows are only added after the list loads, so the click waits until the RecyclerView has
        // a child.
        await("the saved records", () -> records.getChildCount() > 0);
        records.getChildAt(0).performClick();
        // The row click is expected to have started DisplayPageContinueActivity from main.
        return next(main, DisplayPageContinueActivity.class);
    }

    /**
     * Opens the page without the home list, passing the record's index in the "position" extra;
     * indices follow the order of the list given to saveWavList.
     */
    static DisplayPageContinueActivity open(int position) {
        Intent intent = new Intent(app(), DisplayPageContinueActivity.class).putExtra("position", position);
        return Robolectric.buildActivity(DisplayPageContinueActivity.class, intent).setup().get();
    }

    /**
     * Returns the text under the only ForegroundColorSpan. It returns "" when the text is plain or
     * carries zero or several such spans, so a check cannot pass while two sentences are coloured.
     */
    static String highlighted(TextView view) {
        if (!(view.getText() instanceof Spanned)) return "";
        Spanned shown = (Spanned) view.getText();
        ForegroundColorSpan[] spans = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
        return spans.length != 1 ? "" : shown.subSequence(shown.getSpanStart(spans[0]), shown.getSpanEnd(spans[0])).toString();
    }

    /**
     * Returns the text of the primary clip's first item, or null when nothing has been copied.
     */
    static String clipboard() {
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        return clip.hasPrimaryClip() ? clip.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    @Test
    public void openPlayCopyExportShare() throws Exception {
        // Login, playable media and the saved record must all be in place before MainActivity is
        // built, so the home list finds the record.
        TestSupport.login("13900070001");
        TestSupport.playableMedia();
        VoicesEntity saved = saveTranslatedRecord(4);
        DisplayPageContinueActivity page = openFromHome();
        assertEquals("2026-12-17  10:30:45", ((TextView) page.findViewById(R.id.dis_name)).getText().toString());
        TextView text1 = page.findViewById(R.id.dis_textView1);
        assertEquals("第1句。第2句。第3句。第4句。", text1.getText().toString());
        // The second pane is compared with getSecond_result(0, -1), which the copy and export
        // checks below also use as the full translation.
        assertEquals(saved.getSecond_result(0, -1), ((TextView) page.findViewById(R.id.dis_textView2)).getText().toString());

        View play = page.findViewById(R.id.dis_play_btn);
        await("the player", play::isShown);
        TextView time = page.findViewById(R.id.dis_timetick);
        // Before playback the label shows elapsed over total, each as zero-padded hours, minutes
        // and seconds.
        assertEquals("00:00:00/00:00:02", time.getText().toString());
        play.performClick();
        SeekBar seek = page.findViewById(R.id.dis_seekBar);
        // The condition needs progress past the first sentence's 500 ms end, the highlight equal
        // to the sentence getTimetable picks for that progress, and p / 1000 seconds in the label.
        // For example, progress 1200 gives index 2 (first end not before 1200 is 1500), so 第3句。
        // must be coloured and the label must read 00:00:01/00:00:02.
        await("the playing sentence highlighted with the time", () -> {
            int p = seek.getProgress();
            return p > 500 && highlighted(text1).equals("第" + (saved.getTimetable(p) + 1) + "句。")
                    && time.getText().toString().equals(String.format("00:00:%02d/00:00:02", p / 1000));
        });

        // The copied text wraps the transcript and the translation in their headers and ends with
        // the homepage string; the info6 toast confirms the copy.
        page.findViewById(R.id.dis_save_btn).performClick();
        assertEquals("转写结果为：\n第1句。第2句。第3句。第4句。\n翻译结果为：\n" + saved.getSecond_result(0, -1)
                + app().getString(R.string.homepage), clipboard());
        assertEquals(app().getString(R.string.info6), ShadowToast.getTextOfLatestToast());

        // Share first writes the TXT file for ID with the first and second results separated by
        // one newline, then shows the share sheet.
        page.findViewById(R.id.dis_share).performClick();
        String txt = FileUtils.getTxtFileAbsolutePath(ID);
        assertEquals(saved.getFirst_result(0, -1) + "\n" + saved.getSecond_result(0, -1),
                new String(Files.readAllBytes(new File(txt).toPath()), StandardCharsets.UTF_8));
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(sheet.isShowing());
        // Two share buttons, pressed in turn, each toast an install message and start a web page
        // for the missing app instead.
        sheet.findViewById(R.id.shareButton1).performClick();
        assertEquals(app().getString(R.string.install_WeChat), ShadowToast.getTextOfLatestToast());
        assertEquals("https://weixin.qq.com/", shadowOf(page).getNextStartedActivity().getDataString());
        sheet.findViewById(R.id.shareButton3).performClick();
        assertEquals(app().getString(R.string.install_QQ), ShadowToast.getTextOfLatestToast());
        assertEquals("https://im.qq.com/", shadowOf(page).getNextStartedActivity().getDataString());
        // shareButton0 closes the sheet.
        sheet.findViewById(R.id.shareButton0).performClick();
        assertFalse(sheet.isShowing());
    }

    /** Copy takes at most 1000 characters; a file record has one pane, a broken audio file and no continue. */
    @Test
    public void copyLimitBrokenFileAndFileRecord() {
        TestSupport.playableMedia();
        // frame is the length of the transcript header plus the homepage suffix, so a body of 1000
        // - frame characters makes the copied text exactly 1000 long; "over" adds one more
        // character.
        int frame = ("转写结果为：\n" + app().getString(R.string.homepage)).length();
        char[] text = new char[1000 - frame];
        Arrays.fill(text, '字');
        FileUtils.saveWavList(new ArrayList<>(Arrays.asList(record("fits", new String(text)),
                record("over", new String(text) + "字"))), app());

        DisplayPageContinueActivity fits = open(0);
        // A record with no translation leaves the second pane invisible.
        assertEquals(View.INVISIBLE, fits.findViewById(R.id.dis_scrollView2).getVisibility());
        fits.findViewById(R.id.dis_save_btn).performClick();
        // At exactly 1000 characters the copy is accepted whole.
        assertEquals(1000, clipboard().length());
        // No WAV file is written for these records in this test, so play shows the broken-file
        // toast.
        fits.findViewById(R.id.dis_play_btn).performClick();
        assertEquals(app().getString(R.string.nav1_broken_file), ShadowToast.getTextOfLatestToast());
        // Continue is refused for this record with a toast, and no activity is started.
        fits.findViewById(R.id.dis_continue).performClick();
        assertEquals(app().getString(R.string.audio_record_continue_no), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(fits).getNextStartedActivity());

        // The 1001-character text gets the overlength toast, and the clipboard length still reads
        // 1000.
        open(1).findViewById(R.id.dis_save_btn).performClick();
        assertEquals(app().getString(R.string.toast_copy_overlength), ShadowToast.getTextOfLatestToast());
        assertEquals(1000, clipboard().length());
    }

    /** Whether the page's seek bar timer is cancelled: a cancelled Timer refuses new tasks. */
    static boolean timerStopped(Activity page) throws Exception {
        // Reads the page's private "timer" field by reflection, so renaming that field breaks this
        // probe.
        Field timer = page.getClass().getDeclaredField("timer");
        timer.setAccessible(true);
        // Timer.schedule throws IllegalStateException once the timer is cancelled. Otherwise the
        // 60 s no-op task is only queued, and the timer counts as running.
        try {
            ((Timer) timer.get(page)).schedule(new TimerTask() { public void run() {} }, 60000);
            return false;
        } catch (IllegalStateException cancelled) {
            return true;
        }
    }

    /** A drag before the first play starts there; leaving by the back arrow or, paused, by the back key stops the timer. */
    @Test
    public void dragBeforePlayingAndLeaving() throws Exception {
        TestSupport.playableMedia();
        saveTranslatedRecord(4);
        DisplayPageContinueActivity page = open(0);
        await("the player", page.findViewById(R.id.dis_play_btn)::isShown);
        SeekBar seek = page.findViewById(R.id.dis_seekBar);
        // setProgress alone does not end a drag, so onStopTrackingTouch is called by hand to seek
        // to 1000 ms before any play.
        seek.setProgress(1000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // The first tick moves progress off 1000. It must land beyond 1000, which shows playback
        // began at the dragged position and not at 0.
        await("the first tick", () -> seek.getProgress() != 1000);
        assertTrue(String.valueOf(seek.getProgress()), seek.getProgress() > 1000);
        page.findViewById(R.id.dis_back_btn).performClick();
        assertTrue(timerStopped(page));

        // A second page is started and then paused by two clicks on the same button before the
        // back key is pressed.
        DisplayPageContinueActivity paused = open(0);
        View play = paused.findViewById(R.id.dis_play_btn);
        await("the player", play::isShown);
        play.performClick();
        play.performClick();
        paused.onBackPressed();
        assertTrue(timerStopped(paused));
    }

    /** The sentence playing at a position: the first whose end time is not before it; none after the last. */
    @Test
    public void timetableLookup() {
        VoicesEntity v = record("t", "a", "b", "c");
        int[] found = new int[6];
        // With ends at 500, 1000 and 1500, positions 0 and 500 give sentence 0, 501 and 1000 give
        // 1, and 1500 gives 2, so an end equal to the position still counts; 1501 lies past the
        // last end and gives -1.
        int[] positions = {0, 500, 501, 1000, 1500, 1501};
        for (int i = 0; i < positions.length; i++) found[i] = v.getTimetable(positions[i]);
        assertArrayEquals(new int[]{0, 0, 1, 1, 2, -1}, found);
    }
}
