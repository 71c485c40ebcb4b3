/*
 * Shows one saved recording's transcription, plus its translation when one exists, beside a media
 * player whose position drives segment highlighting. InitDatas picks the entity by the intent's
 * position, joins its segments into spannable text with a character range per segment, and
 * prepares the player asynchronously. While playing, a Timer task pushes the player position into
 * the seek bar every 500 ms. The seek bar listener maps each position through getTimetable to a
 * segment index, then highlights and scrolls to that segment. Copy and share export the result
 * text, and exit stops the timer and releases the player.
 */
package com.mellevia.voice_transcriber;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mellevia.voice_transcriber.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/* 展示转写页面 */public class DisplayPageActivity extends AppCompatActivity {


    private Intent intent;
    private Context mContext;
    private View line;
    private ScrollView scrollView1, scrollView2;
    private TextView time_tick, voice_name;
    private TextView dis_textView1, dis_textView2;
    private ImageView back;
    private ImageButton play;
    private SeekBar seekBar;
    private Button copy, share;

    private MediaPlayer mediaPlayer;
    /**
     * Set by the play toggle and the completion listener, and read from the Timer thread to decide
     * whether to push progress.
     */
    private boolean isPlay = false;
    private Timer timer;
    private TimerTask task;
    private String time;

    private VoicesEntity voicesEntity;
    /**
     * last_index starts at -1 so the first real segment index always differs from it and gets
     * highlighted; datas_size is the number of segments the text is split into.
     */
    private int position, result_index, datas_size, duration, last_index = -1;
    private boolean convert_type = true;// false 时仅为识别模式

    private String path;

    private ForegroundColorSpan colorSpan1;
    private ForegroundColorSpan colorSpan2;
    /**
     * Entry i holds {start, end} character offsets of segment i inside the joined text of the
     * matching TextView.
     */
    private List<int[]> textIndexMap1 = new ArrayList<>();
    private List<int[]> textIndexMap2 = new ArrayList<>();


    /**
     * Shared by every makeTimeString call, which clears the builder first because the Formatter
     * appends to it.
     */
    private StringBuilder sFormatBuilder;
    private Formatter sFormatter;
    private final Object[] sTimeArgs = new Object[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_page);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        // InitUI must run first because InitDatas reads and changes the views it looks up.
        InitUI();
        InitDatas();

        back.setOnClickListener(v -> exit());
        copy.setOnClickListener(v -> {
            String pendingCopyText;
            // With no translation only the first result is copied; otherwise both are joined, and
            // the homepage string is appended in either case.
            if (!convert_type) pendingCopyText = ("\u8f6c\u5199\u7ed3\u679c\u4e3a\uff1a\n"+voicesEntity.getFirst_result(0, -1)) + getString(R.string.homepage);
            else pendingCopyText = ("\u8f6c\u5199\u7ed3\u679c\u4e3a\uff1a\n"+voicesEntity.getFirst_result(0, -1) + "\n\u7ffb\u8bd1\u7ed3\u679c\u4e3a\uff1a\n"+voicesEntity.getSecond_result(0, -1)) + getString(R.string.homepage);
            // The 1000-character limit counts the headers and the appended homepage string, not
            // just the result text.
            if (pendingCopyText.length() > 1000) {
                Toast.makeText(this, R.string.toast_copy_overlength, Toast.LENGTH_LONG).show();
            } else {
                try {
                    copy(pendingCopyText);
                    Toast.makeText(this, R.string.info6, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        share.setOnClickListener(v -> {
            // In recognition-only mode the second result is empty, so the file holds the first
            // result followed by a newline.
            String strPathTxt = FileUtils.getTxtFileAbsolutePath(voicesEntity.getID());
            if (FileUtils.writeTxtToFileB(strPathTxt, (voicesEntity.getFirst_result(0, -1) + "\n" + voicesEntity.getSecond_result(0, -1)))) {//保存写入文件
                // 写入成功后分享文本文件
                try {
                    // A centred toast is tried first; if building or showing it throws, a plain
                    // toast with the same text is shown instead.
                    Toast toastCenter = Toast.makeText(mContext, mContext.getString(R.string.toast_export_success) + strPathTxt, Toast.LENGTH_SHORT);
                    toastCenter.setGravity(Gravity.CENTER,0,0);
                    toastCenter.show();
                } catch (Exception e) {
                    Toast.makeText(mContext, mContext.getString(R.string.toast_export_success) + strPathTxt, Toast.LENGTH_SHORT).show();
                }
                LayoutInflater inflater = getLayoutInflater();
                View dialog = inflater.inflate(R.layout.share_file_dialog, null);
                // The sharing helper is built from the inflated dialog view, and no reference to
                // it is kept here.
                new ShareFileToApps(this, dialog, strPathTxt);
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.exception_occurred_while_exporting) + strPathTxt, Toast.LENGTH_SHORT).show();
            }
        });

        // For a missing audio file the play button only shows a toast, so the toggle and timer
        // below can never start.
        if (!(new File(path).exists())) {play.setOnClickListener(v -> Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.nav1_broken_file), Toast.LENGTH_SHORT).show());}
        else {
            play.setOnClickListener(v -> {
                if (!isPlay) {
                    play.setBackgroundResource(R.drawable.ic_pause_black_24dp);
                    play.setScaleX(0.7f);play.setScaleY(0.7f);
                    // isPlay flips even when mediaPlayer is null, so the button icon and the flag
                    // always stay in step.
                    isPlay = true;
                    if (mediaPlayer!=null) {
                        mediaPlayer.start();
                        startUpdateTimer();
                    }
                } else {
                    play.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
                    play.setScaleX(1);play.setScaleY(1);
                    isPlay = false;
                    if (mediaPlayer!=null) {mediaPlayer.pause();}
                    stopUpdateTimer();
                }
            });
        }

    }


    private void InitUI() {
        line = findViewById(R.id.dis_line);
        seekBar = findViewById(R.id.dis_seekBar);
        time_tick = findViewById(R.id.dis_timetick);
        voice_name = findViewById(R.id.dis_name);
        back = findViewById(R.id.dis_back_btn);
        play = findViewById(R.id.dis_play_btn);
        copy = findViewById(R.id.dis_save_btn);
        share = findViewById(R.id.dis_share);
        dis_textView1 = findViewById(R.id.dis_textView1);
        dis_textView2 = findViewById(R.id.dis_textView2);
        scrollView1 = findViewById(R.id.dis_scrollView1);
        scrollView2 = findViewById(R.id.dis_scrollView2);

        dis_textView1.setLineSpacing(8f, 1f);
        dis_textView2.setLineSpacing(8f, 1f);
    }

    private void InitDatas() {
        mContext = this;
        timer = new Timer();
        sFormatBuilder = new StringBuilder();
        sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
        intent = getIntent();
        // Defaults to 0 when the extra is absent; the index must be valid for the list returned by
        // getWavList, or get throws.
        position = intent.getIntExtra("position", 0);
        List<VoicesEntity> entities = FileUtils.getWavList(this);
        voicesEntity = entities.get(position);
        path = voicesEntity.getPath();
        datas_size = voicesEntity.getSize();

        // An empty second result switches to recognition-only mode; convert_type must be false
        // before prepareFullText runs so the second map stays empty.
        if (voicesEntity.getSecond_result(0, -1).equals("")) {
            scrollView1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0f));
            scrollView2.setVisibility(View.INVISIBLE);line.setVisibility(View.INVISIBLE);convert_type = false;
        }

        String voiceName = voicesEntity.getID();
        // Example: an ID of abc_xiaoyu_123456 becomes "abc  123456", the first space is at 3,
        // colons go in at 9 and then at 7, giving "abc  12:34:56".
        if (voiceName.contains("_xiaoyu_")) {
            voiceName = voiceName.replace("_xiaoyu_", "  ");
            int spaceIndex = voiceName.indexOf(" "), colonIndex;
            StringBuilder formattedName = new StringBuilder(voiceName);
            colonIndex = spaceIndex + 1 + 5;
            if (colonIndex <= formattedName.length()) {
                // The later index is inserted first so the earlier index is not shifted; the
                // length check skips names too short for both colons.
                formattedName.insert(colonIndex, ":");
                formattedName.insert(spaceIndex + 1 + 3, ":");
            }
            voice_name.setText(formattedName);
        } else {voice_name.setText(voiceName);}

        // Each TextView gets its own span instance, which highlightText moves from segment to
        // segment rather than creating new spans.
        colorSpan1 = new ForegroundColorSpan(Color.parseColor("#FF2196F3"));
        colorSpan2 = new ForegroundColorSpan(Color.parseColor("#FF2196F3"));

        prepareFullText();
        setSeekBarChange();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(path);
            // Listeners are attached right after prepareAsync; the prepared callback sets the seek
            // bar maximum to the duration, so progress is in milliseconds.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(mp -> {
                duration = mediaPlayer.getDuration();
                time = makeTimeString(duration);
                time_tick.setText("00:00:00" + "/" + time);
                play.setVisibility(View.VISIBLE);
                seekBar.setMax(duration);
            });
            // On completion the player rewinds, the timer stops, and the UI resets; setProgress(0)
            // also fires onProgressChanged, which updates last_index.
            mediaPlayer.setOnCompletionListener(mp -> {
                if (mediaPlayer != null) {
                    mediaPlayer.pause(); mediaPlayer.seekTo(0);
                }
                stopUpdateTimer();
                play.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
                play.setScaleX(1);play.setScaleY(1);
                isPlay = false;
                seekBar.setProgress(0);
                highlightText(0);
                scrollView1.scrollTo(0, 0);
                if (convert_type) scrollView2.scrollTo(0, 0);
            });
        } catch (IOException e) {e.printStackTrace();}

    }

    /**
     * Null segments count as empty, so the ranges stay contiguous; example segments "Hi", null,
     * "there" give {0,2}, {2,2}, {2,7}.
     */
    private void prepareFullText() {
        SpannableStringBuilder fullText1 = new SpannableStringBuilder();
        SpannableStringBuilder fullText2 = new SpannableStringBuilder();
        textIndexMap1.clear();textIndexMap2.clear();
        int index1 = 0, start, end;
        for (int i = 0; i < datas_size; i++) {
            start = index1;
            String text = voicesEntity.getFirst_result(i, i+1);
            if (text==null) text="";
            fullText1.append(text);
            end = index1 + text.length();
            textIndexMap1.add(new int[]{start, end});
            index1 += text.length();
        }
        dis_textView1.setText(fullText1, TextView.BufferType.SPANNABLE);

        int index2 = 0;
        if (convert_type) {
            for (int i = 0; i < datas_size; i++) {
                start = index2;
                String text = voicesEntity.getSecond_result(i, i+1);
                if (text==null) text="";
                fullText2.append(text);
                end = index2 + text.length();
                textIndexMap2.add(new int[]{start, end});
                index2 += text.length();
            }
            dis_textView2.setText(fullText2, TextView.BufferType.SPANNABLE);
        }
    }

    private void startUpdateTimer() {
        // Cancelling any earlier task first keeps at most one update task running on the shared
        // Timer.
        stopUpdateTimer();
        task = new TimerTask() {
            @Override
            public void run() {
                // The field is copied to a local so the null check and the later calls use the
                // same object even if exit clears the field meanwhile.
                MediaPlayer player = mediaPlayer;
                if (player != null && isPlay) {
                    try {
                        int progress = player.getCurrentPosition();
                        // The seek bar is set on the UI thread; this fires onProgressChanged with
                        // fromUser false, and that call drives the highlighting during playback.
                        runOnUiThread(() -> seekBar.setProgress(progress));
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        timer.schedule(task, 0, 500);
    }

    private void stopUpdateTimer() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void setSeekBarChange() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                time_tick.setText(makeTimeString(progress) + "/" + time);
                // This handles both user drags and timer updates; the text is only re-highlighted
                // when the segment index changes.
                result_index = voicesEntity.getTimetable(progress);
                if (result_index != last_index) {
                    last_index = result_index;
                    highlightText(result_index);
                }
            }
            // The timer stops during a drag so timed updates do not move the thumb under the
            // user's finger.
            public void onStartTrackingTouch(SeekBar seekBar) {stopUpdateTimer();}
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
            }
        });
    }

    private void highlightText(int segmentIndex) {
        // Guards against indexes outside the segment range, including negative values from
        // getTimetable.
        if (segmentIndex < 0 || segmentIndex >= textIndexMap1.size()) return;
        // 第一个 TextView 高亮
        Spannable spannable1 = (Spannable) dis_textView1.getText();
        ForegroundColorSpan[] spans1 = spannable1.getSpans(0, spannable1.length(), ForegroundColorSpan.class);
        // Every foreground colour span is removed first, so only the current segment stays
        // coloured.
        for (ForegroundColorSpan span : spans1) {spannable1.removeSpan(span);}
        int[] range1 = textIndexMap1.get(segmentIndex);
        spannable1.setSpan(colorSpan1, range1[0], range1[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        scrollToCurrentLine(dis_textView1, scrollView1, range1[0]);

        // 第二个 TextView 高亮
        if (!convert_type || segmentIndex >= textIndexMap2.size()) return;
        Spannable spannable2 = (Spannable) dis_textView2.getText();
        ForegroundColorSpan[] spans2 = spannable2.getSpans(0, spannable2.length(), ForegroundColorSpan.class);
        for (ForegroundColorSpan span : spans2) {spannable2.removeSpan(span);}
        int[] range2 = textIndexMap2.get(segmentIndex);
        spannable2.setSpan(colorSpan2, range2[0], range2[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        scrollToCurrentLine(dis_textView2, scrollView2, range2[0]);
    }

    private void scrollToCurrentLine(TextView tv, ScrollView scrollView, int startIndex) {
        // Posting delays the work until the TextView has a layout; before the first layout pass
        // getLayout returns null and nothing scrolls.
        tv.post(() -> {
            Layout layout = tv.getLayout();
            if (layout != null) {
                int line = layout.getLineForOffset(startIndex);
                int y = layout.getLineTop(line);
                // 滚动到目标行，并让其位于 scrollView 高度的三分之一处
                int scrollY = y - scrollView.getHeight() / 3;
                // Example: a line top of 900 in a 600-pixel scroll view gives 900 - 200 = 700;
                // early lines give negative values, which are clamped to 0.
                scrollView.smoothScrollTo(0, Math.max(0, scrollY));
            }
        });
    }

    /**
     * Example: 3725000 ms is 3725 s, which gives 1 hour, 2 minutes and 5 seconds, formatted as
     * "01:02:05".
     */
    private String makeTimeString(int milliSec) {
        sFormatBuilder.setLength(0);
        final int totalSeconds = milliSec / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds % 3600) / 60;
        final int seconds = totalSeconds % 60 % 60;
        sTimeArgs[0] = hours;
        sTimeArgs[1] = minutes;
        sTimeArgs[2] = seconds;
        return sFormatter.format("%1$02d:%2$02d:%3$02d", sTimeArgs).toString().trim();
    }

    /**
     * Called when a drag ends; playback and the timer restart only if the user had playback
     * switched on.
     */
    public void seekTo(int progress) {
        if (mediaPlayer == null) return;
        mediaPlayer.seekTo(progress);
        int seekIndex = voicesEntity.getTimetable(progress);
        if (seekIndex != last_index) {
            last_index = seekIndex;
            highlightText(seekIndex);
        }
        if (isPlay) {
            mediaPlayer.start();
            startUpdateTimer();
        }
    }

    /**
     * Any failure while reaching the clipboard is caught and ignored here, so the caller's success
     * toast still shows.
     */
    private void copy(String content) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Label", content);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {}
    }

    @Override
    public void onBackPressed() {
        exit();
        super.onBackPressed();
    }

    /**
     * Can be reached from the back button, onBackPressed and onDestroy; each resource is nulled
     * after release, so repeat calls skip it.
     */
    public void exit() {
        stopUpdateTimer();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {mediaPlayer.stop();}
            mediaPlayer.release();
            mediaPlayer = null;
        }
        finish();
        overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_top);
    }

    @Override
    protected void onDestroy() {
        exit();
        super.onDestroy();
    }


}
