/*
 * Continues recording onto an existing saved voice entry: it loads the entry's earlier transcript,
 * translation and timing, then streams new audio through RecordAndWebSocket and shows each partial
 * and final recognition result. The recorder callbacks and the RecordingRequests callbacks all end
 * up in showResult. For each final sentence, showResult keeps a rolling window of recent sentences
 * on screen, requests a translation and persists the entity. Timing fields (continue_time,
 * end_time, last_time, previous_timetable) are carried across pause and resume so new timestamps
 * are offset past earlier material. When the recorder reports mergeWavComplete, the new WAV is
 * concatenated onto the earlier one with FFmpeg, the list is saved and the activity finishes; in
 * Chinese mode every fifth final sentence is also sent to a segmentation service whose line breaks
 * are merged back into the stored sentences.
 */
package com.mellevia.voice_transcriber;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.mellevia.voice_transcriber.request.RecordingRequests;
import com.mellevia.voice_transcriber.utils.DialogUtil;
import com.mellevia.voice_transcriber.utils.FileUtils;
import com.mellevia.voice_transcriber.utils.MemUtil;
import com.mellevia.voice_transcriber.utils.WebSocketUtil;
import com.visualizer.amplitude.AudioRecordView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Implements three callback interfaces so the recorder, the quota lookup and the translation
 * request can all report back into this one activity.
 */
public class RecordingContinueActivity extends AppCompatActivity implements RecordAndWebSocket.ResultCallback, RecordingRequests.GetSurplusCallback, RecordingRequests.TranslationCallback {
    private RecordAndWebSocket recordAndWebSocket;
    private Context mContext;
    private String langKey; //当前语言对
    private static String appMode; // APP模式
    private static final int PERMISSION_RECORD_CODE = 1002;
    /**
     * Counts final sentences shown since the last window trim; once it reaches 20 the displayed
     * text is cut back to the latest ten sentences and num restarts at 10.
     */
    private int num;
    /**
     * Counts final sentences received in this session; used as the upper bound when trimming the
     * on-screen window.
     */
    private int total;
    /**
     * Start index passed to getFirst_result and getSecond_result while no trim is due; it stays 0
     * until the first trim.
     */
    private int round;
    private String contents2;
    /**
     * Stored real time of the entry before this session; added to the new recording's duration in
     * mergeWavComplete.
     */
    private int previous_time;
    /**
     * Last timestamp of the earlier transcript; added to each new sentence's timetable so new
     * entries come after the old ones.
     */
    private int previous_timetable;
    private String contents;
    private ScrollView scrollView1;
    private ScrollView scrollView2;
    private TextView re_textView1;
    private TextView re_textView2;
    private View line;
    private Button save;
    private ImageView back;
    private Intent it;
    private ArrayList<VoicesEntity> voices_list;
    private VoicesEntity voicesEntity;
    private ForegroundColorSpan colorSpan;
    private SpannableStringBuilder spannableBuilder;
    private SpannableStringBuilder spannableBuilder2;
    private AudioRecordView audioRecordView;
    private ImageButton play;
    private String path;
    private Chronometer chronometer;
    private int time;
    private String[] segments;//标点符号的识别结果
    private boolean isPlay;//标志是否开始录制
    /**
     * Set once recording has started; from then on exit asks for confirmation before leaving.
     */
    private boolean back_status;
    Map<String, String> srcLangMap, urlsMap, tgtLangMap;
    private long startBackerTime;
    private long endBackerTime;
    private long backerTimeLength;
    private boolean isOnBindService;
    private Intent serviceIntent;
    private boolean is_ws_lang;
    /**
     * Chosen in onCreate from the source language's engine version, together with is_ws_lang, and
     * handed to RecordAndWebSocket.
     */
    private static String asr_url;
    private String voice_name;
    /**
     * Time used by earlier pause/resume rounds of this session; added to every end_time the
     * recognizer reports.
     */
    private int continue_time = 0;
    /**
     * End time parsed from the latest final result, relative to the current recording round; reset
     * to 0 on each resume.
     */
    private int end_time;
    private String previous_wav;
    private int position;//当前点击的语音文件在列表中的位置
    private boolean isNew;
    private boolean single_asr;
    /**
     * Wall-clock time of the latest final result or of the last resume; stopListening uses it to
     * count the time after the last sentence.
     */
    private long last_time;
    private List<String> filesName = new ArrayList<>();
    private TextView lan;
    /**
     * Third argument of showResult, telling which recognizer path produced a result; showResult
     * itself reads only the first two arguments.
     */
    public static final String IS_OURS_RESULT = "TRUE";
    public static final String IS_NOT_OURS_RESULT = "FALSE";

