/*
 * Runs the live recording screen: a play button starts and pauses recording through
 * RecordAndWebSocket, recognition text comes back through callbacks, and each finished sentence is
 * sent for translation. Recognized text goes to the first pane and translations to the second; the
 * second pane is hidden when para contains "→xx". The entry for this recording sits at index 0 of
 * a saved list and is rewritten and saved after each finished sentence. Save merges the PCM files
 * into a WAV file, and mergeWavComplete stores the final entry and closes the screen. The timing
 * fields (end_time, last_time, continue_time) and the scroll-window counters (total, num, round)
 * are shared between the callbacks and UITask's rendering.
 */
package com.mellevia.voice_transcriber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mellevia.voice_transcriber.request.RecordingRequests;
import com.mellevia.voice_transcriber.utils.DialogUtil;
import com.mellevia.voice_transcriber.utils.FileUtils;
import com.mellevia.voice_transcriber.utils.WebSocketUtil;
import com.visualizer.amplitude.AudioRecordView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;

/**
 * Acts as the callback target for the recorder (text results, amplitudes, file names, merge
 * completion), for the remaining-quota query and for translation requests, so most of its work
 * happens in response to those calls.
 */
public class RecordingActivity2 extends AppCompatActivity implements RecordAndWebSocket.ResultCallback, RecordingRequests.GetSurplusCallback, RecordingRequests.TranslationCallback {
    private Context mContext;
    /**
     * Does no background work; its onProgressUpdate is called directly as the rendering routine
     * for both text panes.
     */
    private UITask uiTask;
    private ImageButton play;
    /**
     * True between startListening and stopListening; both methods return at once if it already has
     * the state they would set.
     */
    private boolean isPlay;
    private TextView lan;
    private Button save;
    private AudioRecordView audioRecordView;
    private ImageView back;
    /**
     * Read as fields: the part before the first "-" goes to startRecord, and the second and third
     * "→" fields go to each translation request.
     */
    private String para;
    private VoicesEntity voicesEntity;
    private ScrollView scrollView1, scrollView2;
    private TextView re_textView1, re_textView2;
    /**
     * The first builder holds the latest recognition text and the second the latest translation;
     * both are colored with colorSpan on top of the settled text in contents and contents2.
     */
    private SpannableStringBuilder spannableBuilder, spannableBuilder2;
    private ForegroundColorSpan colorSpan;
    private String path, voice_name, contents, contents2, lan_text;
    private Chronometer chronometer;
    /**
     * Holds the latest split of a "⌒" result and is also read by the runnable that convertResult's
     * rendering posts afterwards.
     */
    private String[] segments;
    private View line;
    private RecordAndWebSocket recordAndWebSocket;
    private Handler mHandler;
    private Intent intent, serviceIntent;
    private Timer timer;
    private long startBackerTime, backerTimeLength, endBackerTime;
    private static String asr_url;
    private boolean isOnBindService;
    /**
     * Set on the first start and never cleared, so from then on leaving the screen asks for
     * confirmation and the back key is handled.
     */
    private boolean back_status;
    /**
     * End time, in milliseconds, of the latest finished sentence in the current run; it is reset
     * to 0 on each start.
     */
    private int end_time;
    private long last_time;
    private int continue_time = 0;
    private int total;      //总句数
    /**
     * Grows by one for each finished sentence shown; on reaching 20 it is set back to 10 and the
     * settled text is trimmed.
     */
    private int num;        //当前需要滚动的句数
    private int round;      //上一次滚动的句数
    private int time;       //经过时长
    private List<String> filesName = new ArrayList<>();         //录音文件数组,之后合并
    /**
     * Loaded from storage in InitDatas; after the first start, index 0 holds this recording's
     * entity.
     */
    private ArrayList<VoicesEntity> voices_list;
    /**
     * isNew makes sure the entity is inserted into voices_list only once, however many times
     * recording is paused and resumed.
     */
    private boolean isNew, single_asr;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recording);
        Objects.requireNonNull(getSupportActionBar()).hide();
        // Keeps the screen on so a long recording is not interrupted when the display would
        // otherwise turn off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        intent = getIntent();
        lan_text = intent.getStringExtra("lan");
        para = intent.getStringExtra("para");
        // Stored in a static field, so the value is shared with any other instance of this
        // activity.
        asr_url = intent.getStringExtra("asr_url");
        mContext = this;

        // InitUI must run first: it creates uiTask and finds the chronometer, which InitDatas then
        // executes and configures. It also calls para.contains, so a missing "para" extra throws
        // here.
        InitUI();
        InitDatas();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit();
            }
        });

        // The merge finishes asynchronously; mergeWavComplete then saves the entry and closes the
        // screen. This button only becomes visible after the first start.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordAndWebSocket.pauseRecord();
                recordAndWebSocket.mergePCMFilesToWAVFile();
                if (isOnBindService) {
                    isOnBindService = false;
                    stopService(serviceIntent);
                }
            }
        });

        re_textView1.setMovementMethod(ScrollingMovementMethod.getInstance());
        re_textView2.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Toggles between starting and pausing; with no network the tap is ignored and no message
        // is shown.
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPlay) {
                    if (!WebSocketUtil.isNetworkAvailable(mContext)) {      //无网络
                        return;
                    }
                    WebSocketUtil.isNetRealConnect((Activity) mContext);
                    startListening();
                } else {
                    Log.e("TAG", "onClick: play:stopListening");
                    stopListening();
                }
            }
        });
    }

    public void startListening() {        //开始对话
        if (isPlay) {
            return;
        }
        Log.e("TAG", "RecordingActivity:startListening: ");

        // Putting the entity at the front on the first start is what lets update_voicesEntity and
        // mergeWavComplete overwrite index 0.
        if (!isNew) {
            voices_list.add(0, voicesEntity);
            isNew = true;
        }

        back_status = true;
        play.setBackgroundResource(R.drawable.ic_pause_black_24dp);
        play.setScaleX((float) 0.7);
        play.setScaleY((float) 0.7);
        isPlay = true;
        save.setVisibility(View.VISIBLE);
        // No sentence of this run yet: a pause counts from now.
        last_time = System.currentTimeMillis();
        end_time = 0;
        recordAndWebSocket.startRecord(para.split("-")[0]);
        chronometer.start();
    }

    /**
     * Pausing keeps the recorder and its PCM files, so a later start continues the same recording
     * and the same list entry.
     */
    public void stopListening() {      //暂停对话
        if (!isPlay) {
            return;
        }
        Log.e("TAG", "RecordingActivity:stopListening: ");

        uiTask.cancel(true);
        play.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
        play.setScaleX((float) 1.0);
        play.setScaleY((float) 1.0);
        isPlay = false;
        chronometer.stop();
        recordAndWebSocket.pauseRecord();

        // continue_time carries the sentence timeline across pauses: the last sentence's end_time
        // plus the milliseconds since it arrived (with no sentence in this run, the milliseconds since
        // it started). For example, end_time 5000 reached 2000 ms before pausing adds 7000. Later
        // sentences are stamped end_time + continue_time.
        long duration = System.currentTimeMillis() - last_time;
        continue_time = continue_time + end_time + (int) duration;
    }

    private void InitUI() {
        audioRecordView = findViewById(R.id.audioRecordView);
        line = findViewById(R.id.rec_line);
        back = findViewById(R.id.re_back_btn);
        play = findViewById(R.id.re_play_btn);
        lan = findViewById(R.id.re_lanText);
        save = findViewById(R.id.re_save_btn);
        save.setVisibility(View.INVISIBLE);
        scrollView1 = findViewById(R.id.re_scrollView1);
        scrollView2 = findViewById(R.id.re_scrollView2);
        re_textView1 = findViewById(R.id.re_textView1);
        re_textView2 = findViewById(R.id.re_textView2);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(re_textView1.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY);
        re_textView1.measure(widthSpec, heightSpec);
        re_textView1.layout(0, 0, re_textView2.getMeasuredWidth(), re_textView2.getMeasuredHeight());

        // Single-recognition mode: the first pane takes the full size, and the second pane and the
        // divider are hidden, so translations are never shown.
        if (para.contains("→xx")) {
            single_asr = true;
            scrollView1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));
            scrollView2.setVisibility(View.INVISIBLE);
            line.setVisibility(View.INVISIBLE);
        }

        chronometer = findViewById(R.id.re_timeView);
        // Created once per activity and executed in InitDatas; an AsyncTask can only be executed
        // once.
        uiTask = new UITask();
    }

    /**
     * Records when the screen went to the background so that onRestart can add the time spent away
     * to the seconds counter.
     */
    @Override
    protected void onStop() {
        super.onStop();
        startBackerTime = new Date().getTime();
        Log.e("TAG", "onStop: ---------");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        backerTimeLength = new Date().getTime() - startBackerTime;
        startBackerTime = 0;
        endBackerTime = 0;
        Log.e("TAG", "onRestart: -----backerTimeLength-----" + backerTimeLength / 1000);
        Log.e("TAG", "onRestart: ----time------" + time);
        // Seconds spent in the background while recording are added to the tick-driven count
        // here, truncated to whole seconds. For example, 90500 ms away adds 90.
        if (isPlay) time = (int) (time + backerTimeLength / 1000);
        Log.e("TAG", "onRestart: ----new_time------" + time);
        chronometer.setText(FormatTime(time));

    }

    private void InitDatas() {
        // The answer comes back asynchronously through surplusInsufficient, surplusSufficient or
        // querySurplusError.
        RecordingRequests.getSurplus(mContext, this);
        voicesEntity = new VoicesEntity();
        contents = "";
        voices_list = FileUtils.getWavList(RecordingActivity2.this);
        lan.setText(lan_text);
        spannableBuilder = new SpannableStringBuilder();
        spannableBuilder2 = new SpannableStringBuilder();
        // One span instance is used by both builders; each builder applies it again after it is
        // cleared.
        colorSpan = new ForegroundColorSpan(Color.parseColor("#FF2196F3"));         //蓝色
        // Results reach this screen through convertResult, the recorder's socket.io path.
        recordAndWebSocket = new RecordAndWebSocket(this, this, true, path, asr_url, false);
        chronometer.setBase(SystemClock.elapsedRealtime());

        // The displayed time is driven by the time counter, one increment per tick, and replaces
        // the chronometer's own text.
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {      //计时
                time++;
                chronometer.setText(FormatTime(time));
            }
        });
        uiTask.execute();
    }

    /**
     * Splits a count of seconds into zero-padded hours, minutes and seconds; for example, 3725
     * gives 01:02:05. Hours of 100 or more are shown with all their digits.
     */
    public String FormatTime(int time) {    //把秒数转化为时分秒
        String str_hour, str_min, str_sec;

        int hour = time / 3600;
        if (hour > 9) {
            str_hour = hour + "";
        } else {
            str_hour = "0" + hour;
        }
        int min = (time % 3600) / 60;
        if (min > 9) {
            str_min = min + "";
        } else {
            str_min = "0" + min;
        }
        int sec = time % 60;
        if (sec > 9) {
            str_sec = sec + "";
        } else {
            str_sec = "0" + sec;
        }
        return str_hour + ":" + str_min + ":" + str_sec;
    }

    /**
     * A result is either plain partial text or "endMillis⌒sentence" for a finished sentence;
     * full_time is passed along as the duration saved with the entry.
     */
    @Override
    public void convertResult(String result, int full_time) {       //进行UI更新
        Log.e("TAG", "convertResult: " + result);
        // onProgressUpdate is called directly, not through publishProgress, so the call is posted
        // to the UI thread here, where the fields it shares are read. values[0] is the text and
        // values[1] is full_time.
        runOnUiThread(() -> uiTask.onProgressUpdate(result, String.valueOf(full_time)));
    }

    /**
     * In single-recognition mode translations are dropped; otherwise they are rendered in the
     * second pane with the "TRANS" marker as values[1].
     */
    public void translationResult(String result) {       //翻译更新
        if (!single_asr) {
            uiTask.onProgressUpdate(result, "TRANS");
        }

    }

    /**
     * The PCM file list is kept on the entity so the saved entry knows which pieces make up the
     * recording.
     */
    @Override
    public void getWavName(String wavName, List<String> pcmFile) {
        filesName = pcmFile;
        voice_name = wavName;
        voicesEntity.setPcm_files(pcmFile);
    }

    /**
     * Amplitude updates come from the recorder and are posted to the UI thread; the value is
     * doubled before it reaches the visualizer.
     */
    @Override
    public void getWavSize(final int wav_fft) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                audioRecordView.update(wav_fft * 2);
            }
        });
    }

    /**
     * Called once the WAV file is built: fills the entity, marks it merged and replaces index 0
     * with it. It then saves the list and closes the screen. Index 0 is this entity because save
     * is only reachable after startListening.
     */
    @Override
    public void mergeWavComplete(int full_time) {
        //在这里更新数值
        voicesEntity.setID(recordAndWebSocket.getFileName());
        voicesEntity.setType("实时");
        voicesEntity.setPath(FileUtils.getWavFileAbsolutePath(voicesEntity.getID()));
        voicesEntity.setDuration(FormatTime(full_time));
        voicesEntity.setDate(recordAndWebSocket.getFileDate());
        voicesEntity.setIsMerged(true);       // 合并完毕

        voices_list.set(0, voicesEntity);       // 获取并更新数据

        FileUtils.saveWavList(voices_list, RecordingActivity2.this);   //保存文件 
        finish();
        overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_top);        //退出动画
    }

    /**
     * Same update as mergeWavComplete but without the merged flag and without closing, so after
     * each finished sentence the saved list reflects the recording so far.
     */
    public void update_voicesEntity(int full_time) {
        voicesEntity.setID(recordAndWebSocket.getFileName());
        voicesEntity.setType("实时");
        voicesEntity.setPath(FileUtils.getWavFileAbsolutePath(voicesEntity.getID()));
        voicesEntity.setDuration(FormatTime(full_time));
        voicesEntity.setDate(recordAndWebSocket.getFileDate());
        voices_list.set(0, voicesEntity);       // 获取并更新数据

        FileUtils.saveWavList(voices_list, RecordingActivity2.this);   //保存文件 
    }

    /**
     * The first text is always written; the second is written only when it is present and not
     * empty. The method returns true in both cases.
     */
    public boolean writeToTxt(VoicesEntity voicesEntity) {
        StringBuilder result1 = voicesEntity.getAll_result();
        StringBuilder result2 = voicesEntity.getAll_result2();
        String path1 = FileUtils.getTxtFileAbsolutePath(voicesEntity.getID(), true);
        String path2 = FileUtils.getTxtFileAbsolutePath(voicesEntity.getID(), false);
        FileUtils.writeTxtToFile(path1, String.valueOf(result1));
        if (null != result2 && result2.length() > 0)
            FileUtils.writeTxtToFile(path2, String.valueOf(result2));
        return true;
    }

    /**
     * Before the first start back_status is false, so the back key does nothing; only the back
     * view leaves the screen then.
     */
    @Override
    public void onBackPressed() {
        if (back_status) {
            exit();
        }
    }

    /**
     * Both branches stop timing, pause an active recording, stop the recorder and finish. The only
     * difference is the confirmation dialog shown once recording has started; neither branch
     * merges the files.
     */
    public void exit() {          //界面退出
        if (back_status) {        //如果在转写中
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("转写进行中，是否继续退出？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {    //强制关闭服务
                            chronometer.stop();
                            if (isPlay) {      //强制停录
                                recordAndWebSocket.pauseRecord();
                            }
                            recordAndWebSocket.stopRecord();
                            if (isOnBindService) {
                                stopService(serviceIntent);
                            }
                            finish();
                            overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_top);        //退出动画
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog dialog = builder.create();
            // The button colors are set once the dialog is shown, because AlertDialog.getButton
            // returns null before that.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    buttonPositive.setTextColor(Color.BLACK);
                    buttonNegative.setTextColor(Color.BLACK);
                }
            });
            dialog.show();
        } else {                //没有在转写中
            chronometer.stop();
            if (isPlay) {      //强制停录
                recordAndWebSocket.pauseRecord();
            }
            recordAndWebSocket.stopRecord();
            if (isOnBindService) {
                stopService(serviceIntent);
            }
            finish();
            overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_top);        //退出动画
        }
    }


    /**
     * With too little quota the user can only acknowledge, and that leads straight into exit.
     */
    @Override
    public void surplusInsufficient() {     //流量不足
        DialogUtil.trafficTipDialog(mContext, getString(R.string.rec_info2), getString(R.string.dialog_btn_sure), false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exit();
                    }
                });
    }

    @Override
    public void surplusSufficient(float surplus) {      //流量充足
        // The message places the surplus divided by 200 between two strings; for example, a
        // surplus of 1000 shows 5.0.
        String message = getString(R.string.rec_info2) + (surplus / 200) + getString(R.string.rec_info3);
        DialogUtil.trafficTipDialog(mContext, message, getString(R.string.dialog_btn_sure), true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * If the quota cannot be read, the screen closes at once after the toast.
     */
    @Override
    public void querySurplusError() {       //异常
        Toast.makeText(mContext, mContext.getString(R.string.toast_get_traffic_error), Toast.LENGTH_SHORT).show();
        finish();
    }

    private void showToast(String error) {
        Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Passes the translated text on to translationResult, which drops it in single-recognition
     * mode.
     */
    @Override
    public void translatSuccess(String text) {
        translationResult(text);
    }

    @Override
    public void translateError() {
        showToast(getString(R.string.toast_service_off_or_network_error));
    }

    /**
     * The callbacks below are required by the implemented interfaces and do nothing here.
     */
    @Override
    public void convertOursResult(String result, int real_time) {
    }

    @Override
    public void errorResultForOurs(String error) {
    }

    @Override
    public void translateError(String msg) {

    }

    /**
     * doInBackground returns null at once; the class is kept for its onProgressUpdate, which
     * renders both panes.
     */
    private class UITask extends AsyncTask<String, String, String> {

        //在doInBackground 方法执行之前，此方法会被调用，可以做一些准备工作
        @Override
        protected void onPreExecute() {
        }


        //在publishProgress 方法被调用后，UI 线程将调用这个方法
        @Override
        protected void onProgressUpdate(String... values) {
            // For a translation, the settled text contents2 is shown with the new translation
            // appended in color. contents2 is then rebuilt from the entity, starting at total - 10
            // once num has reached 20 and at round otherwise.
            if (values[1].equals("TRANS")) {              //翻译结果
                try {
                    spannableBuilder2.clear();
                    spannableBuilder2.clearSpans();
                    voicesEntity.setSecond_result(values[0]);
                    spannableBuilder2.append(values[0]);
                    spannableBuilder2.setSpan(colorSpan, 0, values[0].length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    re_textView2.setText(contents2);
                    re_textView2.append(spannableBuilder2);
                    if (num >= 20) {
                        contents2 = voicesEntity.getSecond_result(total - 10, -1);
                    } else {
                        contents2 = voicesEntity.getSecond_result(round, -1);
                    }
                    scrollView2.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView2.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {                  //识别结果渲染
                // Recognition branch: the builder is emptied so it only ever holds the latest
                // colored fragment.
                spannableBuilder.clear();
                spannableBuilder.clearSpans();
                if (values[0].contains("⌒")) {
                    segments = values[0].split("⌒");
                    // A finished sentence records when it arrived and its end time, and is stamped
                    // end_time + continue_time. For example, "3000⌒hi" with continue_time 7000
                    // gives 10000 for both the translation request and the timetable. The entry is
                    // then saved, the sentence is colored and total grows.
                    if (segments.length > 1) {
                        last_time = System.currentTimeMillis();
                        end_time = Integer.parseInt(segments[0]);
                        RecordingRequests.getTranslationResult(mContext, para.split("→")[1], para.split("→")[2], segments[1], voice_name, end_time + continue_time, RecordingActivity2.this);
                        voicesEntity.setTimetable(end_time + continue_time);
                        update_voicesEntity(Integer.parseInt(values[1]));
                        spannableBuilder.append(segments[1]);
                        spannableBuilder.setSpan(colorSpan, 0, segments[1].length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        total++;
                    }

                    // The settled text plus the colored sentence are shown. The sentence is then
                    // added to the entity and becomes part of contents. The check uses num before
                    // incrementing it, so the 21st update trims: with total 25, contents restarts
                    // at sentence 15, num becomes 10 and round becomes 15.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                re_textView1.setText(contents);
                                re_textView1.append(spannableBuilder);
                            } catch (Exception e) {
                                Log.e("re_textView1", "错误");
                            }
                            if (segments.length < 2) return;       // a marker with no sentence after it
                            voicesEntity.setFirst_result(segments[1]);
                            if (num++ >= 20) {
                                contents = voicesEntity.getFirst_result(total - 10, -1);
                                num = 10;
                                round = total - 10;
                            } else {
                                contents = voicesEntity.getFirst_result(round, -1);
                            }
                        }
                    });
                } else {
                    // For a partial result only the new text is colored. For example, with
                    // contents of length 12 and "abc", the span covers 12 to 15; the next result
                    // replaces it.
                    spannableBuilder.append(String.format("%s%s", contents, values[0]));
                    spannableBuilder.setSpan(colorSpan, contents.length(), spannableBuilder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                re_textView1.setText(spannableBuilder);
                            } catch (Exception e) {
                                Log.e("文字渲染失败!", e.getMessage().toString());
                            }
                        }
                    });
                }
                // The scroll is posted to the ScrollView so it runs after the new text has been
                // laid out and reaches the real bottom.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scrollView1.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView1.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                });
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
        }

        @Override
        protected void onCancelled() {
        }
    }

}
