/*
 * Runs the screen that transcribes one recorded WAV file and, when the language key contains "→",
 * also translates it. onCreate reads the languages, the URL map and the file path from the intent,
 * builds the views and a TranscribeAndWebSocket worker, starts the Handler progress loop and then
 * starts transcription. Recognition and translation results come back through the callback
 * interfaces and pass through UITask.onProgressUpdate into showResult, which updates both text
 * views and the shared VoicesEntity. Completion is decided by combining the worker's finish_flag
 * with isTranscribeFinished, and exiting stores the entity in slot 0 of the WAV list.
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
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mellevia.voice_transcriber.request.TranscribeRequests;
import com.mellevia.voice_transcriber.utils.DialogUtil;
import com.mellevia.voice_transcriber.utils.FileUtils;
import com.mellevia.voice_transcriber.utils.MemUtil;
import com.mellevia.voice_transcriber.utils.WebSocketUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Implements three callback interfaces, so the traffic query, the transcription worker and the
 * translation requests all report back into this one activity.
 */
public class TranscribeActivity extends AppCompatActivity
        implements TranscribeRequests.GetSurplusCallback, TranscribeAndWebSocket.TranscribeCallback,
        TranscribeRequests.TranslationCallback {
    /**
     * Passed as the third progress value so a result can be tagged by which of the two result
     * callbacks delivered it.
     */
    public static final String IS_NOT_OURS_RESULT = "FALSE";
    public static final String IS_OURS_RESULT = "TRUE";
    public String wav_path,wav_duration;
    public ForegroundColorSpan colorSpan;
    public Context mContext;
    /**
     * end_time holds the audio end time parsed from the latest finished sentence; continue_time is
     * added to it whenever a time is stored or sent for translation.
     */
    public int num, total, round, continue_time = 0, end_time;
    public long last_time;
    public TranscribeAndWebSocket transcribeAndWebSocket;
    public UITask uiTask;
    public TextView tr_textView1, tr_textView2, lan,progressTag;
    public View line;
    public ImageView back;
    public ScrollView scrollView1, scrollView2;
    public ProgressBar progressTranscribe;


    /**
     * spannableBuilder holds the newest, highlighted source text and spannableBuilder2 the newest
     * translation; contents and contents2 hold the earlier text that is drawn uncoloured in front
     * of them.
     */
    public SpannableStringBuilder spannableBuilder, spannableBuilder2;
    public String lang_key, lang_value, contents, contents2 ;
    public String appMode;
    public boolean is_ws_lang;
    private boolean single_asr; // 是否是单识别模式
    public static String asr_url;
    private String voice_name;
    private String transcribe_contents;
    public boolean is_finish;
    private ArrayList<VoicesEntity> voices_list;
    public VoicesEntity voicesEntity;
    /**
     * Message codes for the Handler: PROGRESS_UPDATE advances the bar one tick, and
     * PROGRESS_COMPLETE shows the final state.
     */
    private static final int PROGRESS_UPDATE = 1;
    private static final int PROGRESS_COMPLETE = 2;
    /**
     * Number of finished sentences gathered before a batch is sent to the segment service. With 5,
     * requests go out after sentences 5, 10, 15 and so on.
     */
    private int SENTENCES = 5; // 每次发送分段的句数
    private static String segment_url;
    private int segmentTotal = 0;

    Map<String, String> tgtLangMap, srcLangMap, urlsMap;
    public String[] segments;
    public String urls;
    /**
     * allProgress is the audio file size in bytes, and it is also the maximum of the progress bar.
     * currentProgress is the animated position, which may run ahead of the worker's real byte
     * count.
     */
    public int allProgress = 0;
    public int currentProgress = 0;
    /**
     * Volatile so that a write from the thread that delivers results is seen by the Handler loop
     * on the main thread.
     */
    private volatile boolean isTranscribeFinished = false;
    private long transcribeStartTime = 0;


    /**
     * Self-rescheduling progress loop. Each PROGRESS_UPDATE moves the bar and posts the next tick
     * until completion or timeout, and it ends by posting PROGRESS_COMPLETE.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == PROGRESS_UPDATE) {
                int realProgress = 0;
                if (transcribeAndWebSocket != null) {
                    realProgress = transcribeAndWebSocket.getCurrentProgress();
                }
                // While behind the worker's real position, the bar catches up by at most 10240
                // bytes per tick; once level with it, the bar creeps by 5120 toward the end.
                // Example: current 0 and real 30000 give 10240, then 20480, then 30000.
                if (currentProgress < realProgress) {
                    currentProgress = Math.min(currentProgress + 1024 * 10, realProgress);
                } else if (currentProgress < allProgress) {
                    currentProgress = Math.min(currentProgress + 1024 * 5, allProgress);
                }
                progressTranscribe.setProgress(currentProgress);
                updateTextViewPosition(currentProgress, allProgress);

                // Completion is accepted from either the worker's finish_flag or
                // isTranscribeFinished, but the bar must also have reached allProgress.
                boolean isComplete = transcribeAndWebSocket != null && (transcribeAndWebSocket.finish_flag || isTranscribeFinished);
                if (isComplete && currentProgress >= allProgress) {
                    Log.i("TAG", "检测到完成状态，触发完成提示");
                    handler.sendEmptyMessageDelayed(PROGRESS_COMPLETE, 300);
                } else if (currentProgress >= allProgress && isComplete) {
                    handler.sendEmptyMessageDelayed(PROGRESS_COMPLETE, 100);
                } else if (currentProgress < allProgress) {
                    handler.sendEmptyMessageDelayed(PROGRESS_UPDATE, 90);
                } else {
                    // The bar is full but no completion has been signalled. Completion is forced
                    // once the elapsed time passes the audio length plus 15 s. Example: 320000
                    // bytes gives 10 s, so the timeout comes after 25000 ms; the integer division
                    // drops any partial second.
                    long timeDiff = System.currentTimeMillis() - transcribeStartTime;
                    long allProgressdelay = (allProgress / 32000) * 1000; // 2个字节一采样,一秒32000字节
                    if (timeDiff > allProgressdelay + 15000) {
                        Log.w("TAG", "检测到超时，强制标记完成");
                        markTranscribeFinished();
                        handler.sendEmptyMessageDelayed(PROGRESS_COMPLETE, 100);
                    } else {
                        // Still inside the timeout window, so it keeps polling at the slower 150
                        // ms rate.
                        handler.sendEmptyMessageDelayed(PROGRESS_UPDATE, 150);
                    }
                }
            } else if (msg.what == PROGRESS_COMPLETE) {
                onTranscribeComplete();
            }

            return true;
        }
    });
    /**
     * PROGRESS_COMPLETE can be posted several times, from markTranscribeFinished and from the
     * loop, so this flag lets onTranscribeComplete act only once.
     */
    private boolean hasShownCompleteToast = false;  // 防止完成提示重复显示

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.transcribe);
        Objects.requireNonNull(getSupportActionBar()).hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮
        // The app mode is read here, but nothing else in this class uses it.
        appMode = MemUtil.getAPPMode(TranscribeActivity.this);
        Intent intent = getIntent();

        // 1、获取选择的转写语言，及 语言-URL 映射
        lang_key = intent.getStringExtra("lang_key");
        lang_value = intent.getStringExtra("lang_value");
        // lang_value and urls are JSON objects sent by the caller and parsed into string maps.
        // srcLangMap must contain yuntrans_asr_engine, asr_code and, for translation, nmt_code.
        srcLangMap = JSONObject.parseObject(lang_value, Map.class);
        urls = intent.getStringExtra("urls");
        urlsMap = JSONObject.parseObject(urls, Map.class);
        wav_path = intent.getStringExtra("wav_path");
        wav_duration = intent.getStringExtra("wav_duration");

        // Only keys with an arrow carry a target language. tgtLangMap stays null otherwise, and it
        // is only read when single_asr is false.
        if (lang_key.contains("→")) {
            tgtLangMap = JSONObject.parseObject(intent.getStringExtra("tgt_lang_value"), Map.class);
        }

        // Engine "v2" selects the ASR_V2 URL and sets is_ws_lang, which is passed to the worker.
        // Any other value uses the plain ASR URL.
        if (srcLangMap.get("yuntrans_asr_engine").equals("v2")) {
            asr_url = urlsMap.get("ASR_V2");
            is_ws_lang = true;
        } else {
            asr_url = urlsMap.get("ASR");
            is_ws_lang = false;
        }

        // segment地址
        segment_url = urlsMap.get("Segment");
        mContext = this;
        // 初始化界面及属性
        InitUI();
        // 初始化数据
        InitDatas();
        // Reserves slot 0 of the saved list for this recording. storageWavInfo later overwrites
        // that same slot with the filled entity.
        voices_list.add(0, voicesEntity);
        // 启动计算进度
        transcribeStartTime = System.currentTimeMillis(); // 记录转写开始时间 , 超时判断用
        handler.sendEmptyMessage(PROGRESS_UPDATE); // 启动进度刷新
        // 启动语音转写线程
        transcribeAndWebSocket.startTranscribe();
        String[] names = wav_path.split("/");
        // Keeps the last path segment and cuts its last four characters, so "/x/rec.wav" gives
        // "rec". This assumes a four-character extension such as ".wav".
        this.voice_name = names[names.length - 1].substring(0, names[names.length - 1].length() - 4);  // 去掉扩展名的音频文件名
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });

        tr_textView1.setMovementMethod(ScrollingMovementMethod.getInstance());
        tr_textView2.setMovementMethod(ScrollingMovementMethod.getInstance());
        // 2、检查网络连接
        if (!WebSocketUtil.isNetworkAvailable(mContext)) {
            return;
        }
        WebSocketUtil.isNetRealConnect((Activity) mContext);

    }


    // 初始化界面
    private void InitUI() {
        this.lan = this.findViewById(R.id.tr_lanText);
        this.line = this.findViewById(R.id.tr_line);
        this.progressTranscribe = this.findViewById(R.id.progress_transcribe);
        this.progressTag = this.findViewById(R.id.progress_tag);
        this.back = this.findViewById(R.id.tr_back_btn);
        this.scrollView1 = this.findViewById(R.id.tr_scrollView1);
        this.scrollView2 = this.findViewById(R.id.tr_scrollView2);
        this.tr_textView1 = this.findViewById(R.id.tr_textView1);
        this.tr_textView2 = this.findViewById(R.id.tr_textView2);

        // Forces a measure and layout of the first text view before it is shown. Its width and
        // height here come from tr_textView2's measured size.
        this.tr_textView1.measure(this.tr_textView1.getWidth() + View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
        this.tr_textView1.layout(0, 0, this.tr_textView2.getMeasuredWidth(), this.tr_textView2.getMeasuredHeight());
        this.tr_textView1.setLineSpacing(8.0F, 1.0F);
        this.tr_textView2.setLineSpacing(8.0F, 1.0F);
        // Single-recognition mode lets the first scroll view fill the screen and hides the
        // translation pane and the divider line.
        if (!lang_key.contains("→"))        //如果是单识别
        {
            single_asr = true;
            scrollView1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F));
            scrollView2.setVisibility(View.INVISIBLE);
            line.setVisibility(View.INVISIBLE);
        }
        Log.i("TAG", "InitUI: single_asr : " + single_asr);
        this.uiTask = new UITask();
    }

    // 初始化数据
    private void InitDatas() {
        // 1、请求流量
        TranscribeRequests.getSurplus(this.mContext, this);
        this.voicesEntity = new VoicesEntity();
        this.voices_list = FileUtils.getWavList(this);
        this.contents = ""; //用于显示在textview
        this.lan.setText(lang_key);          //显示语言
        this.spannableBuilder = new SpannableStringBuilder();
        this.spannableBuilder2 = new SpannableStringBuilder();
        this.colorSpan = new ForegroundColorSpan(Color.parseColor("#FF2196F3"));

        // Creating the worker reads the file size that sets allProgress. The worker only begins
        // sending once onCreate calls startTranscribe.
        transcribeAndWebSocket = new TranscribeAndWebSocket(this, this, wav_path, asr_url, is_ws_lang, srcLangMap.get("asr_code"), this.mContext);
        allProgress = transcribeAndWebSocket.audioFileSize;
        progressTranscribe.setMax(allProgress);
        // The task does nothing in the background. It exists so that its onProgressUpdate can
        // forward results to showResult.
        uiTask.execute();
    }




    /**
     * progresses[0] is the text. progresses[1] is either "TRANS" for a translation or the end
     * length from a recognition callback. Recognition text with "⌒" is a finished sentence;
     * without it, the text is a partial result.
     */
    public void showResult(String... progresses) {
        if (progresses[1].equals("TRANS")) {
            Log.i("TAG", "showResult_progresses: " + Arrays.toString(progresses));
            try {
                // Clears the previous translation so that only the newest one is highlighted. The
                // older ones are drawn from contents2 without colour.
                spannableBuilder2.clear();
                spannableBuilder2.clearSpans();
                voicesEntity.setSecond_result(progresses[0]);
                spannableBuilder2.append(progresses[0]);
                spannableBuilder2.setSpan(colorSpan, 0, progresses[0].length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                tr_textView2.setText(contents2);
                tr_textView2.append(spannableBuilder2);
                // Refreshed only after drawing, so the view shows the earlier translations plain
                // with the newest one coloured after them.
                this.contents2 = voicesEntity.getSecond_result(0, -1);
                scrollView2.post(new Runnable() {
                    public void run() {
                        scrollView2.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            spannableBuilder.clear();
            spannableBuilder.clearSpans();
            if (progresses[0].contains("⌒")) {
                // Example: "5200⌒hello" gives an end time of 5200 and the sentence "hello". If the
                // end time is not an integer, parseInt throws.
                segments = progresses[0].split("⌒");  // segments[0] 为音频结束时间，segments[1] 为识别文本

                // 更新进度为真实数据
                if (segments.length > 1) {
                    last_time = System.currentTimeMillis();
                    end_time = Integer.parseInt(segments[0]);  //音频结束时间
                    updateProgressByRealData();

                    // transcribe_contents starts as null, so the first += adds the text "null" in
                    // front; the replace removes that text.
                    transcribe_contents += segments[1];
                    transcribe_contents = transcribe_contents.replace("null", "");
                    Log.i("TAG", "transcribe_contents: " + transcribe_contents);
                    is_finish = transcribeAndWebSocket.finish_flag;
                    Log.i("TAG", "showResult: 检查finish_flag = " + is_finish);
                    if (!single_asr)            //双语，文本合成一定长度，进行网络翻译
                    {
                        // Translation is sent in batches of at least 1950 characters. The buffer
                        // is emptied after each batch so that no text is sent twice.
                        if (1950 <= transcribe_contents.length()) {
                            Log.i("TAG", "showResult: -----调用翻译(显示)-----" + end_time + ":" + continue_time);
                            TranscribeRequests.getTranslationResult(this.mContext, srcLangMap.get("nmt_code"), tgtLangMap.get("nmt_code"), transcribe_contents, voice_name, end_time + continue_time, this);
                            transcribe_contents = "";
                        }
                        // At the end, whatever remains in the buffer is translated, even when it
                        // is empty, and the transcription is then marked finished.
                        if (is_finish) {
                            Log.i("TAG", "showResult: -----调用翻译(显示)-----" + end_time + ":" + continue_time);
                            TranscribeRequests.getTranslationResult(this.mContext, srcLangMap.get("nmt_code"), tgtLangMap.get("nmt_code"), transcribe_contents, voice_name, end_time + continue_time, this);
                            // 标记转写完成
                            markTranscribeFinished();
                        }
                    } else {
                        // 单识别模式下也标记完成
                        if (is_finish) {
                            Log.i("TAG", "showResult: 单识别模式，检测到完成");
                            markTranscribeFinished();
                        }
                    }
                    // Records the end time of this sentence, with continue_time added, in the
                    // entity's time table.
                    voicesEntity.setTimetable(end_time + continue_time);
                    spannableBuilder.append(segments[1]);
                    spannableBuilder.setSpan(colorSpan, 0, segments[1].length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                } else {
                    Log.e("TAG", "showResult: ");

                }
                // The local copy shadows the field, so the Runnable uses the segments from this
                // call even if a later result replaces the field before it runs.
                final String[] segments = this.segments; // 结果在子线程中连续到达，界面线程使用本次的结果
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
//                            使用setText而不是直接append，确保内容正确替换
                            tr_textView1.setText(contents);
                            tr_textView1.append(spannableBuilder);
                        } catch (Exception e) {
                            Log.e("re_textView1", "错误");
                        }

                        if (segments.length > 1) {
                            String content = segments[1];
                            voicesEntity.setFirst_result(content);
                            // 在成功添加第一个结果后，检查并执行分块处理
                            if (lang_key.startsWith("中文")) { // 假定 'key' 是源语言
                                segmentTotal++;
                                if (segmentTotal % SENTENCES == 0) {
                                    int nowCount = segmentTotal;
                                    int lastCount = segmentTotal - SENTENCES;
                                    // Example: at segmentTotal 10, this takes sentences 5 to 9,
                                    // and the request later rewrites those same five indexes.
                                    String processList = voicesEntity.getFirst_result(lastCount, nowCount); //包含 lastCount ，不包含 nowCount
                                    Log.e("SegmentProcess", processList);

                                    // 发送请求并替换返回的替换分段后的文本
                                    sendSegmentRequestAndReplace(processList, segmentTotal);
                                }
                            }

                            contents = voicesEntity.getFirst_result(0, -1);  //查询 voicesEntity 结果，索引从 0开始，并将列表中的所有数据拼接起来
                        }
                    }
                });
            } else {
                updateProgressByRealData();

                // Shows the stored sentences followed by the partial text, and colours only the
                // partial part. Example: contents "ab" and partial "c" give "abc" with only "c"
                // coloured.
                spannableBuilder.append(String.format("%s%s", contents, progresses[0]));
                spannableBuilder.setSpan(colorSpan, contents.length(), spannableBuilder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            tr_textView1.setText(spannableBuilder);
                        } catch (Exception e) {
                            Log.e("文字渲染失败!", e.getMessage().toString());
                        }

                    }
                });
            }

            // Scrolls after the text update that was posted above, so the newest line stays
            // visible.
            runOnUiThread(new Runnable() {
                public void run() {
                    scrollView1.post(new Runnable() {
                        public void run() {
                            scrollView1.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
            });
        }
    }

    /**
     * 标记转写完成
     */
    private void markTranscribeFinished() {
        // Sets the flag only once and posts a single delayed PROGRESS_COMPLETE. Later calls do
        // nothing.
        if (!isTranscribeFinished) {
            isTranscribeFinished = true;
            Log.i("TAG", "转写已完成,准备显示完成提示");
            // 延时显示完成提示，不再等待进度条动画
            handler.sendEmptyMessageDelayed(PROGRESS_COMPLETE, 500);
        }
    }

    /**
     * 根据真实进度数据更新progress
     */
    private void updateProgressByRealData() {
        if (transcribeAndWebSocket != null) {
            int realProgress = transcribeAndWebSocket.getCurrentProgress();
            // Moves the bar straight to the worker's real byte count when that count is ahead.
            // Pending ticks are removed first so that only one update chain keeps running.
            if (realProgress > currentProgress) {
                currentProgress = realProgress;
                handler.removeMessages(PROGRESS_UPDATE);
                handler.sendEmptyMessage(PROGRESS_UPDATE);
            }
        }
    }

    /**
     * 转写完成回调
     */
    private void onTranscribeComplete() {
        // 防止重复显示完成提示
        if (hasShownCompleteToast) {
            Log.i("TAG", "已经显示过完成提示，跳过");
            return;
        }

        hasShownCompleteToast = true;
        Log.i("TAG", "转写完成,显示提示");

        // One byte past the maximum, so the Handler's checks stay satisfied and the label rounds
        // to 100%.
        currentProgress = allProgress + 1;
        progressTranscribe.setProgress(currentProgress);
        updateTextViewPosition(currentProgress, allProgress);
    }


    public void exit() {
        // 统一判断标准,使用两个标志的或运算
        boolean isTranscribeComplete = isTranscribeFinished || transcribeAndWebSocket.finish_flag;
        Log.i("TAG", "转写是否结束: isTranscribeFinished : " + isTranscribeFinished);
        Log.i("TAG", "转写是否结束: transcribeAndWebSocket.finish_flag: " + transcribeAndWebSocket.finish_flag);
        if (!isTranscribeComplete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TranscribeActivity.this.mContext);
            final AlertDialog dialog = builder.setTitle(R.string.transcribe_in_progress_is_exit)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Saving comes before destroyThread, because storageWavInfo reads the
                            // date from the worker.
                            TranscribeActivity.this.storageWavInfo();
                            TranscribeActivity.this.transcribeAndWebSocket.destroyThread();
                            TranscribeActivity.this.finish();
                            TranscribeActivity.this.overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_top);
                            Toast.makeText(TranscribeActivity.this.mContext, R.string.record_saved_if_no_refresh_show, Toast.LENGTH_SHORT).show();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    }).create();
            // Button colours can only be set after the dialog is shown, because getButton has no
            // buttons before that.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialogInterface) {
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    positiveButton.setTextColor(Color.BLACK);
                    negativeButton.setTextColor(Color.BLACK);
                }
            });
            dialog.show();
        } else {
            this.storageWavInfo();
            transcribeAndWebSocket.destroyThread();
            finish();
            overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_top);
            Toast.makeText(mContext, R.string.record_saved_if_no_refresh_show, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onBackPressed() {
        exit();
    }

    public void storageWavInfo() {
        // Builds the ID from the worker's date string by removing colons and replacing a double
        // space with a fixed marker.
        voicesEntity.setID(transcribeAndWebSocket.getDate().replaceAll(":", "").replace("  ", "_xiaoyu_")); //文件名
        voicesEntity.setType("文件");       //文件类型
        voicesEntity.setPath(wav_path);        //文件路径
        voicesEntity.setDuration(wav_duration);

        voicesEntity.setDate(transcribeAndWebSocket.getDate());         //创建时间
        // Marked as merged, so the entry cannot be selected in the list.
        voicesEntity.setIsMerged(true);     //框框不可选中

        // Replaces the slot that onCreate reserved at index 0, then writes the whole list back to
        // storage.
        voices_list.set(0, voicesEntity);
        FileUtils.saveWavList(voices_list, this);
        finish();
        overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_top);
    }

    @Override
    public void surplusInsufficient() {
        String message = getString(R.string.rec_info2);
        DialogUtil.trafficTipDialog(this.mContext,
                message, getString(R.string.dialog_btn_sure), false, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        TranscribeActivity.this.finish();
                    }
                });
    }

    @Override
    public void surplusSufficient(float traffic) {
        // Converts the traffic value into the number shown in the dialog by dividing it by 200.
        // Example: 1000 gives 5.0.
        float dura = traffic / 200;
        String message = getString(R.string.rec_info2) + dura + getString(R.string.rec_info3);
        DialogUtil.trafficTipDialog(this.mContext,
                message, getString(R.string.dialog_btn_sure), true, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).show();


    }

    @Override
    public void querySurplusError() {
        Toast.makeText(mContext, getString(R.string.toast_get_traffic_error), Toast.LENGTH_SHORT).show();
        // Without a traffic answer the screen closes. The worker is then stopped in onDestroy.
        this.finish();
    }

    @Override
    public void convertOursResult(String msg, int end_len) {
        Log.i("TAG", "convertOursResult: " + msg);
        // onProgressUpdate is called here as an ordinary method, not through publishProgress, so
        // showResult runs on the thread that delivers the callback.
        uiTask.onProgressUpdate(msg, String.valueOf(end_len), IS_OURS_RESULT);  //调用UI type：TRUE
    }

    @Override
    public void convertResult(String msg, int end_len) {
        Log.i("TAG", "convertOursResult: " + msg);
        uiTask.onProgressUpdate(msg, String.valueOf(end_len), IS_NOT_OURS_RESULT);
    }

    @Override
    public void errorResultForOurs(String msg) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(msg);
            }
        });
    }

    public void translationResult(String msg) {
        // Translations are dropped in single-recognition mode.
        if (!single_asr)
            uiTask.onProgressUpdate(msg, "TRANS");
    }


    @Override
    public void translatSuccess(String data) {
        translationResult(data);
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


    private void showToast(String s) {
        Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
    }


    private class UITask extends AsyncTask<String, String, String> {
        public UITask() {
        }

        protected void onPreExecute() {
        }

        protected String doInBackground(String... strings) {
            return null;
        }

        protected void onProgressUpdate(String... progresses) {
            showResult(progresses);
        }

        protected void onPostExecute(String s) {
        }

        protected void onCancelled() {
        }

    }

    // 根据进度更新TextView位置 - 恢复进度条显示
    private void updateTextViewPosition(int progress, int maxProgress) {
        // Places the percentage label along the bar. Example: on a 1080-pixel screen the range is
        // 900, so progress 0.5 gives "50%" at a left margin of 450.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int screenWidth =  wm.getDefaultDisplay().getWidth();

// 计算TextView可移动的最大范围，留出一些边距
        int maxTextViewOffset = screenWidth - 180;
// 计算进度百分比，保留两位小数
        BigDecimal decimal = new BigDecimal((float) progress / maxProgress );
        // The ratio is rounded to two decimals before use, so the label moves in 1% steps.
        decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
        double progressPercentage =  decimal.doubleValue();
// 根据进度百分比计算TextView实际偏移量
        int textViewOffset = (int) (maxTextViewOffset * progressPercentage);

// 设置进度百分比文字
        String progressText = (int)(progressPercentage * 100) + "%";
        progressTag.setText(progressText);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                progressTag.getLayoutParams();
// 设置新的左边距
        params.leftMargin = textViewOffset;

// 应用新的布局参数
        progressTag.setLayoutParams(params);

    }

    @Override
    protected void onDestroy() {
        // Removes all pending Handler messages, so no progress tick or completion message touches
        // views after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        hasShownCompleteToast = false;
        // 确保线程被销毁

        if (transcribeAndWebSocket != null) {
            transcribeAndWebSocket.destroyThread();
        }
        Log.i("TAG", "TranscribeActivity : onDestroy: ----------------------------------------------");
        super.onDestroy();
    }

    private void sendSegmentRequestAndReplace(String textToProcess, final int endProcess) {
        // Sends one batch of sentences as {"documents": text} and reads segmented_text from the
        // reply. Any failure is only logged, and the stored sentences stay as they were.
        OkHttpClient client = new OkHttpClient();

        JSONObject postBodyJson = new JSONObject();
        postBodyJson.put("documents", textToProcess);
        String jsonBody = postBodyJson.toJSONString();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody);

        Request request = new Request.Builder()
                .url("http://203.0.113.10:6033/segment")
                .post(body)
                .build();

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

                // The body is read once here, outside the try, so a read failure leaves onResponse
                // as an IOException.
                String responseBody = response.body().string();
                try {

                    JSONObject jsonResponse = JSON.parseObject(responseBody);
                    String segmentedText = jsonResponse.getString("segmented_text");

                    if (segmentedText == null || segmentedText.isEmpty()) {
                        Log.w("SegmentAPI", "segmented_text is null or empty");
                        return; // 结构化处理，避免 null 错误
                    }

                    // The alignment runs on a separate thread and writes straight into
                    // voicesEntity. It covers the indexes from endProcess - SENTENCES up to
                    // endProcess - 1.
                    new Thread(() -> {
                        try {
                            // 去除制表符和尾部空行，避免多余换行
                            String cleanedText = segmentedText.replace("\t", "").replaceAll("\\n+$", "");
                            int segmentIndex = 0;
                            int currentIndex = endProcess - SENTENCES;

                            // Stops when the batch indexes are used up or the segmented text runs
                            // out. Sentences not reached keep their old text.
                            while (currentIndex < endProcess && segmentIndex < cleanedText.length()) {
                                StringBuilder currentSentence = new StringBuilder();
                                String originalText = voicesEntity.getFirstResultById(currentIndex);

                                // Empty or missing sentences are skipped without using up any
                                // segmented text.
                                if (originalText == null || originalText.isEmpty()) {
                                    currentIndex++;
                                    continue;
                                }

                                int originalPointer = 0;

                                // 按字符匹配，分段文本中多出的换行处插入换行和缩进
                                while (originalPointer < originalText.length() && segmentIndex < cleanedText.length()) {
                                    char segChar = cleanedText.charAt(segmentIndex);

                                    // Walks both texts together. A match is copied, a newline in
                                    // the segmented text becomes a newline plus indent, and any
                                    // other mismatched character is skipped. Example: sentence
                                    // "cd" with remaining "\ncd" gives "\n       cd".
                                    if (segChar == originalText.charAt(originalPointer)) {
                                        currentSentence.append(segChar);
                                        segmentIndex++;
                                        originalPointer++;
                                    } else {
                                        if (segChar == '\n') {
                                            currentSentence.append("\n       ");
                                        }
                                        segmentIndex++;
                                    }
                                }

                                // 最后一句时追加剩余的分段文本
                                if (currentIndex == endProcess - 1 && segmentIndex < cleanedText.length()) {
                                    while (segmentIndex < cleanedText.length()) {
                                        char segChar = cleanedText.charAt(segmentIndex);
                                        if (segChar == '\n') {  // 只在分段处加换行和缩进
                                            currentSentence.append("\n       ");
                                        } else {
                                            currentSentence.append(segChar);
                                        }
                                        segmentIndex++;
                                    }
                                }

                                // Overwrites the stored sentence with the aligned version. Later
                                // reads of the first results see the added line breaks.
                                voicesEntity.replaceFirstResultById(currentIndex, currentSentence.toString());
                                currentIndex++;
                            }

                            runOnUiThread(() -> {
                                Log.d("SegmentAPI", "文本分段替换完成");
                            });
                        } catch (Exception threadEx) {
                            Log.e("SegmentAPI", "文本处理异常: " + threadEx.getMessage(), threadEx);
                        }
                    }).start();
                } catch (Exception jsonEx) {
                    Log.e("SegmentAPI", "JSON解析错误: " + jsonEx.getMessage());
                }
            }
        });
    }




}
