/*
 * Runs file transcription from the home tab through to a saved record. setUp installs Media as the
 * media provider, creates the Music folder, grants storage permissions and sets the model
 * preference. open logs in and optionally claims a package, starts MainActivity, taps the chosen
 * file entry, and waits until WavChooseActivity has its files, languages and traffic dialog.
 * traffic, upload and finish then drive that dialog, the preview dialog and TranscribeActivity.
 * The tests cover a WAV in one language, an MP3 converted by ffmpeg for a language pair, refusals
 * and reuse of a converted file, and traffic query errors.
 */
package com.mellevia.voice_transcriber;

import static com.mellevia.voice_transcriber.TestSupport.app;
import static com.mellevia.voice_transcriber.TestSupport.await;
import static com.mellevia.voice_transcriber.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mellevia.voice_transcriber.request.RequestConstants;
import com.mellevia.voice_transcriber.request.TranscribeRequests;
import com.mellevia.voice_transcriber.standins.StandIns;
import com.mellevia.voice_transcriber.utils.FileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** File transcription from the home tab, through WavChooseActivity and TranscribeActivity, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FileTranscribeTest {
    /** The media store: lists the test's files. */
    public static class Media extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates reads the list the test fills. open
         * clears and refills it before each screen.
         */
        static final List<File> FILES = new ArrayList<>();

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.MIME_TYPE,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_MODIFIED});
            for (File f : FILES) c.addRow(new Object[]{c.getCount() + 1, "audio/*", f.getPath(), f.length(), f.lastModified() / 1000});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Files the tests write here are the ones Media lists and the screen picks from.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Music");

    @Before
    public void setUp() {
        StandIns.ensureStarted();
        dir.mkdirs();
        // Without a registered external volume, the all-files access check would find no storage.
        ShadowEnvironment.addExternalDir("external");   // all-files access needs a storage volume
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // commit rather than apply, so the value is on disk before any screen reads it.
        app().getSharedPreferences("app_info_sf", Context.MODE_PRIVATE).edit().putString("model", "listener").commit();
        // Registering under MediaStore.AUTHORITY sends the app's audio queries to Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** Logs in (claiming a free package if asked), opens file transcription from the home tab, waits for the traffic dialog. */
    private WavChooseActivity open(String phone, boolean pkg, boolean trans, File... files) throws Exception {
        String cookie = TestSupport.login(phone);
        if (pkg) {
            // The response is closed without being checked; the traffic dialog shown later tells
            // whether the claim worked.
            new OkHttpClient().newCall(new Request.Builder().url(RequestConstants.GET_FREE_URL).header("Cookie", cookie)
                    .post(RequestBody.create(MediaType.parse("application/json"), "{\"packageid\": \"11\"}")).build()).execute().close();
        }
        Media.FILES.clear();
        Media.FILES.addAll(List.of(files));
        // The dialog that was latest before this screen is remembered, so the wait below can tell
        // when a new traffic dialog has appeared.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView languages = home.findViewById(R.id.nav1_lan_list);
        // The home tab is used only once its language list has loaded.
        await("the home tab's languages", () -> languages.getAdapter().getCount() > 0);
        // trans picks the translation entry instead of the transcription entry. The title check
        // below confirms which one opened.
        home.findViewById(trans ? R.id.nav1_file_translate : R.id.nav1_file_trans).performClick();
        WavChooseActivity choose = next(home, WavChooseActivity.class);
        ListView list = choose.findViewById(R.id.wav_list);
        // language_map is static and is read by reflection, since nothing visible on the screen
        // signals that languages have arrived.
        Field map = WavChooseActivity.class.getDeclaredField("language_map");
        map.setAccessible(true);
        // Ready means three things: the list shows exactly the files given, a new dialog is
        // showing, and the language map is set. open with no files waits for an empty list.
        await("the files and languages", () -> list.getAdapter() != null && list.getAdapter().getCount() == files.length
                && ShadowAlertDialog.getLatestAlertDialog() != before && get(map) != null);
        assertEquals(app().getString(trans ? R.string.wavChoose_info4 : R.string.wavChoose_info3),
                ((TextView) choose.findViewById(R.id.wav_title)).getText().toString());
        return choose;
    }

    private static Object get(Field f) {
        try {
            // Passing null works only for static fields. The checked exception is rethrown as
            // AssertionError, so callers and lambdas need not declare it.
            return f.get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the traffic dialog's button and returns its message. */
    private static String traffic() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to be dismissed before the caller goes on.
        await("the click", () -> !dialog.isShowing());
        return message;
    }

    /** Taps a file, plays its preview, picks the language (if given) and uploads; returns the languages offered. */
    private static List<String> upload(WavChooseActivity choose, int position, String language) {
        ListView list = choose.findViewById(R.id.wav_list);
        // Clicking with the adapter's own row view acts as a tap. The preview dialog it opens
        // becomes the latest dialog.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView time = dialog.findViewById(R.id.upload_timetick);
        // A time label starting at 00:00:00/ shows the preview has loaded its duration.
        await("the preview", () -> time.getText().toString().startsWith("00:00:00/"));
        dialog.findViewById(R.id.upload_play_btn).performClick();
        SeekBar bar = dialog.findViewById(R.id.upload_seekBar);
        // Progress above zero shows playback really started.
        await("the playback", () -> bar.getProgress() > 0);
        Spinner spinner = dialog.findViewById(R.id.upload_choose_lan);
        List<String> items = new ArrayList<>();
        // Labels are collected in spinner order, so callers can assert the exact list offered.
        for (int i = 0; i < spinner.getCount(); i++) items.add((String) spinner.getItemAtPosition(i));
        if (language != null) {
            // The property is set only around this selection and cleared in finally, so other
            // spinners keep the default behaviour. The wait ends when the dialog's
            // current-language label shows the chosen text.
            System.setProperty("robolectric.useRealSpinnerSelection", "true");   // report the selection as a device does
            try {
                spinner.setSelection(items.indexOf(language));
                await("the language", () -> ((TextView) dialog.findViewById(R.id.upload_current_lan)).getText().toString().equals(language));
            } finally {
                System.clearProperty("robolectric.useRealSpinnerSelection");
            }
        }
        dialog.findViewById(R.id.upload_upload_btn).performClick();
        return items;
    }

    private static File media(File file, int millis) {
        // Tells ShadowMediaPlayer that this path lasts millis milliseconds with no preparation
        // delay, so the app's player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
        return file;
    }

    private static File wav(File file, int millis) throws Exception {
        // Writes a tone of the given length and registers the same duration for playback.
        return media(TestSupport.writeWav(file, TestSupport.tone(millis)), millis);
    }

    /** Waits for the last of {@code sentences} and 100 %, then goes back. */
    private static void finish(TranscribeActivity tr, int sentences) {
        // Needs both 100% and the last sentence at the very end of the text. For example,
        // finish(tr, 3) waits for the text to end in 第3段音量 followed by digits and 。. (?s) lets .*
        // cross line breaks.
        await("the end of the transcription", () -> tr.progressTag.getText().toString().equals("100%")
                && tr.tr_textView1.getText().toString().matches("(?s).*第" + sentences + "段音量\\d+。"));
        tr.findViewById(R.id.tr_back_btn).performClick();
        // Once transcription is complete, back closes the screen without the confirm dialog that
        // appears while it is running.
        assertTrue(tr.isFinishing());
    }

    @Test
    public void wavInOneLanguage() throws Exception {
        File voice = wav(new File(dir, "voice.wav"), 1200);
        WavChooseActivity choose = open("13600000601", true, false, voice);
        assertEquals("您当前剩余可用时长约为100.0分钟", traffic());
        // Transcription offers single languages, in this order, and the test picks the last one.
        assertEquals(List.of("中文", "英文", "日文"), upload(choose, 0, "日文"));
        TranscribeActivity tr = next(choose, TranscribeActivity.class);
        finish(tr, 3);
        String text = tr.tr_textView1.getText().toString();
        assertTrue(text, text.matches("第1段音量\\d+。第2段音量\\d+。第3段音量\\d+。"));
        VoicesEntity saved = FileUtils.getWavList(app()).get(0);
        // The saved record keeps the picked WAV's own path. The 1.2 s file shows as 00:00:01, with
        // all three sentences.
        assertEquals("文件 " + voice.getPath() + " 00:00:01 " + text + " 3",
                saved.getType() + " " + saved.getPath() + " " + saved.getDuration() + " " + saved.getFirst_result(0, -1) + " " + saved.getSize());
        // The record ID comes from the session date with colons removed and the double space
        // replaced by _xiaoyu_.
        assertEquals(tr.transcribeAndWebSocket.getDate().replace(":", "").replace("  ", "_xiaoyu_"), saved.getID());
    }

    @Test
    public void convertedMp3WithAPair() throws Exception {
        File mp3 = new File(dir, "talk.mp3");
        // Needs ffmpeg on the PATH and a zero exit status. It builds 0.5 s of 16 kHz mono silence
        // followed by a 2.5 s tone, 3.0 s in all.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "anullsrc=r=16000:cl=mono:d=0.5",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2.5:sample_rate=16000", "-filter_complex", "concat=n=2:v=0:a=1",
                mp3.getPath()).inheritIO().start().waitFor());   // 3.0 s: every sentence full, the first silent
        WavChooseActivity choose = open("13600000602", true, true, media(mp3, 3000));
        traffic();
        // The translation entry offers language pairs instead of single languages.
        assertEquals(List.of("中文→英文", "英文→中文", "中文→日文", "日文→中文"), upload(choose, 0, "中文→英文"));
        assertNull(shadowOf(choose).peekNextStartedActivity());   // converting off the UI thread
        await("the conversion", () -> shadowOf(choose).peekNextStartedActivity() != null);
        TranscribeActivity tr = next(choose, TranscribeActivity.class);
        File wav = new File(dir, "talk.wav");
        // The converted WAV is written next to the MP3, with the same base name.
        assertEquals(wav.getPath(), tr.wav_path);
        // 3.0 s at 32000 bytes per second is 96000 bytes.
        assertEquals(96000, tr.transcribeAndWebSocket.audioFileSize);   // the audio after ffmpeg's LIST chunk
        tr.findViewById(R.id.tr_back_btn).performClick();   // still running: asks first
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.transcribe_in_progress_is_exit), shadowOf(ask).getTitle().toString());
        // The negative button keeps the screen and lets transcription continue.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Segmenting puts later sentences on their own indented lines. The prefix is removed again
        // when the text is compared below.
        await("the Chinese segmenting", () -> tr.voicesEntity.getFirstResultById(1).startsWith("\n       第2段"));
        await("the translation", () -> tr.tr_textView2.getText().length() > 0);
        finish(tr, 6);
        VoicesEntity saved = FileUtils.getWavList(app()).get(0);
        String source = saved.getFirst_result(0, -1).replace("\n       ", "");
        // The first sentence is silent, followed by five numbered tone sentences.
        assertTrue(source, source.matches("第1段静音。(第\\d段音量\\d+。){5}"));
        // The translation is the source text with an [en] prefix, both in the saved record and on
        // screen.
        assertEquals("[en] " + source, saved.getSecond_result(0, -1));
        assertEquals("[en] " + source, tr.tr_textView2.getText().toString());
        // Six sentences for 3.0 s, and the saved path is the converted WAV.
        assertEquals(wav.getPath() + " 6", saved.getPath() + " " + saved.getSize());
    }

    @Test
    public void refusalsReuseAndNoTraffic() throws Exception {
        File old = new File(dir, "old.flac");
        // A 100-byte file whose converted WAV (old.wav) already exists beside it.
        Files.write(old.toPath(), new byte[100]);
        TestSupport.writeWav(new File(dir, "old.wav"), TestSupport.tone(500));
        // In list order: a file registered at 3,600,000 ms (one hour), one at 36,000,000 ms (ten
        // hours), note.ogg that is never written, and old.flac.
        WavChooseActivity choose = open("13600000603", true, false, media(TestSupport.writeWav(new File(dir, "long.wav"),
                TestSupport.tone(500)), 3600000), media(TestSupport.writeWav(new File(dir, "ten.wav"), TestSupport.tone(500)), 36000000),
                media(new File(dir, "note.ogg"), 1000), media(old, 1000));
        traffic();
        Field map = WavChooseActivity.class.getDeclaredField("language_map");
        map.setAccessible(true);
        Object languages = get(map);
        // Clearing the map imitates a tap that arrives before the languages do. The screen must
        // answer with a toast instead of a dialog.
        map.set(null, null);   // a file tapped before the languages arrive
        ListView list = choose.findViewById(R.id.wav_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("正在获取语言信息，请稍后再试", ShadowToast.getTextOfLatestToast());
        map.set(null, languages);
        // With the map restored, the same tap opens the preview. It is played, paused and closed,
        // and closing it must stop the screen's timer.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);   // play, pause and close the preview
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        await("the preview", () -> ((TextView) preview.findViewById(R.id.upload_timetick)).getText().toString().startsWith("00:00:00/"));
        preview.findViewById(R.id.upload_play_btn).performClick();
        preview.findViewById(R.id.upload_play_btn).performClick();
        preview.findViewById(R.id.upload_back_btn).performClick();
        assertTrue(SavedRecordTest.timerStopped(choose));
        for (int hourOrMore = 0; hourOrMore < 2; hourOrMore++) {
            // The one-hour and ten-hour files both get the choose_file4 refusal.
            upload(choose, hourOrMore, null);
            assertEquals(app().getString(R.string.choose_file4), ShadowToast.getTextOfLatestToast());
            // Resets toasts, so the next check cannot pass on the previous toast.
            ShadowToast.reset();
        }
        // note.ogg gets a different refusal, choose_file5.
        upload(choose, 2, null);
        assertEquals(app().getString(R.string.choose_file5), ShadowToast.getTextOfLatestToast());
        // old.flac is not converted again. The screen starts transcription with old.wav and
        // finishes.
        upload(choose, 3, null);   // converted before: used as it is
        Intent started = shadowOf(choose).getNextStartedActivity();
        assertEquals(new File(dir, "old.wav").getPath(), started.getStringExtra("wav_path"));
        assertTrue(choose.isFinishing());

        // A fresh account without a package: the traffic dialog shows rec_info1, and confirming it
        // closes the screen.
        WavChooseActivity none = open("13600000604", false, false);
        assertEquals(app().getString(R.string.rec_info1), traffic());
        assertTrue(none.isFinishing());
    }

    /** A refused (not logged in) or unreadable traffic query is reported, on the main thread. */
    @Test
    public void trafficQueryErrorsAreReported() throws Throwable {
        // A bare activity is enough as the context for the traffic query.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger errors = new AtomicInteger();
        TranscribeRequests.GetSurplusCallback traffic = new TranscribeRequests.GetSurplusCallback() {
            public void surplusSufficient(float s) {}
            public void surplusInsufficient() {}
            // Only errors delivered on the main looper are counted. An error on another thread
            // leaves the count unchanged, and the await fails.
            public void querySurplusError() { errors.addAndGet(Looper.myLooper() == Looper.getMainLooper() ? 1 : 0); }
        };
        // Made without logging in, so the server refuses it and the count must reach 1.
        TranscribeRequests.getSurplus(a, traffic);
        await("the refusal", () -> errors.get() == 1);
        // The second query runs inside TestSupport.answering and must raise the count to 2, again
        // on the main thread.
        TestSupport.answering("api.voicehost.example:8002", "x", () -> {
            TranscribeRequests.getSurplus(a, traffic);
            await("the error", () -> errors.get() == 2);
        });
    }
}