    /**
     * args[0] is the text and args[1] is either "TRANS" for a translation or the real time as a
     * decimal string for recognition output.
     */
    public void showResult(String... args) {

        if (args[1].equals("TRANS")) {
            try {
                voicesEntity.setSecond_result(args[0]);
                // Same window rule as for the transcript: once 20 or more sentences have passed,
                // only the latest ten translations are kept as final text.
                if (num >= 20) {
                    contents2 = voicesEntity.getSecond_result(total - 10, -1);
                } else {
                    contents2 = voicesEntity.getSecond_result(round, -1);
                }
                // Types the new translation into the lower pane; when the animation ends, the pane
                // is replaced with contents2.
                streamingShown(args[0], contents2);
                scrollView2.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView2.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The builder holds only the current highlighted piece, so it is emptied before each
            // result to avoid repeating earlier text.
            spannableBuilder.clear();
            spannableBuilder.clearSpans();
            // Final results carry a timestamp and the sentence joined by "⌒"; results without it
            // are partial and are only shown, not stored.
            if (args[0].contains("⌒")) {
                final String[] segments = args[0].split("⌒");
                if (segments.length > 1) {//分割定时器定时返回的结果
                    last_time = System.currentTimeMillis();
                    end_time = Integer.parseInt(segments[0]);
                    if (!single_asr) { //转写＋翻译
                        //调完可直接显示
                        Log.e("TAG", "showResult: -----调用翻译(显示)" + end_time + ":" + continue_time);
                        // The translation is tagged with end_time plus continue_time, so sentences
                        // from later pause/resume rounds keep increasing timestamps.
                        RecordingRequests.getTranslationResult(mContext, srcLangMap.get("nmt_code"), tgtLangMap.get("nmt_code"), segments[1], voice_name, (end_time + continue_time), this);
                    }
                    // Example: end_time 4000, continue_time 9500, previous_timetable 60000 gives a
                    // timetable of 4000+9500+60000+2200 = 75700.
                    voicesEntity.setTimetable((end_time + continue_time + previous_timetable + 2200));
                    // Persists the entity after every final sentence, so a crash loses at most the
                    // sentence in progress.
                    update_voicesEntity(Integer.parseInt(args[1]));//传入更新语音实体
                    spannableBuilder.append(segments[1]);
                    // Highlights the whole new sentence; the UI runnable then shows it after the
                    // confirmed contents.
                    spannableBuilder.setSpan(colorSpan, 0, segments[1].length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    total++;
                } else {
                    Log.e("TAG", "showResult: ");
                }
                // segments is captured as a final local, so this runnable sees this result's split
                // even if another result arrives first.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            re_textView1.setText(contents);
                            re_textView1.append(spannableBuilder);
                        } catch (Exception e) {
                            Log.e("re_textView1", "错误");
                        }
                        if (segments.length > 1) {
                            String content = segments[1];
                            voicesEntity.setFirst_result(content);//改完后，要再加入到语音实体里面，这样就保存了

                            // Segmentation is used only for language pairs whose key contains the
                            // Chinese name.
                            if (langKey.contains("中文")) {
                                segmentTotal++;
                                // Example: segmentTotal starts at the stored sentence count, say
                                // 7; after the third new sentence it is 10, 10 % 5 == 0, and
                                // sentences 5 to 9 are sent.
                                if (segmentTotal % SENTENCES == 0) {
                                    String first_result = voicesEntity.getFirst_result(segmentTotal - SENTENCES, segmentTotal);
                                    Log.e("SegmentProcess", first_result);
                                    sendSegmentRequestAndReplace(first_result, segmentTotal);


                                }
                            }

                            // num++ compares the old value: the 21st sentence after a reset finds
                            // num at 20, so it shows only sentences from total-10 and sets num
                            // back to 10.
                            if (num++ >= 20) {//只保留最近的识别内容
                                contents = voicesEntity.getFirst_result(total - 10, -1);
                                num = 10;
                                round = total - 10;
                            } else {
                                contents = voicesEntity.getFirst_result(round, -1);
                            }
                        }
                    }
                });
            } else {
                // Partial results are drawn as the confirmed contents followed by the partial
                // text, and only the part after contents.length() is coloured.
                spannableBuilder.append(String.format("%s%s", contents, args[0]));
                spannableBuilder.setSpan(colorSpan, contents.length(), spannableBuilder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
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
            // Scrolls after the text update has been queued, so the view is at the bottom once the
            // new text is laid out.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recording);
        Objects.requireNonNull(getSupportActionBar()).hide();//去除顶部actionBar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Read once per creation into a static field shared by all instances.
        appMode = MemUtil.getAPPMode(this);
        it = getIntent();
        langKey = it.getStringExtra("lang_key");

        //取其中的值
        String langValue = it.getStringExtra("lang_value"); //lang_value内是语言对，如中文=中文
        String urls = it.getStringExtra("urls");
        // The language and URL extras are JSON objects read into string maps; the rest of onCreate
        // looks values up by key.
        srcLangMap = JSONObject.parseObject(langValue, Map.class);//语言对的key和value
        urlsMap = JSONObject.parseObject(urls, Map.class);//http接口和websocket接口
        position = it.getIntExtra("position", 0);
        // A "→" in the language key marks a translate pair; only then is a target map loaded, and
        // single_asr stays false.
        if (langKey.contains("→")) {
            String tgt_lang_value = it.getStringExtra("tgt_lang_value");
            tgtLangMap = JSONObject.parseObject(tgt_lang_value, Map.class);
        }
        // The engine version picks both the recognition URL and the is_ws_lang flag that
        // RecordAndWebSocket is built with in InitDatas.
        if (srcLangMap.get("yuntrans_asr_engine").equals("v2")) {
            asr_url = urlsMap.get("ASR_V2");
            is_ws_lang = true;
        } else {
            asr_url = urlsMap.get("ASR");
            is_ws_lang = false;
        }
        mContext = RecordingContinueActivity.this;
        // InitUI must run first: it sets single_asr and creates uiTask, which InitDatas executes.
        InitUI();//控件绑定
        InitDatas();//数据加载
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                exit();
            }
        });

        // Saving pauses the recorder and asks it to merge this session's PCM pieces into a WAV;
        // the activity only finishes later, in mergeWavComplete.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordAndWebSocket.pauseRecord();//暂停录制
                recordAndWebSocket.mergePCMFilesToWAVFile();//合并之前pcm为 Wav语音
                if (isOnBindService) {
                    isOnBindService = false;
                    stopService(serviceIntent);
                }
            }
        });

        re_textView1.setMovementMethod(ScrollingMovementMethod.getInstance());//可以滚动显示
        re_textView2.setMovementMethod(ScrollingMovementMethod.getInstance());//可以垂直滚动显示
        // The same button toggles: when idle it goes through the permission and network checks,
        // and while recording it pauses.
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPlay) {
                    checkRecordPermissionAndProceed();
                } else {
                    Log.e("TAG", "暂停");
                    stopListening();
                }
            }
        });
    }

    /**
     * Returns at once if already recording, so repeated taps do not start a second recording.
     */
    public void startListening() {
        if (isPlay) return;
        Log.e("TAG", "RecordingActivity:startListening: ");
        back_status = true;
        play.setBackgroundResource(R.drawable.ic_pause_black_24dp);
        play.setScaleX(0.7f);
        play.setScaleY(0.7f);
        isPlay = true;
        save.setVisibility(Button.VISIBLE);
        last_time = System.currentTimeMillis();//本段尚无断句：暂停时从此刻起计时
        end_time = 0;
        // Starts recording with the source language's ASR code; results come back through the
        // ResultCallback methods.
        recordAndWebSocket.startRecord(srcLangMap.get("asr_code"));//录音+Wav合并拼接
        chronometer.start();//启动计时器
    }

    /**
     * Asks only for the permissions not yet granted; when none are missing, recording starts at
     * once.
     */
    private void checkRecordPermissionAndProceed() {
        String[] permissions = new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        List<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[0]), PERMISSION_RECORD_CODE);
        } else {
            startListeningProceed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Recording starts only if every requested permission was granted; otherwise a toast
        // explains why nothing happened.
        if (requestCode == PERMISSION_RECORD_CODE) {
            // 检查所有权限是否都已授予
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                startListeningProceed();
            } else {
                Toast.makeText(this, "需要麦克风和存储权限才能进行录音转写", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startListeningProceed() {
        // Without a network the tap is ignored silently; otherwise a connectivity check runs
        // before recording starts.
        if (!WebSocketUtil.isNetworkAvailable(mContext)) return;
        WebSocketUtil.isNetRealConnect((Activity) mContext);
        startListening();
    }


    /**
     * Ignored while not recording, so continue_time is never advanced twice for one pause.
     */
    public void stopListening() {
        if (!isPlay) return;
        Log.e("TAG", "RecordingActivity:stopListening: ");
        uiTask.cancel(true);
        play.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);

        play.setScaleX(1f);
        play.setScaleY(1f);
        isPlay = false;
        //暂停时 计算合并的continue_time 时间
        chronometer.stop();//停止计时器
        recordAndWebSocket.pauseRecord();//暂停转写
        long current_time = System.currentTimeMillis();
        // Example: continue_time 0, last sentence end_time 8000, paused 1500 ms after it gives
        // continue_time = 0+8000+1500 = 9500 for the next round.
        continue_time = continue_time + end_time + (int) (current_time - last_time);
    }

    private void InitUI() {
        audioRecordView = (AudioRecordView) findViewById(R.id.audioRecordView);
        line = (View) findViewById(R.id.rec_line);
        back = (ImageView) findViewById(R.id.re_back_btn);
        play = (ImageButton) findViewById(R.id.re_play_btn);
        lan = (TextView) findViewById(R.id.re_lanText);
        save = (Button) findViewById(R.id.re_save_btn);
        save.setVisibility(Button.INVISIBLE);//隐藏
        scrollView1 = (ScrollView) findViewById(R.id.re_scrollView1);
        scrollView2 = (ScrollView) findViewById(R.id.re_scrollView2);
        re_textView1 = (TextView) findViewById(R.id.re_textView1);
        re_textView2 = (TextView) findViewById(R.id.re_textView2);
        re_textView1.measure(re_textView1.getWidth() + View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
        re_textView1.layout(0, 0, re_textView2.getMeasuredWidth(), re_textView2.getMeasuredHeight());

        // Without a translate pair the transcript pane takes the whole area, and the translation
        // pane and divider are hidden.
        if (!langKey.contains("→")) {
            single_asr = true;
            scrollView1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
            scrollView2.setVisibility(View.INVISIBLE);
            line.setVisibility(View.INVISIBLE);
        }
        Log.e("TAG", "InitUI: single_asr : " + single_asr);
        chronometer = (Chronometer) findViewById(R.id.re_timeView);
        // Created here so InitDatas can execute it and the result callbacks have a target.
        uiTask = new UITask();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Records when the activity went to the background, for onRestart to measure the gap.
        startBackerTime = new Date().getTime();
        Log.e("TAG", "onStop: ---------");
    }

    @Override
    protected void onRestart() {//先执行onRestart

        super.onRestart();
        endBackerTime = 0;
        endBackerTime = new Date().getTime();
        // Example: 42000 ms in the background adds 42 to time, because time is in whole seconds.
        backerTimeLength = endBackerTime - startBackerTime;
        startBackerTime = 0;
        endBackerTime = 0;
        if (isPlay) time = (int) (time + backerTimeLength / 1000);//暂停中不计后台时间
        chronometer.setText(FormatTime(time));
    }

    private void InitDatas() {
        // The remaining quota is reported through surplusSufficient, surplusInsufficient or
        // querySurplusError.
        RecordingRequests.getSurplus(mContext, this);
        // Picks the entry the user opened by its list position; its saved text, times and path
        // seed this session.
        voicesEntity = FileUtils.getWavList(this).get(position);
        contents = voicesEntity.getFirst_result(0, -1);//获取已有的转写数据
        re_textView1.setText(contents);//获取已有结果的
        contents2 = voicesEntity.getSecond_result(0, -1);//获取已有的翻译数据
        re_textView2.setText(contents2);
        // A second copy of the list, into which the edited entity is written back at position
        // before each save.
        voices_list = FileUtils.getWavList(this);
        lan.setText(langKey);
        spannableBuilder = new SpannableStringBuilder();
        spannableBuilder2 = new SpannableStringBuilder();
        // One span object is shared by the transcript highlight and the typed translation
        // characters.
        colorSpan = new ForegroundColorSpan(Color.parseColor("#FF2196F3"));
        previous_time = voicesEntity.getReal_time();
        previous_timetable = voicesEntity.previousTimetable();//获取之前转写结果最后一个时间戳
        segmentTotal = voicesEntity.getSize();
        time = voicesEntity.getReal_time();//将chronometer时间与现有对其
        chronometer.setText(FormatTime(time));
        previous_wav = voicesEntity.getPath(); //获取之前录制语音的完整路径，为了合并语音
        recordAndWebSocket = new RecordAndWebSocket(this, this, true, path, asr_url, is_ws_lang);
        // The chronometer's own base is not used; each tick adds one second to time, and the
        // display is rebuilt from it.
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                time++;
                chronometer.setText(FormatTime(time));
            }
        });
        // The task does no background work; executing it only puts it in a state where its
        // progress method is called directly.
        uiTask.execute();
    }


    /**
     * Example: 3725 seconds gives second 5, minute 62, hour 1, then minute 2, so "01:02:05"; hours
     * above 99 simply print more digits.
     */
    public String FormatTime(int time) {
        String hh, mm, ss;
        int second = time % 60;
        int minute = time / 60;
        int hour = minute / 60;
        if (hour > 9) hh = hour + "";
        else hh = "0" + hour + "";
        minute = minute % 60;
        if (minute > 9) mm = minute + "";
        else mm = "0" + minute + "";
        if (second > 9) ss = second + "";
        else ss = "0" + second + "";
        return hh + ":" + mm + ":" + ss;
    }

    @Override
    public void convertOursResult(String result, int real_time) {
        Log.e("TAG", "convertOursResult: " + result);
        // Moves the result to the UI thread and hands it on with the real time as text, which
        // showResult later parses back with Integer.parseInt.
        runOnUiThread(() -> uiTask.onProgressUpdate(result, String.valueOf(real_time), IS_OURS_RESULT));
    }

    @Override
    public void convertResult(String result, int real_time) {
        Log.e("TAG", "convertOursResult: " + result);
        runOnUiThread(() -> uiTask.onProgressUpdate(result, String.valueOf(real_time), IS_NOT_OURS_RESULT));
    }

    /**
     * In transcription-only mode translations are dropped; otherwise they are shown with the
     * "TRANS" tag.
     */
    public void translationResult(String result) {
        if (!single_asr) {
            uiTask.onProgressUpdate(result, "TRANS");
        }
    }

    @Override
    public void getWavName(String wav_name, List<String> filesName) {
        this.filesName = filesName;
        voice_name = wav_name;
        voicesEntity.setPcm_files(filesName);//传入所有文件名，保存语音实体时一并存入
    }

    @Override
    public void getWavSize(final int wavFft) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The amplitude is doubled before it reaches the visualizer, to make the bars
                // larger.
                audioRecordView.update(wavFft * 2);//事件 更新动态的波块幅度
            }
        });
    }

    @Override
    public void errorResultForOurs(String message) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                stopListening();
            }
        });

    }

    @Override
    public void mergeWavComplete(int duration) {

        // The entity takes the new recording's name, so after merging it points at a file with
        // that name.
        voicesEntity.setID(recordAndWebSocket.getFileName());
        voicesEntity.setType("实时");
        //concatwav  是合并过程中暂存的wav文件 是个临时文件
        mergeWavFiles(previous_wav, FileUtils.getWavFileAbsolutePath(voicesEntity.getID()), FileUtils.getWavFileAbsolutePath("concatWav"));
        voicesEntity.setPath(FileUtils.getWavFileAbsolutePath(voicesEntity.getID()));//设置一遍，合并后的wav路径名
        // Example: previous_time 120 and duration 45 give 166, shown as "00:02:46".
        int realTime = duration + previous_time + 1;
        voicesEntity.setReal_time(realTime);
        voicesEntity.setDuration(FormatTime(realTime));
        voicesEntity.setDate(recordAndWebSocket.getFileDate());
        voicesEntity.setIsMerged(true);
        // Replaces the entry at its original position, then writes the whole list back.
        voices_list.set(position, voicesEntity);
        //保存到本地
        FileUtils.saveWavList(voices_list, RecordingContinueActivity.this);
        finish();
        //执行退出页面动画
        overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_top);
    }

    public void update_voicesEntity(int real_time) {
        // Before the recorder has named a file there is nothing to point the entity at, so nothing
        // is saved.
        if (recordAndWebSocket.getFileName() == null) return;
        voicesEntity.setID(recordAndWebSocket.getFileName());
        voicesEntity.setType("实时");
        voicesEntity.setPath(FileUtils.getWavFileAbsolutePath(voicesEntity.getID()));//设置一遍，合并后的wav路径名
        voicesEntity.setReal_time(real_time);
        voicesEntity.setDuration(FormatTime(real_time));
        voicesEntity.setDate(recordAndWebSocket.getFileDate());
        voices_list.set(position, voicesEntity);
        //保存到本地
        FileUtils.saveWavList(voices_list, RecordingContinueActivity.this);
    }


    @Override
    public void onBackPressed() {
        exit();
    }


    public void exit() {
        // After recording has started, leaving needs confirmation; before that the recorder is
        // stopped and the activity closes at once.
        if (back_status) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.transcribe_in_progress_is_exit)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            chronometer.stop();// 先关闭计时
                            // The merge runs only if recording is active at confirmation; a paused
                            // session leaves without merging.
                            if (isPlay) {//若正在录音
                                recordAndWebSocket.pauseRecord();
                                recordAndWebSocket.mergePCMFilesToWAVFile();//合并之前pcm为 Wav语音
                            }
                            if (isOnBindService) {
                                isOnBindService = false;
                                stopService(serviceIntent);
                            }
                            finish();
                            overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_top);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog dialog = builder.create();
            // Button colours are set on show, because getButton returns the buttons only after the
            // dialog exists.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                    btnPositive.setTextColor(Color.BLACK);
                    btnNegative.setTextColor(Color.BLACK);
                }
            });

            dialog.show();
        } else {
            chronometer.stop();// 先关闭计时
            if (isPlay) {//若正在录音
                recordAndWebSocket.pauseRecord();
            }
            // Stops the recorder completely, since nothing was recorded that needs merging.
            recordAndWebSocket.stopRecord();
            if (isOnBindService) {
                stopService(serviceIntent);
            }
            finish();
            overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_top);
        }
    }


    @Override
    public void surplusInsufficient() {
        // With no quota left, the dialog's only button leads to exit.
        DialogUtil.trafficTipDialog(mContext, getString(R.string.rec_info1), getString(R.string.dialog_btn_sure), false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                exit();
            }
        }).show();
    }

    @Override
    public void surplusSufficient(float surplus) {
        // Shows the surplus divided by 200; for example a surplus of 3000 is shown as 15.0.
        String msg = getString(R.string.rec_info2) + (surplus / 200f) + getString(R.string.rec_info3);
        DialogUtil.trafficTipDialog(mContext, msg, getString(R.string.dialog_btn_sure), true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).show();
    }

    @Override
    public void querySurplusError() {
        // Without a quota answer the screen cannot proceed, so it closes after the toast.
        Toast.makeText(mContext, getString(R.string.toast_get_traffic_error), Toast.LENGTH_SHORT).show();
        finish();
    }

    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void translatSuccess(String translationResult) {
        translationResult(translationResult);
    }

    @Override
    public void translateError() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(getString(R.string.toast_service_off_or_network_error));
            }
        });
    }

    @Override
    public void translateError(String msg) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(msg);
            }
        });
    }


    /**
     * @param pre_wav 之前录音的wav文件路径
     * @param now_wav 本次录音的wav文件路径
     * @param saveWav 合并结果暂存的wav文件路径
     */
    public void mergeWavFiles(final String pre_wav, final String now_wav, String saveWav) {
        try {
            // Uses FFmpeg's concat filter on the audio streams of both inputs, with the earlier
            // recording first, and writes the result to saveWav.
            String command = "-i " + pre_wav + " -i " + now_wav + " -filter_complex '[0:0][1:0]concat=n=2:v=0:a=1[out]' -map '[out]' " + saveWav;

            //合并音频数据
            int exitCode = FFmpeg.execute(command);

            // FFmpeg.execute blocks until done; only exit code 0 deletes the sources, so a failed
            // merge leaves both files in place.
            if (exitCode == 0) {
                deleteFile(pre_wav);
                deleteFile(now_wav);
                // The last path segment is the new recording's file name, which the merged file
                // takes over.
                String[] parts = now_wav.split("/");
                String wavName = parts[parts.length - 1];
                renameFile(saveWav, wavName);
                Log.i("TAG", "RecordingContinueActivity : 音频合并成功！！！");
            } else {
                Log.i("TAG", "RecordingContinueActivity : 音频合并失败！！！");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            boolean isDeleted = file.delete();
            if (isDeleted) {
                return true;
            } else {
                Log.i("TAG", "RecordingContinueActivity : 无法删除文件！！！");
                return false;
            }
        } else {
            Log.i("TAG", "RecordingContinueActivity : 文件不存在！！！");
            return false;
        }
    }

    public boolean renameFile(String oldFilePath, String newFileName) {
        File file = new File(oldFilePath);
        if (file.exists()) {
            // The file is moved into a fixed wav folder under the external storage root, whatever
            // folder it came from.
            String parentPath = Environment.getExternalStorageDirectory() + "/xiaoyu_record/wav/";
            String newFilePath = parentPath + newFileName;
            File newFile = new File(newFilePath);
            boolean isRenamed = file.renameTo(newFile);
            if (isRenamed) {
                return true;
            } else {
                Log.i("TAG", "RecordingContinueActivity : 无法重命名文件！！！");
                return false;
            }
        } else {
            Log.i("TAG", "RecordingContinueActivity : 文件不存在！！！");
            return false;
        }
    }

    /**
     * Its onProgressUpdate is called directly from the activity, not through publishProgress, so
     * it runs on the caller's thread.
     */
    private class UITask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onProgressUpdate(String... args) { //由回调直接调用，显示识别或翻译结果
            showResult(args);
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onCancelled() {
        }
    }

    private UITask uiTask;

    /**
     * Example: a 25-character translation types one character per millisecond, and a 6-character
     * one three milliseconds per character.
     */
    public void streamingShown(String text, String contents) {
// 创建DisplayTextTask对象
        long length = 3;
        if (text.length() >= 10) {
            length = 1;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        DisplayTextTask task = new DisplayTextTask(re_textView2, ssb, length, contents);

// 执行异步任务
        task.execute();
    }

/**
 * Types text one character at a time into a TextView, then replaces the view's text with the full
 * sentences string it was given.
 */
public class DisplayTextTask extends AsyncTask<Void, Character, Void> {

    private TextView textView;
    private CharSequence textToDisplay;
    private long delayMillis;
    private SpannableStringBuilder spannableStringBuilder;
    private String sentences;

    public DisplayTextTask(TextView textView, CharSequence text, long delayMillis, String sentences) {
        this.textView = textView;
        this.textToDisplay = text;
        this.delayMillis = delayMillis;
        this.spannableStringBuilder = new SpannableStringBuilder();
        this.sentences = sentences;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Each character is published separately and the background thread sleeps delayMillis
        // between them.
        for (int i = 0; i < textToDisplay.length(); i++) {
            char c = textToDisplay.charAt(i);
            publishProgress(c);

            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Character... values) {
        super.onProgressUpdate(values);

        spannableStringBuilder.append(values[0]);
        // Each character gets the shared highlight colour before being appended; the builder is
        // cleared so only one character is added at a time.
        spannableStringBuilder.setSpan(colorSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        textView.append(spannableStringBuilder);
        spannableStringBuilder.clear();

        scrollView2.post(new Runnable() {
            @Override
            public void run() {
                scrollView2.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        // When typing ends, the view shows the windowed translation text, so the typed characters
        // are replaced by their final form.
        textView.setText(sentences);
    }
}


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Number of final sentences collected before one segmentation request.
     */
    private int SENTENCES = 5;
    /**
     * Final sentence count including those already stored; starts from the entity's size in
     * InitDatas.
     */
    private int segmentTotal = 0;

    /**
     * 发送分段请求，并用分段结果替换对应句子的识别内容
     */
    private void sendSegmentRequestAndReplace(String content, int sentenceId) {
        // Sends {"documents": content} as JSON; the reply is handled asynchronously on an OkHttp
        // thread.
        OkHttpClient client = new OkHttpClient();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("documents", content);
        String requestBody = jsonObject.toJSONString();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, requestBody);
        Request request = new Request.Builder()
                .url("http://203.0.113.10:6033/segment")
                .post(body)
                .build();
        // A failure or a non-success code is only logged; the stored sentences stay as they were.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("SegmentAPI", "请求失败: " + e.getMessage());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e("SegmentAPI", "响应失败 code=" + response.code());
                    return;
                }
                String responseBody = response.body().string();
                try {
                    JSONObject json = JSON.parseObject(responseBody);
                    String segmentedText = json.getString("segmented_text");
                    // A reply without segmented_text is logged and changes nothing.
                    if (segmentedText == null || segmentedText.isEmpty()) {
                        Log.w("SegmentAPI", "segmented_text is null or empty");
                        return;
                    }
                    // The merge work moves to its own thread, off the OkHttp callback thread.
                    new Thread(() -> {
                        try {
                            // Tabs are removed and trailing newlines stripped, so only inner line
                            // breaks and the text itself remain to align.
                            String segmentedTextWithoutTabs = segmentedText.replace("\t", "").replaceAll("\\n+$", "");
                            int segmentedTextIndex = 0;
                            
                            // 遍历 startIndex 到 endIndex-1 的句子
                            int startIndex = sentenceId - SENTENCES;
                            // Covers the same five sentences that were sent: with sentenceId 10
                            // the loop visits sentences 5 to 9.
                            int endIndex = sentenceId;
                            
                            // One index runs across the whole segmented text, so each sentence
                            // continues where the previous one stopped matching.
                            for (int i = startIndex; i < endIndex && segmentedTextIndex < segmentedTextWithoutTabs.length(); i++) {
                                StringBuilder mergeText = new StringBuilder();
                                // Missing or empty sentences are skipped without consuming any
                                // segmented text.
                                String firstResultContent = voicesEntity.getFirstResultById(i);
                                if (firstResultContent == null || firstResultContent.isEmpty()) {
                                    continue;
                                }
                                int firstResultIndex = 0;
                                // Walks both strings together; equal characters are copied and
                                // mismatching characters of the segmented text are skipped.
                                while (firstResultIndex < firstResultContent.length() && segmentedTextIndex < segmentedTextWithoutTabs.length()) {
                                    // 如果segmentedTextIndex越界，退出循环
                                    if (segmentedTextIndex >= segmentedTextWithoutTabs.length()) {
                                        break;
                                    }
                                    
                                    // 如果firstResultIndex越界，退出循环
                                    if (firstResultIndex >= firstResultContent.length()) {
                                        break;
                                    }
                                    
                                    char charA = segmentedTextWithoutTabs.charAt(segmentedTextIndex);
                                    char charB = firstResultContent.charAt(firstResultIndex);
                                    // Example: sentence "abc" against segmented "a\nbc" copies a,
                                    // turns the newline into a line break plus seven spaces, then
                                    // copies b and c.
                                    if (charA == charB) {
                                        mergeText.append(charA);
                                        segmentedTextIndex++;
                                        firstResultIndex++;
                                    } else {
                                        // Only a newline leaves a trace when skipped, as a line
                                        // break followed by seven spaces of indent.
                                        if (charA == '\n') {
                                            mergeText.append("\n       ");
                                        }
                                        // 只有在segmentedTextIndex未越界时才递增
                                        if (segmentedTextIndex < segmentedTextWithoutTabs.length()) {
                                            segmentedTextIndex++;
                                        }
                                    }
                                }
                                // 如果是最后一个句子，处理剩余的文本
                                if (i == endIndex - 1 && segmentedTextIndex < segmentedTextWithoutTabs.length()) {
                                    // Whatever segmented text is left after the last sentence is
                                    // appended to that sentence, with newlines expanded the same
                                    // way.
                                    for (int j = segmentedTextIndex; j < segmentedTextWithoutTabs.length(); j++) {
                                        char charA = segmentedTextWithoutTabs.charAt(j);
                                        // 处理换行符，在换行后添加空格
                                        if (charA == '\n') {
                                            mergeText.append("\n       ");
                                        } else {
                                            mergeText.append(charA);
                                        }
                                    }
                                }
                                
                                if (firstResultIndex == firstResultContent.length()) voicesEntity.replaceFirstResultById(i, mergeText.toString());//本句字符未全部对上时保留原句
                            }
                            runOnUiThread(() -> {
                                Log.d("SegmentAPI", "文本分段替换完成");
                            });
                            
                        } catch (Exception e) {
                            Log.e("SegmentAPI", "文本处理异常: " + e.getMessage(), e);
                        }
                    }).start();
                } catch (Exception e) {
                    Log.e("SegmentAPI", "JSON解析错误: " + e.getMessage());
                }
            }
        });
    }


}
