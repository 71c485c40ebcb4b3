/*
 * Shows one saved recording with its transcription and, when present, its translation, and plays
 * the audio with a seek bar. onCreate loads the entry at the "position" extra from
 * FileUtils.getWavList, fills the views and prepares a MediaPlayer in the background. Playback
 * progress reaches the seek bar through a Timer task, and each progress change moves the highlight
 * to the current sentence in both text views. The back, copy, share and continue buttons act on
 * the same loaded entry, and leaving the screen goes through one shared teardown that stops the
 * timer and frees the player.
 */
package com.mellevia.voice_transcriber;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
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
import java.util.Formatter;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class DisplayPageContinueActivity extends AppCompatActivity {

    private View line;
    private ImageButton play;
    private SeekBar seekBar;
    private ImageView back;
    private Button copy, share, continueTranscribe;
    private TextView time_tick, voice_name, dis_textView1, dis_textView2;
    private ScrollView scrollView1, scrollView2;
    private Intent intent;
    private MediaPlayer mediaPlayer;
    private VoicesEntity voicesEntity;
    private String path;
    private String time;
    private int duration;
    private int position;
    /**
     * Index of the sentence now highlighted. It starts at -1 so the first progress change always
     * rebuilds the text, since no real index can equal it.
     */
    private int last_index = -1;
    /**
     * True while audio is playing and the button shows the pause icon; false while paused or
     * stopped.
     */
    private boolean isPlay;
    /**
     * True when the entry has a translation. InitDatas sets it to false when the second result is
     * empty, and copy then leaves the translation out.
     */
    private boolean convert_type = true;
    /**
     * True once playback has started since the last prepare and the progress task is scheduled.
     * While it is false, the next start must call updateSeekBar; completion clears it again.
     */
    private boolean play_continue;
    private SpannableStringBuilder spannableBuilder;
    private ForegroundColorSpan colorSpan;
    private Timer timer;
    private TimerTask task;
    private StringBuilder sFormatBuilder;
    private Formatter sFormatter;
    /**
     * Reused argument array for makeTimeString, holding hours, minutes and seconds in that order.
     */
    private final Object[] sTimeArgs = new Object[3];
    private int result_index;
    private int sentence;
    private int current_line, current_line2;
    private int datas_size;
    private Context mContext;
    /**
     * Extra keys read by the continue-recording screen. The "position" extra is sent alongside
     * them under a literal key.
     */
    public static final String EXTRA_LANG_KEY = "lang_key";
    public static final String EXTRA_LANG_VALUE = "lang_value";
    public static final String EXTRA_TGT_LANG_VALUE = "tgt_lang_value";
    public static final String EXTRA_URLS = "urls";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_page_continue);
        Objects.requireNonNull(getSupportActionBar()).hide();//隐藏ActionBar
        InitUI();
        InitDatas();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the Timer also discards any scheduled progress task, so nothing polls
                // the player after it is released.
                timer.cancel();
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                finish();
                overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_top);
            }
        });
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String copy_info;
                // With no translation, only the transcription is copied; otherwise both are
                // copied, each under its own heading, followed by the homepage string resource.
                if (!convert_type)
                    copy_info = "转写结果为：\n" + voicesEntity.getFirst_result(0, -1) + getString(R.string.homepage);
                else
                    copy_info = "转写结果为：\n" + voicesEntity.getFirst_result(0, -1) + "\n" + "翻译结果为：\n" + voicesEntity.getSecond_result(0, -1) + getString(R.string.homepage);
                // Text longer than 1000 characters is not copied; a toast reports this instead.
                if (copy_info.length() > 1000) {
                    Toast.makeText(DisplayPageContinueActivity.this, R.string.toast_copy_overlength, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        copy(copy_info);
                        Toast.makeText(DisplayPageContinueActivity.this, R.string.info6, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String toastContent;
                // The export file path comes from the entry ID, so sharing the same entry again
                // writes to the same path.
                String path = FileUtils.getTxtFileAbsolutePath(voicesEntity.getID());
                // Both results are written, joined by a newline, even for a transcription-only
                // entry whose second result is empty.
                boolean isSuccess = FileUtils.writeTxtToFileB(path, voicesEntity.getFirst_result(0,-1)+"\n"+voicesEntity.getSecond_result(0,-1) );
                if (isSuccess) {
                    try{
                        toastContent = mContext.getString(R.string.toast_export_success) + path;
                        Toast toast = Toast.makeText(mContext, toastContent, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }catch (Exception e){
                        toastContent = mContext.getString(R.string.toast_export_success) + path;
                        Toast toast = Toast.makeText(mContext, toastContent, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    // The share dialog opens only after the file was written.
                    new ShareFileToApps(DisplayPageContinueActivity.this, getLayoutInflater().inflate(R.layout.share_file_dialog,null), path);
                } else {
                    toastContent = mContext.getString(R.string.exception_occurred_while_exporting)+ path;
                    Toast.makeText(mContext, toastContent, Toast.LENGTH_SHORT).show();
                }
            }
        });
        continueTranscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lang_key, lang_value, tgt_lang_value, url;
                lang_key = voicesEntity.getLang_key();
                lang_value = voicesEntity.getLang_value();
                tgt_lang_value = voicesEntity.getTgt_lang_value();
                url = voicesEntity.getUrls();
                // Continuing needs the stored source language. Without it, a toast is shown and
                // this screen stays open.
                if (lang_key != null) {
                    Intent intent = new Intent(mContext, RecordingContinueActivity.class);
                    intent.putExtra(EXTRA_LANG_KEY, lang_key);
                    intent.putExtra(EXTRA_LANG_VALUE, lang_value);
                    intent.putExtra(EXTRA_TGT_LANG_VALUE, tgt_lang_value);
                    intent.putExtra(EXTRA_URLS, url);
                    intent.putExtra("position", position);
                    startActivityForResult(intent,1);
                    overridePendingTransition(R.anim.slide_in_top, R.anim.do_not_move);
                    // This screen is closed right after the new one starts, so the result
                    // requested with code 1 cannot be delivered here.
                    exit();
                } else {
                    Toast.makeText(mContext, R.string.audio_record_continue_no, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // 翻译或识别的文本支持滚动
        dis_textView1.setMovementMethod(ScrollingMovementMethod.getInstance());
        dis_textView2.setMovementMethod(ScrollingMovementMethod.getInstance());
        //判断文件是否存在，不存在点击播放弹提示
        boolean exists = new File(path).exists();
        // The file is checked once, when the screen is created. If it is missing, the play button
        // only shows a toast and never touches the player.
        if (!exists) {
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.nav1_broken_file), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isPlay) {
                        play.setBackgroundResource(R.drawable.ic_pause_black_24dp);
                        play.setScaleX(0.7f);//水平缩放比例
                        play.setScaleY(0.7f);//垂直缩放比例
                        isPlay = true;
                        // The first start after a prepare also schedules the progress task. Later
                        // starts only resume the paused player.
                        if (!play_continue) {
                            play_continue = true;
                            mediaPlayer.start();
                            updateSeekBar();
                        } else {
                            mediaPlayer.start();
                        }
                    } else {
                        play.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
                        play.setScaleX(1);//水平缩放比例
                        play.setScaleY(1);//垂直缩放比例
                        mediaPlayer.pause();
                        isPlay = false;
                    }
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
        continueTranscribe = findViewById(R.id.dis_continue);
        dis_textView1 = findViewById(R.id.dis_textView1);
        dis_textView2 = findViewById(R.id.dis_textView2);
        scrollView1 = findViewById(R.id.dis_scrollView1);
        scrollView2 = findViewById(R.id.dis_scrollView2);
        //设置显示结果文本的行间距
        dis_textView1.setLineSpacing(8, 1);
        dis_textView2.setLineSpacing(8, 1);
    }

    @SuppressLint("SetTextI18n")
    private void InitDatas() {
        mContext = this;
        timer = new Timer();
        sFormatBuilder = new StringBuilder();
        sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
        intent = getIntent();
        position = intent.getIntExtra("position", 0);
        // The position extra defaults to 0, and it indexes the list as given, with no range check
        // here.
        voicesEntity = FileUtils.getWavList(DisplayPageContinueActivity.this).get(position);
        path = voicesEntity.getPath();
        datas_size = voicesEntity.getSize();
        // An empty second result means transcription only. The first scroll view then fills the
        // layout, and the second view and the divider are hidden.
        if (voicesEntity.getSecond_result(0, -1).equals("")) {
            scrollView1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0));
            scrollView2.setVisibility(View.INVISIBLE);
            line.setVisibility(View.INVISIBLE);
            convert_type = false;
        }  // 将ID中的_xiaoyu_替换为空格，并在时间中插入冒号
        String id = voicesEntity.getID();
        if (id.contains("_xiaoyu_")) {
            StringBuilder spacedName = new StringBuilder(id.replace("_xiaoyu_", "  "));
            int i = spacedName.indexOf(" ");
            StringBuilder formattedName = new StringBuilder(spacedName)
                    .insert(i + 4 + 2, ":")
                    .insert(i + 4, ":");
            voice_name.setText(formattedName);
        } else {
            voice_name.setText(id);
        }
        // Only the range 0 to 30 is shown at first. Once the seek bar moves, the listener replaces
        // this with a window of ten sentences.
        dis_textView1.setText(voicesEntity.getFirst_result(0,30));//显示前30条结果
        dis_textView2.setText(voicesEntity.getSecond_result(0,30));//显示前30条结果
        spannableBuilder = new SpannableStringBuilder();
        colorSpan = new ForegroundColorSpan(Color.parseColor("#FF2196F3"));
        // The listener is attached before the player exists. Progress changes before onPrepared
        // show a time label built from a null total.
        setSeekBarChange();
        //音频初始化设置
        mediaPlayer = new MediaPlayer();
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(path);
            // Preparation runs in the background. The play button stays hidden until onPrepared
            // shows it, so play cannot be pressed before the player is ready.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The duration is known only after preparation. The play button is made
                    // visible here, and the time label and the seek bar's range are set here.
                    duration = mediaPlayer.getDuration();
                    seekBar.setMax(duration);
                    time = makeTimeString(duration);
                    time_tick.setText("00:00:00/" + time);
                    play.setVisibility(View.VISIBLE);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts polling the playback position into the seek bar and sets up how completion resets the
     * screen. It must be called only after mediaPlayer.start, and only once per prepare.
     */
    private void updateSeekBar() {
        task = new TimerTask() {
            public void run() {
                int progress = 0;
                // The field is read once into a local, so the null check and the position read use
                // the same reference even if teardown clears the field in between.
                MediaPlayer player = mediaPlayer;
                if (player != null) {
                    progress = player.getCurrentPosition();
                }
                seekBar.setMax(duration);
                seekBar.setProgress(progress);
            }
        };
        // The Timer runs the task on its own thread, first after 100 ms and then every 500 ms.
        // Each setProgress call fires onProgressChanged, which moves the highlight.
        timer.schedule(task, 100, 500);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion the player is stopped and prepared again in the background, so the
                // next play press can start it from the beginning.
                mediaPlayer.pause();
                mediaPlayer.stop();
                // Only this task is cancelled; the Timer stays usable, so updateSeekBar can
                // schedule a new task on the next start.
                task.cancel();
                play.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
                play.setScaleX(1);//水平缩放比例
                play.setScaleY(1);//垂直缩放比例
                mediaPlayer.prepareAsync();
                play_continue = false;
                isPlay = false;
                seekBar.setProgress(0);
            }
        });
    }

    private void setSeekBarChange() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 随音频改变的时间
                time_tick.setText(makeTimeString(progress) + "/" + time);
                // getTimetable maps the millisecond position to a sentence index. The text is
                // rebuilt only when that index changes, not on every tick.
                result_index = voicesEntity.getTimetable(progress);
                if (result_index != last_index) {
                    dis_textView1.setText("");
                    dis_textView2.setText("");
                    spannableBuilder.clear();
                    spannableBuilder.clearSpans();
                    last_index = result_index;
                    // Ten sentences are shown per page, starting at the nearest lower multiple of
                    // ten. For example, index 23 gives sentences 20 to 29 with 23 highlighted, and
                    // index 7 gives 0 to 9.
                    if (result_index / 10 == 0) {
                        sentence = 0;
                    } else {
                        sentence = result_index / 10 * 10;
                    }
                    for (int index = sentence; index < sentence + 10; index++) {
                        if (index == result_index) {
                            spannableBuilder.append(voicesEntity.getFirst_result(index, index+1));
                            // The span covers the whole builder, which holds only the current
                            // sentence. The builder is cleared before each pass, so the span marks
                            // just that sentence.
                            spannableBuilder.setSpan(colorSpan, 0, spannableBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            dis_textView1.append(spannableBuilder);
                            // The line count is read right after the highlighted sentence is
                            // appended, so it is the line on which that sentence ends.
                            current_line = dis_textView1.getLineCount();
                        } else {
                            dis_textView1.append(voicesEntity.getFirst_result(index, index+1));
                        }
                    }
                    // The builder is cleared again so the translation pass does not carry over the
                    // transcription sentence or its span.
                    spannableBuilder.clear();
                    spannableBuilder.clearSpans();
                    for (int index = sentence; index < sentence + 10; index++) {
                        if (index == result_index) {
                            spannableBuilder.append(voicesEntity.getSecond_result(index, index+1));
                            spannableBuilder.setSpan(colorSpan, 0, spannableBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            dis_textView2.append(spannableBuilder);
                            current_line2 = dis_textView2.getLineCount();
                        } else {
                            dis_textView2.append(voicesEntity.getSecond_result(index, index+1));
                        }
                    }
                    scrollView1.post(new Runnable() {
                        public void run() {
                            scrollView1.scrollTo(0, (current_line - 4) * dis_textView1.getLineHeight());
                        }
                    });
                    scrollView2.post(new Runnable() {
                        public void run() {
                            scrollView2.scrollTo(0, (current_line2 - 4) * dis_textView2.getLineHeight());
                        }
                    });
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking takes effect only when the user lifts their finger, not while dragging.
                // Timer updates also go through onProgressChanged, but they never reach this
                // method.
                seekTo(seekBar.getProgress());
            }
        });
    }
    /**
     * Formats milliseconds as HH:MM:SS. Example: 3725000 ms is 3725 s, which gives 1 hour, 2
     * minutes and 5 seconds, shown as "01:02:05". Hours are not wrapped, so they can exceed 24.
     */
    @SuppressLint("DefaultLocale")
    private String makeTimeString(int milliSecs) {
        // The builder is shared by every call, so it is emptied first; otherwise each result would
        // keep the earlier text in front of it.
        sFormatBuilder.setLength(0);
        final int totalSeconds = milliSecs / 1000;
        final int seconds = totalSeconds % 60;
        final int minutes = (totalSeconds / 60) % 60;
        final int hours = totalSeconds / 3600;
        sTimeArgs[0] = hours;
        sTimeArgs[1] = minutes;
        sTimeArgs[2] = seconds % 60;
        return sFormatter.format("%1$02d:%2$02d:%3$02d", sTimeArgs).toString().trim();
    }

    /**
     * Releasing the seek bar always resumes playback at the chosen position, even from a paused or
     * stopped state.
     */
    public void seekTo(int progress) {
        if (play_continue) {
            play.setBackgroundResource(R.drawable.ic_pause_black_24dp);
            play.setScaleX(0.7f);//水平缩放比例
            play.setScaleY(0.7f);//垂直缩放比例
            isPlay = true;
            mediaPlayer.start();
            mediaPlayer.seekTo(progress);
        } else {
            isPlay = true;
            play.setBackgroundResource(R.drawable.ic_pause_black_24dp);
            play.setScaleX(0.7f);//水平缩放比例
            play.setScaleY(0.7f);//垂直缩放比例
            play_continue = true;
            mediaPlayer.start();
            mediaPlayer.seekTo(progress);
            // Playback had not started since the last prepare, so the progress task is scheduled
            // here, as the play button does.
            updateSeekBar();
        }
    }

    /**
     * Puts the text on the system clipboard as plain text. Any failure is ignored, so the caller's
     * success toast still shows.
     */
    private void copy(String content) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mClipData = ClipData.newPlainText("Label", content);
            cm.setPrimaryClip(mClipData);
        } catch (Exception ignored) {
        }
    }
    @Override
    public void onBackPressed() {
        // exit already calls finish, and the superclass call then handles back as usual.
        exit();
        super.onBackPressed();
    }

    /**
     * Stops the timer, then releases the player and closes the screen. Both back handling and
     * continuing use it.
     */
    public void exit() {
        // Cancelling the Timer drops its tasks. The task is also cancelled directly when playing,
        // because then one has been scheduled.
        timer.cancel();
        if (isPlay) {
            task.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        finish();
        // Plays the same slide-out transition used by the back button.
        overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_top);
    }
}
