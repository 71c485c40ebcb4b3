/*
 * Runs the live recording screen. It starts and pauses audio capture through RecordAndWebSocket,
 * receives streaming speech recognition text through the ResultCallback methods, and shows partial
 * and final sentences in the upper panel. It also sends finished sentences for translation, which
 * is typed into the lower panel. Both ASR callbacks route through uiTask.onProgressUpdate into
 * showResult, which updates the shared voicesEntity. That entity sits at index 0 of voices_list
 * once recording starts and is saved through FileUtils after each change. When langKey starts with
 * 中文, sentences are batched in a buffer and translated one request at a time, and every five
 * sentences a segmentation service rewrites them. onCreate must run InitUI before InitDatas, and
 * continue_time carries timestamps across pause and resume.
 */
package com.mellevia.voice_transcriber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mellevia.voice_transcriber.request.RecordingRequests;
import com.mellevia.voice_transcriber.utils.DialogUtil;
import com.mellevia.voice_transcriber.utils.FileUtils;
import com.mellevia.voice_transcriber.utils.MemUtil;
import com.mellevia.voice_transcriber.utils.WebSocketUtil;
import com.mellevia.voice_transcriber.websocket.WebSocketHandler;
import com.visualizer.amplitude.AudioRecordView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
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

public class RecordingActivity extends AppCompatActivity implements RecordAndWebSocket.ResultCallback,
        RecordingRequests.GetSurplusCallback, RecordingRequests.TranslationCallback {
    //记录是否进入后台界面了
    private long startBackerTime;
    /**
     * Set in onRestart. Together with startBackerTime from onStop, it gives backerTimeLength, the
     * milliseconds spent in the background. Both ends are reset to 0 right after use.
     */
    private long endBackerTime;
    private long backerTimeLength;
    private TextView lan;
    Map<String, String> srcLangMap;
    Map<String, String> tgtLangMap;
    Map<String, String> urlsMap;
    /**
     * Passed as the third value by convertOursResult and convertResult. showResult reads only
     * values[0] and values[1], so it never sees this tag.
     */
    public static final String IS_OURS_RESULT = "TRUE";
    public static final String IS_NOT_OURS_RESULT = "FALSE";

    private Intent intent;
    private ForegroundColorSpan colorSpan;
    private View line;
    private ImageView back;
    private ImageButton play;
    private Button save;
    private ScrollView scrollView1;
    private ScrollView scrollView2;
    private TextView re_textView1;
    private TextView re_textView2;
    private String path;
    private Context mContext;

    private AudioRecordView audioRecordView;
    // 用于录音功能的 RecordAndWebSocket 类
    private RecordAndWebSocket recordAndWebSocket;

    /**
     * Final sentences shown in re_textView1 ahead of the coloured partial text. InitDatas sets it
     * to "" because the partial-result path formats it directly. contents2 holds the same window
     * for the translation panel.
     */
    private String contents;
    private String contents2;
    private UITask uiTask;
    /**
     * True while recording. startListening and stopListening each return early when the flag
     * already has the state they set, so repeated taps do nothing.
     */
    private boolean isPlay;
    /**
     * Set in InitUI when langKey has no "→". It then blocks every translation call and hides the
     * second panel.
     */
    private boolean single_asr;
    /**
     * True when the source language's yuntrans_asr_engine is "v2". In that case onCreate also
     * picks the ASR_V2 URL, and both values go to the RecordAndWebSocket constructor.
     */
    private boolean is_ws_lang;
    private String voice_name;
    private String langKey;
    private ArrayList<VoicesEntity> voices_list;
    private boolean isNew;//是否已经添加进入列表中
    private boolean back_status;//返回状态，判断是关闭还是放入后台运行
    private Chronometer chronometer;
    /**
     * Seconds shown on the timer. Each chronometer tick adds one, and onRestart adds background
     * seconds while recording. FormatTime renders it as hh:mm:ss.
     */
    private int time;
    /**
     * total counts final ASR sentences. round is the first sentence index of the visible window,
     * and num is how many final sentences have arrived since that window was last reset.
     * showResult uses the three to keep only recent sentences on screen.
     */
    private int total;//计数器
    private int num;//计数器
    private int round;//计数器
    /**
     * end_time is the time value the ASR attaches to the latest final sentence of the current run.
     * continue_time accumulates earlier runs so timestamps keep growing after a pause.
     */
    private int end_time;
    private int continue_time = 0;
    private List<String> filesName = new ArrayList<>();
    private SpannableStringBuilder spannableBuilder, spannableBuilder2;
    private VoicesEntity voicesEntity;
    // 服务是否已经绑定的状态标志
    private boolean isOnBindService;
    // 服务的意图
    private Intent serviceIntent;
    /**
     * Wall-clock milliseconds of the latest final sentence, or of the last start if no sentence
     * has arrived yet. stopListening uses it to add the silent tail to continue_time.
     */
    private long last_time;
    /**
     * Also the batch size for segmentation. With 5, sentences 0–4 are sent when the fifth arrives,
     * 5–9 at the tenth, and so on.
     */
    private int SENTENCES = 5;//断句累积数量
    /**
     * Counts final sentences only when langKey starts with 中文. It is the upper bound passed to the
     * segmentation request.
     */
    private int segmentTotal = 0;
    private Button keywordBtn;
    /**
     * One pending translation: the buffered text and the timestamp of the buffer's first fragment,
     * which is sent with the translation request.
     */
    private static class TranslationItem {
        String content;
        int timestamp;

        TranslationItem(String content, int timestamp) {
            this.content = content;
            this.timestamp = timestamp;
        }
    }
    /**
     * FIFO of chunks waiting for translation, guarded by bufferLock. An item that fails through
     * translateError() is pushed back to the head, so order is kept on retry.
     */
    private final Deque<TranslationItem> translationQueue = new LinkedList<>();
    /**
     * Accumulates final Chinese sentences until a split point or silence releases them.
     * currentBufferTimestamp is set from the first fragment appended to an empty buffer.
     */
    private final StringBuilder currentBuffer = new StringBuilder();
    private int currentBufferTimestamp = 0;
    /**
     * True while a translation request is out. processTranslationQueue refuses to start another
     * until a callback clears it, so requests never overlap.
     */
    private boolean isTranslating = false;
    private Runnable asrSilenceRunnable;
    // 定义常量（可调整阈值）
    private static final int TRIGGER_LENGTH = 10; // 轻量缓冲阈值（字符数）
    /**
     * The split set includes both the full-width and ASCII question marks. Any other punctuation
     * never ends a chunk.
     */
    private static final String SPLIT_PUNCS = "，。？?"; // 分割标点集合
    private static final int ASR_SILENCE_MS = 3000; // ASR静默超时(ms)
    /**
     * Bound to the main looper. Besides the silence timeout, it chains the next queue item after
     * each translation and schedules 1-second retries. onDestroy clears it.
     */
    private final Handler asrSilenceHandler = new Handler(Looper.getMainLooper());
    private final Object bufferLock = new Object();
    /**
     * Volatile because the silence runnable compares against it when it fires. It is written on
     * each ASR update.
     */
    private volatile long lastAsrDataTime = 0;
    /**
     * SharedPreferences file and key for hot words, stored as one comma-joined string.
     */
    private static final String PREFS_NAME = "KeywordPrefs";
    private static final String KEYWORDS_KEY = "keywords_list";
    private static String appMode;
    private String[] segments;
    /**
     * Static and chosen in onCreate from the urls extra. segment_url is read from the same map
     * under "Segment".
     */
    private static String asr_url;
    private static String segment_url;

    /**
     * values[1] picks the path. "TRANS" means a translation result in values[0]. Anything else is
     * ASR text in values[0] with the seconds count in values[1]. ASR text holding "⌒" is a final
     * sentence, "endTime⌒text". Without it, the text is the current partial hypothesis.
     */
    public void showResult(String... values) {
        if (values[1].equals("TRANS")) {
            try {
                voicesEntity.setSecond_result(values[0]);
                // Persists voices_list right after adding the translation, so a crash keeps what
                // has already been shown.
                updateResult();
                // Mirrors the window choice the ASR path makes for contents. The translation panel
                // then starts at the same sentence index as the source panel.
                if (num >= 20) {
                    contents2 = voicesEntity.getSecond_result(total - 10, -1);
                } else {
                    contents2 = voicesEntity.getSecond_result(round, -1);
                }
                // Types the new translation character by character, then replaces the panel with
                // contents2 once finished.
                streamingShown(values[0], contents2);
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
            //ASR识别
            updateAsrDataTimestamp();
            // The builder is rebuilt on every update, so it only ever holds the latest partial or
            // final text, never older ones.
            spannableBuilder.clear();
            spannableBuilder.clearSpans();
            if (values[0].contains("⌒")) {
                // This local array shadows the segments field. The Runnable below captures this
                // local, not the field.
                String[] segments = values[0].split("⌒");
                if (segments.length > 1) {
                    //统计持续时间
                    last_time = System.currentTimeMillis();
                    // segments[0] must be an integer; a non-numeric value throws
                    // NumberFormatException here.
                    end_time = Integer.parseInt(segments[0]);
                    if (!single_asr) {
                        if (langKey.startsWith("中文")) {
                            // Chinese sentences go through the batching buffer, and only while
                            // recording. A sentence arriving after stopListening is not buffered.
                            if (isPlay) {
                                handleTranslationBuffering(segments[1], end_time + continue_time);
                            }
                        } else {
                            // Other source languages send each final sentence straight away. Its
                            // result returns through translatSuccess on this activity.
                            RecordingRequests.getTranslationResult(mContext, srcLangMap.get("nmt_code"),
                                    tgtLangMap.get("nmt_code"), segments[1], voice_name, end_time + continue_time, this);
                        }
                    }
                    //更新音频关键数据
                    voicesEntity.setTimetable(end_time + continue_time);
                    // values[1] is the seconds count from the ASR callback. It refreshes duration
                    // and file data for the list entry.
                    update_voicesEntity(Integer.parseInt(values[1]));
                    spannableBuilder.append(segments[1]);
                    // Colours the whole sentence. The builder was just cleared, so the span starts
                    // at 0.
                    spannableBuilder.setSpan(colorSpan, 0, segments[1].length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    // Incremented before the Runnable runs. showResult is reached on the UI
                    // thread, so runOnUiThread executes the Runnable immediately, and it already
                    // sees the new total.
                    total++;
                } else {
                    Log.e("TAG", "showResult: ");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Old sentences are set as plain text and the coloured latest sentence
                            // is appended. Only the newest line stands out.
                            re_textView1.setText(contents);
                            re_textView1.append(spannableBuilder);
                        } catch (Exception e) {
                            Log.e("re_textView1", "错误");
                        }
                        //处理断句内容
                        if (segments.length > 1) {
                            // The new sentence is stored before the segmentation check. With
                            // SENTENCES at 5, the fifth sentence is already in the entity when
                            // indices 0–5 are requested.
                            voicesEntity.setFirst_result(segments[1]);
                            updateResult();
                            if (langKey.startsWith("中文")) {
                                segmentTotal++;
                                // Fires on every fifth sentence. At segmentTotal 10, sentences 5–9
                                // are fetched, logged and sent for segmentation.
                                if (segmentTotal % SENTENCES == 0) {
                                    String segmentText = voicesEntity.getFirst_result(segmentTotal - SENTENCES, segmentTotal);
                                    Log.e("SegmentProcess", segmentText);
                                    sendSegmentRequestAndReplace(segmentText, segmentTotal);
                                }
                            }
                            // Trace from a fresh start: sentences 1 to 20 show from index 0. At
                            // sentence 21, num is 20, so the window jumps to index 11 (total 21
                            // minus 10), round becomes 11 and num resets to 10. The window then
                            // grows to 20 sentences again before the next jump, at sentence 32 to
                            // index 22.
                            if (num++ < 20) {
                                contents = voicesEntity.getFirst_result(round, -1);
                            } else {
                                contents = voicesEntity.getFirst_result(total - 10, -1);
                                num = 10;
                                round = total - 10;
                            }
                        }
                    }
                });
            } else {
                // Partial text is shown after the final sentences. The colour span covers only the
                // part after contents, so finished text stays plain.
                spannableBuilder.append(String.format("%s%s", contents, values[0]));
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
            // Posting fullScroll lets the TextView lay out the new text first, so the scroll
            // reaches the real bottom.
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

    //================ASR静默重置计时器 ================
    private void updateAsrDataTimestamp() {
        // Each ASR update, partial or final, moves this mark. The buffer is flushed only after
        // 3000 ms with no ASR data at all, not 3000 ms after the last sentence.
        lastAsrDataTime = System.currentTimeMillis();
        if (asrSilenceRunnable != null) {
            // Only one silence check is pending at a time. The previous one is removed before the
            // new one is posted.
            asrSilenceHandler.removeCallbacks(asrSilenceRunnable);
        }
        asrSilenceRunnable = () -> {
            synchronized (bufferLock) {
                long silentMs = System.currentTimeMillis() - lastAsrDataTime;
                // Rechecks elapsed time when fired. If fresh data slipped in after scheduling, the
                // flush is skipped.
                if (silentMs >= ASR_SILENCE_MS) {
                    Log.i("TransBuffer", "ASR静默超时(" + silentMs + "ms),触发缓冲区刷新");
                    flushAllBufferToQueue();
                }
            }
        };
        asrSilenceHandler.postDelayed(asrSilenceRunnable, ASR_SILENCE_MS);
    }

    //================强制清空缓冲区 ================
    private void flushAllBufferToQueue() {
        synchronized (bufferLock) {
            // Trims before checking, so a buffer of only spaces is discarded without being
            // cleared.
            String content = currentBuffer.toString().trim();
            if (!content.isEmpty()) {
                translationQueue.offer(new TranslationItem(content, currentBufferTimestamp));
                currentBuffer.setLength(0);
                currentBufferTimestamp = 0;
                // Starts a request only if none is in flight. Otherwise the item waits until the
                // current translation's callback chains the next one.
                processTranslationQueue();
            }
        }
    }

    //================轻量缓冲管理核心逻辑 ================
    private void handleTranslationBuffering(String newContent, int timestamp) {
        synchronized (bufferLock) {
            // The chunk's timestamp is the time of the first fragment added to an empty buffer,
            // not of the last.
            if (currentBuffer.length() == 0) {
                currentBufferTimestamp = timestamp;
                Log.d("TransBuffer", "缓冲区启动,起始时间戳: " + timestamp);
            }
            currentBuffer.append(newContent);
            Log.d("TransBuffer", "当前翻译缓冲区: " + currentBuffer);
            //检查是否需要提交片段，未找到标点则继续累积
            if (currentBuffer.length() >= TRIGGER_LENGTH) {
                String content = currentBuffer.toString();
                int splitIndex = findFirstPunctuationAfter(content, TRIGGER_LENGTH);
                // Without a split point, the text keeps growing until later text brings
                // punctuation at or past index 10, or until the silence flush or stopListening
                // sends it whole.
                if (splitIndex != -1) {
                    String submitPart = content.substring(0, splitIndex + 1);
                    String remainPart = content.substring(splitIndex + 1);
                    translationQueue.offer(new TranslationItem(submitPart, currentBufferTimestamp));
                    currentBuffer.setLength(0);
                    currentBuffer.append(remainPart);
                    // The leftover text inherits the timestamp of the fragment that completed the
                    // split.
                    currentBufferTimestamp = timestamp;
                    processTranslationQueue();
                }
            }
        }
    }

    //查找第一个分割标点 
    private int findFirstPunctuationAfter(String str, int startIndex) {
        // The search includes startIndex itself. It returns the first match's index, or -1 when
        // there is none or the start lies past the end.
        if (startIndex >= str.length()) return -1;
        for (int i = startIndex; i < str.length(); i++) {
            if (SPLIT_PUNCS.indexOf(str.charAt(i)) != -1) {
                return i;
            }
        }
        return -1;
    }

    //================ 处理翻译队列 ================
    private void processTranslationQueue() {
        // Read outside the lock. The flag is only cleared inside callbacks before the next call to
        // this method is posted, so one request at a time is kept.
        if (isTranslating) {
            Log.d("TransBuffer", "翻译进行中,等待完成");
            return;
        }
        synchronized (bufferLock) {
            // Takes the oldest item. Returning on an empty queue leaves isTranslating false, so
            // the next offer starts at once.
            TranslationItem item = translationQueue.poll();
            if (item == null) return;

            isTranslating = true;
            Log.d("TransBuffer", "录音模式-----送翻译内容: " + item.content);
            Log.d("TransBuffer", "剩余队列: " + translationQueue.size());
            //调用翻译API
            triggerTranslationAPI(item.content, item.timestamp);
        }
    }

    private void triggerTranslationAPI(String content, int timestamp) {
        // Single-language mode skips the request and its callbacks.
        if (!single_asr) {
            RecordingRequests.getTranslationResult(mContext, srcLangMap.get("nmt_code"),
                    tgtLangMap.get("nmt_code"), content, voice_name, timestamp, new RecordingRequests.TranslationCallback() {
                        @Override
                        public void translatSuccess(String translatedText) {
                            translationResult(translatedText);

                            //处理完成后,处理下一个队列项 
                            synchronized (bufferLock) {
                                isTranslating = false;
                            }
                            // The next item is posted to the main handler rather than called
                            // directly, so it runs after this callback returns.
                            asrSilenceHandler.post(() -> processTranslationQueue());
                        }

                        @Override
                        public void translateError() {
                            synchronized (bufferLock) {
                                isTranslating = false;
                                // This failure keeps the chunk at the head and retries about 1
                                // second later, repeating while requests keep failing this way.
                                translationQueue.addFirst(new TranslationItem(content, timestamp));//放回队首，稍后重发
                            }
                            RecordingActivity.this.translateError();
                            //错误重试机制 
                            asrSilenceHandler.postDelayed(() -> processTranslationQueue(), 1000);
                        }

                        @Override
                        public void translateError(String errorMessage) {
                            synchronized (bufferLock) {
                                // This failure does not put the item back. The chunk is dropped
                                // after the message is shown, and the retry moves on to the next
                                // queued item.
                                isTranslating = false;
                            }
                            RecordingActivity.this.translateError(errorMessage);
                            //错误重试机制 
                            asrSilenceHandler.postDelayed(() -> processTranslationQueue(), 1000);
                        }
                    });
        }
    }

    private void sendSegmentRequestAndReplace(String content, int endIndex) {
        // 创建OkHttp Client对象
        OkHttpClient client = new OkHttpClient();
        // 构造request的json参数
        JSONObject json = new JSONObject();
        // The request body is {"documents": content}. The reply is read from its "segmented_text"
        // field.
        json.put("documents", content);
        String jsonString = json.toJSONString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
        Request request = new Request.Builder().url(segment_url).post(requestBody).build();

        // 异步执行请求
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("SegmentAPI", "请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e("SegmentAPI", "响应失败 code=" + response.code());
                    return;
                }
                // 1. 读响应
                String responseStr = response.body().string();
                try {
                    JSONObject respJson = JSON.parseObject(responseStr);// 2. 提取分段后的文本
                    String returnText = respJson.getString("segmented_text");
                    if (returnText == null || returnText.isEmpty()) {
                        Log.w("SegmentAPI", "segmented_text is null or empty");
                        return;
                    }// 3. 在子线程进行耗时字符替换
                    // The realignment runs on a new plain thread, off the OkHttp callback thread.
                    // It edits voicesEntity in place without any lock.
                    new Thread(() -> {
                        try {// 预处理：去除返回文本中的制表符和末尾多余的换行符
                            // Tabs and trailing newlines are stripped so they cannot be appended
                            // as surplus to the last sentence.
                            String segmentedText = returnText.replace("\t", "").replaceAll("\\n+$", "");
                            int startIndex = endIndex - SENTENCES; // 保存最终要更新的内容并索引跟踪
                            int textPointer = 0; // 当前已处理到的位置指针
                            // Walks the five stored sentences and the segmented text with one
                            // shared pointer. Each sentence is rebuilt from matching characters,
                            // in order.
                            for (int i = startIndex; i < endIndex && textPointer < segmentedText.length(); i++) {
                                StringBuilder textToUpdate = new StringBuilder();
                                String entityText = voicesEntity.getFirstResultById(i);
                                if (entityText == null || entityText.isEmpty()) {
                                    continue;
                                }
                                int matchIndex = 0; // 前半部分字符匹配 
                                while (matchIndex < entityText.length()) {
                                    if (textPointer >= segmentedText.length() || matchIndex >= entityText.length())
                                        break;
                                    char targetChar = segmentedText.charAt(textPointer);
                                    char entityChar = entityText.charAt(matchIndex);
                                    // Example: stored "你好吗" against segmented "你好\n吗". 你 and 好
                                    // match; the newline mismatches and adds a newline plus seven
                                    // spaces; 吗 matches. The result is "你好\n       吗".
                                    if (targetChar == entityChar) { // 匹配成功，添加到文本
                                        textToUpdate.append(targetChar);
                                        textPointer++;
                                        matchIndex++;
                                    } else { // 前半部分字符不匹配 
                                        // 跳不匹配的字符
                                        if (targetChar == '\n') {
                                            textToUpdate.append("\n").append("       "); // 遇到换行符，保持换行并缩进
                                        }
                                        // Any other mismatched character, such as punctuation the
                                        // service inserted, is skipped and not copied into the
                                        // sentence.
                                        textPointer++;
                                    }
                                }
                                // Whatever remains after the last sentence is attached to it, with
                                // newlines turned into an indented line break.
                                if (i == endIndex - 1 && textPointer < segmentedText.length()) { // 把剩下的第n句全部append  
                                    while (textPointer < segmentedText.length()) {
                                        char c = segmentedText.charAt(textPointer);
                                        if (c == '\n') {
                                            textToUpdate.append("\n").append("       ");
                                        } else {
                                            textToUpdate.append(c);
                                        }
                                        textPointer++;
                                    }
                                } // 替换voicesEntity中的firstResult为新内容（本句字符未全部对上时保留原句）
                                // Only a sentence whose every character was found is replaced.
                                // Otherwise the original text stays, though the pointer has still
                                // advanced.
                                if (matchIndex == entityText.length()) voicesEntity.replaceFirstResultById(i, textToUpdate.toString());
                            }
                            runOnUiThread(() -> {
                                Log.d("SegmentAPI", "文本分段替换完成");
                            });
                        } catch (Exception ex) {
                            Log.e("SegmentAPI", "文本处理异常: " + ex.getMessage(), ex);
                        }
                    }).start();
                } catch (Exception e) {
                    Log.e("SegmentAPI", "JSON解析错误: " + e.getMessage());
                }
            }
        });
    }

    public void updateResult() {
        // Writes the whole list, including voicesEntity at index 0 after the first start, back to
        // storage.
        FileUtils.saveWavList(voices_list, this);
    }

    public void streamingShown(String text, String sentences) {
        long delayMillis;
        // Long translations type at 1 ms per character and short ones at 3 ms. A 30-character
        // result takes at least 30 ms.
        if (text.length() >= 15) {
            delayMillis = 1;//线程睡眠时间
        } else {
            delayMillis = 3;//线程睡眠时间
        }
        SpannableStringBuilder textToDisplay = new SpannableStringBuilder(text);
        DisplayTextTask displayTask = new DisplayTextTask(re_textView2, textToDisplay, delayMillis, sentences);
        displayTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recording);
        // getSupportActionBar() is null when the theme has no action bar. requireNonNull then
        // throws here.
        Objects.requireNonNull(getSupportActionBar()).hide();
        //通知系统屏幕保持开启
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        appMode = MemUtil.getAPPMode(this);
        // 获取上一个 Activity 传递的数据
        intent = getIntent();
        langKey = intent.getStringExtra("lang_key");
        String lang_value = intent.getStringExtra("lang_value");
        String urls = intent.getStringExtra("urls");
        //初始化语种信息
        srcLangMap = JSONObject.parseObject(lang_value, Map.class);
        urlsMap = JSONObject.parseObject(urls, Map.class);
        String tgt_lang_value = null;
        if (langKey.contains("→")) {
            tgt_lang_value = intent.getStringExtra("tgt_lang_value");
            tgtLangMap = JSONObject.parseObject(tgt_lang_value, Map.class);
        }
        // Throws if lang_value has no yuntrans_asr_engine, because equals is called on the result.
        if (srcLangMap.get("yuntrans_asr_engine").equals("v2")) {
            asr_url = urlsMap.get("ASR_V2");
            is_ws_lang = true;
        } else {
            asr_url = urlsMap.get("ASR");
            is_ws_lang = false;
        }
        segment_url = urlsMap.get("Segment");
        mContext = this;
        // InitUI must run first. InitDatas uses lan, chronometer and uiTask created there, and
        // voicesEntity only exists after InitDatas.
        InitUI();
        InitDatas();
        //初始化录音数据
        voicesEntity.setLang_key(langKey);
        voicesEntity.setLang_value(lang_value);
        voicesEntity.setTgt_lang_value(tgt_lang_value);
        voicesEntity.setUrls(urls);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //暂停录音，合成WAV文件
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
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The start happens only when WebSocketUtil reports a network. With no network,
                // the tap does nothing here.
                if (!isPlay) {
                    if (WebSocketUtil.isNetworkAvailable(mContext)) {
                        WebSocketUtil.isNetRealConnect((Activity) mContext);
                        startListening();
                    }
                } else {
                    Log.e("TAG", "暂停");
                    stopListening();
                }
            }
        });
    }

    public void startListening() {
        if (isPlay) return;
        Log.e("TAG", "RecordingActivity:startListening: ");
        // The entity is added to the top of the list once. update_voicesEntity and
        // mergeWavComplete then overwrite index 0, relying on it being there.
        if (!isNew) {
            voices_list.add(0, voicesEntity);
            isNew = true;
        }
        // From now on, leaving the screen asks for confirmation in exit.
        back_status = true;
        play.setBackgroundResource(R.drawable.ic_pause_black_24dp);
        play.setScaleX(0.7f);
        play.setScaleY(0.7f);// 缩小 ImageButton
        isPlay = true;
        save.setVisibility(View.VISIBLE);
        keywordBtn.setVisibility(View.VISIBLE);
        //本段尚无断句：暂停时从此刻起计时
        last_time = System.currentTimeMillis();
        end_time = 0;
        //启动录音
        recordAndWebSocket.startRecord(srcLangMap.get("asr_code"));

        //启动计时器
        chronometer.start();
    }

    public void stopListening() {
        if (!isPlay) {
            return;
        }
        Log.e("TAG", "RecordingActivity:stopListening: ");
        // Cancels the silence timer and sends any unfinished Chinese text. The tail of a sentence
        // is translated even without closing punctuation.
        synchronized (bufferLock) {
            if (asrSilenceRunnable != null) {
                asrSilenceHandler.removeCallbacks(asrSilenceRunnable);
            }
            // 提交剩余字符 
            if (langKey.startsWith("中文")) {
                if (currentBuffer.length() > 0) {
                    flushAllBufferToQueue();
                }
            }
        }
        uiTask.cancel(true);//关闭异步任务
        play.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
        play.setScaleX(1f);
        play.setScaleY(1f);// 还原 ImageButton 的大小
        isPlay = false;

        //停止计时器
        chronometer.stop();
        //暂停录音
        recordAndWebSocket.pauseRecord();

        long currentTime = System.currentTimeMillis();
        long continue_last_time = currentTime - last_time;
        // Example: the last final sentence reported end_time 8000, and 2000 ms passed until the
        // pause. continue_time then grows by 10000, and the next run's timestamps start from that
        // offset.
        continue_time = continue_time + end_time + (int) continue_last_time;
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
        // Forces an early measure and layout before the views are drawn.
        re_textView1.measure(re_textView1.getWidth() + View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
        re_textView1.layout(0, 0, re_textView2.getMeasuredWidth(), re_textView2.getMeasuredHeight());
        re_textView1.setLineSpacing(8f, 1f);
        re_textView2.setLineSpacing(8f, 1f);
        //初始化热词功能按键
        keywordBtn = findViewById(R.id.re_keyword_btn);
        keywordBtn.setVisibility(View.INVISIBLE);  //后续录音开始时设为 VISIBLE
        keywordBtn.setOnClickListener(v -> showKeywordDialog());

        // With no target language, the first panel takes the full area, and the second panel and
        // divider are hidden.
        if (!langKey.contains("→")) {
            single_asr = true;
            scrollView1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0));
            scrollView2.setVisibility(View.INVISIBLE);
            line.setVisibility(View.INVISIBLE);
        }
        Log.e("TAG", "InitUI: single_asr : " + single_asr);
        chronometer = findViewById(R.id.re_timeView);
        // This task does no background work. Its onProgressUpdate is called directly as a way into
        // showResult.
        uiTask = new UITask();

    }


    /**
     * Types text into the lower panel one character at a time. When done, it replaces the panel
     * with the given sentences, which already include the new translation.
     */
    public class DisplayTextTask extends AsyncTask<Void, Character, Void> {
        private TextView textView;
        private CharSequence textToDisplay;
        private long delayMillis;
        private SpannableStringBuilder spannableStringBuilder;
        private String sentences;

        public DisplayTextTask(TextView textView, CharSequence textToDisplay, long delayMillis, String sentences) {
            this.textView = textView;
            this.textToDisplay = textToDisplay;
            this.delayMillis = delayMillis;
            spannableStringBuilder = new SpannableStringBuilder();
            this.sentences = sentences;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Each character is published and then the thread sleeps delayMillis. The total
            // duration is roughly length × delay.
            for (int i = 0; i < textToDisplay.length(); i++) {
                publishProgress(textToDisplay.charAt(i));
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Character... characters) {
            super.onProgressUpdate(characters);
            // The builder holds exactly one character each time, so the colour span from 0 to 1
            // covers it, and it is cleared after appending.
            spannableStringBuilder.append(characters[0]);
            spannableStringBuilder.setSpan(colorSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);//设置字体颜色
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
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Swaps the typed text for the windowed sentences, which drops older ones that fell
            // out of the window.
            textView.setText(sentences);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks when the screen left the foreground so onRestart can add the missed seconds.
        startBackerTime = new Date().getTime();
        Log.e("TAG", "onStop: ---------");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        endBackerTime = new Date().getTime();
        backerTimeLength = endBackerTime - startBackerTime;
        startBackerTime = 0;
        endBackerTime = 0;
        // Example: 90.7 seconds in the background add 90 to time, because the division truncates.
        // Nothing is added while paused.
        if (isPlay) time += (int) (backerTimeLength / 1000);//暂停中不计后台时间
        chronometer.setText(FormatTime(time));
    }


    private void InitDatas() {
        // Asks for the remaining quota. The answer arrives through surplusInsufficient,
        // surplusSufficient or querySurplusError.
        RecordingRequests.getSurplus(mContext, this);
        //初始化录音data
        voicesEntity = new VoicesEntity();

        contents = "";
        voices_list = FileUtils.getWavList(this);
        lan.setText(langKey);
        spannableBuilder = new SpannableStringBuilder();
        spannableBuilder2 = new SpannableStringBuilder();

        colorSpan = new ForegroundColorSpan(Color.parseColor("#FF2196F3"));

        recordAndWebSocket = new RecordAndWebSocket(this, this, true, path, asr_url, is_ws_lang);//初始化录音参数
        // The base is set, but the text comes from the tick listener below, which shows time
        // rather than the chronometer's own elapsed value.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                time++;
                chronometer.setText(FormatTime(time));//设置文本
            }
        });
        // Runs the empty task once. Later calls to its onProgressUpdate are plain method calls on
        // the calling thread.
        uiTask.execute();

    }

    /**
     * Example: 3725 gives 01:02:05. Values of 10 or more print without padding, and hours above 99
     * print in full.
     */
    public String FormatTime(int time) {
        String minuteString;
        String hourString;
        String secondString;
        int hour = time / 3600;
        if (hour > 9) {
            hourString = hour + "";
        } else {
            hourString = "0" + hour;
        }
        time = time % 3600;
        int minute = time / 60;
        if (minute > 9) {
            minuteString = minute + "";
        } else {
            minuteString = "0" + minute;
        }
        int second = time % 60;
        if (second > 9) {
            secondString = second + "";
        } else {
            secondString = "0" + second;
        }
        return hourString + ":" + minuteString + ":" + secondString;
    }


    private class UITask extends AsyncTask<String, String, String> {
        @Override
        protected void onProgressUpdate(String... values) {
            showResult(values);
        }

        @Override
        protected String doInBackground(String... strings) {
            return null;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(String s) {
        }

        @Override
        protected void onPreExecute() {
        }
    }


    @Override
    public void convertOursResult(String result, int seconds) {
        Log.e("TAG", "convertOursResult: " + result);
        // Hops to the UI thread, so showResult's views and counters are only touched there for ASR
        // data.
        runOnUiThread(() -> uiTask.onProgressUpdate(result, String.valueOf(seconds), IS_OURS_RESULT));
    }

    @Override
    public void convertResult(String result, int seconds) {
        Log.e("TAG", "convertOursResult: " + result);
        runOnUiThread(() -> uiTask.onProgressUpdate(result, String.valueOf(seconds), IS_NOT_OURS_RESULT));
    }

    public void translationResult(String result) {
        //翻译结果
        if (!single_asr) {
            // Calls showResult on whatever thread delivered the translation. translatSuccess and
            // the queue callback both come here.
            uiTask.onProgressUpdate(result, "TRANS");
        }
    }

    @Override
    public void getWavName(String wavName, List<String> filesName) {
        // Keeps the PCM file names on the entity, so the saved list can point to the pieces.
        this.filesName = filesName;
        this.voice_name = wavName;
        voicesEntity.setPcm_files(filesName);

    }

    @Override
    public void getWavSize(int wav_fft) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The amplitude is doubled before drawing.
                audioRecordView.update(wav_fft*2);
            }

        });
    }

    @Override
    public void errorResultForOurs(String message) {
        //处理错误信息
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                // After a recognition error, recording stops the same way as a pause tap,
                // including the buffer flush.
                stopListening();
            }
        });
    }

    @Override
    public void mergeWavComplete(int real_time) {
        //录音时长
        voicesEntity.setID(recordAndWebSocket.getFileName());
        voicesEntity.setType("实时");//文件类型
        voicesEntity.setPath(FileUtils.getWavFileAbsolutePath(voicesEntity.getID()));//文件
        voicesEntity.setReal_time(real_time);

        voicesEntity.setDuration(FormatTime(real_time));
        voicesEntity.setDate(recordAndWebSocket.getFileDate());
        voicesEntity.setIsMerged(true);
        // Replaces the entry inserted by startListening with the merged file's data, marked as
        // merged, then saves and closes.
        voices_list.set(0, voicesEntity);
        FileUtils.saveWavList(voices_list, this);
        finish();
        overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_top);
    }

    // 分出合成完成方法中更新音频列表的过程，
    // 这一方法用于在获取分段时长等数据时实时更新
    public void update_voicesEntity(int real_time) {
        // No file name exists yet early in a run. The entry is then left as it is.
        if (recordAndWebSocket.getFileName() == null) {
            return;
        }
        //录音时长
        voicesEntity.setID(recordAndWebSocket.getFileName());
        voicesEntity.setType("实时");//文件类型
        voicesEntity.setPath(FileUtils.getWavFileAbsolutePath(voicesEntity.getID()));//文件
        voicesEntity.setReal_time(real_time);

        voicesEntity.setDuration(FormatTime(real_time));
        voicesEntity.setDate(recordAndWebSocket.getFileDate());
        voices_list.set(0, voicesEntity);
        FileUtils.saveWavList(voices_list, this);
    }

    public boolean writeToTxt(VoicesEntity voicesEntity) {
        // The source text is always written, even if empty. The translation file is written only
        // when there is translated text.
        StringBuilder data_src = voicesEntity.getAll_result();
        StringBuilder data_tgt = voicesEntity.getAll_result2();
        //输出源文本
        String filePath_src = FileUtils.getTxtFileAbsolutePath(voicesEntity.getID(), true);
        //输出翻译文本
        String filePath_tgt = FileUtils.getTxtFileAbsolutePath(voicesEntity.getID(), false);
        FileUtils.writeTxtToFile(filePath_src, String.valueOf(data_src));
        if (data_tgt != null && data_tgt.length() > 0) {
            FileUtils.writeTxtToFile(filePath_tgt, String.valueOf(data_tgt));
        }
        return true;
    }


    @Override
    public void onBackPressed() {
        exit();
    }

    public void exit() {
        // Once recording has started, leaving needs confirmation. The confirm path merges audio
        // only if still recording, while the direct path calls stopRecord.
        if (back_status) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.transcribe_in_progress_is_exit)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //停止录音
                            chronometer.stop();
                            if (isPlay) recordAndWebSocket.pauseRecord();
                            //合成音频
                            if (isPlay) {
                                recordAndWebSocket.mergePCMFilesToWAVFile();
                            }
                            //停止后台录音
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
            AlertDialog alertDialog = builder.create();
            // Button colours are set in the show listener because getButton returns the buttons
            // only once the dialog is shown.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    positiveButton.setTextColor(Color.BLACK);
                    negativeButton.setTextColor(Color.BLACK);
                }
            });
            alertDialog.show();
        } else {
            chronometer.stop();
            if (isPlay) recordAndWebSocket.pauseRecord();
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
        //余额不足，请充值！！！
        DialogUtil.trafficTipDialog(mContext, getString(R.string.rec_info1), getString(R.string.dialog_btn_sure), false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exit();
            }
        }).show();
    }

    @Override
    public void surplusSufficient(float count) {
        //请登陆网站购买额度
        String message = getString(R.string.rec_info2) + count / 200 + getString(R.string.rec_info3);
        DialogUtil.trafficTipDialog(mContext, message, getString(R.string.dialog_btn_sure), true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    @Override
    public void querySurplusError() {
        //获取额度异常
        Toast.makeText(mContext, getString(R.string.toast_get_traffic_error), Toast.LENGTH_SHORT).show();
        // Without the quota figure, the screen closes straight away.
        finish();
    }


    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void translatSuccess(String text) {
        //翻译结果
        translationResult(text);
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
    public void translateError(String errorMessage) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(errorMessage);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebSocketHandler.unregisterNetworkChangedReceiver(this);
        // Removes the pending silence check, queued next-item posts and translation retries.
        asrSilenceHandler.removeCallbacksAndMessages(null);//翻译重发等待中的任务随界面结束
    }

    private int dpToPx(int dp) {
        // Example: 400 dp at density 2.75 becomes 1100 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void showKeywordDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_keywords, null);
        LinearLayout container = dialogView.findViewById(R.id.dialog_keyword_container);
        Button addBtn = dialogView.findViewById(R.id.keyword_add);

        // 读取SharedPreferences中的已保存的热词
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String savedKeywords = prefs.getString(KEYWORDS_KEY, "");
        List<String> keywordList = new ArrayList<>();

        if (!savedKeywords.isEmpty()) {
            // Keywords are split on commas, so a saved keyword that itself contains a comma comes
            // back as separate entries.
            keywordList = new ArrayList<>(Arrays.asList(savedKeywords.split(",")));
        }

        // 动态生成已有的热词行
        int rows = Math.max(10, keywordList.size());// 确保至少10行
        for (int i = 0; i < rows; i++) {
            String value = i < keywordList.size() ? keywordList.get(i) : "";// 已有的热词直接填充，超出则为空
            container.addView(createKeywordRow(value, i + 1), container.getChildCount() - 1);// 添加按钮前插入
        }

        // 按钮监听，动态添加一行
        addBtn.setOnClickListener(v -> {
            // The child count includes the last non-row child. With 10 rows there are 11 children,
            // so the new row is labelled 热词11.
            int nextIndex = container.getChildCount();
            container.addView(createKeywordRow("", nextIndex), container.getChildCount() - 1);
        });

        // 创建AlertDialog
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("填写热词")
                .setView(dialogView)
                .setPositiveButton("确定", (d, w) -> {
                    // 保存所有热词
                    List<String> keywords = new ArrayList<>();

                    // Skips the last child and reads child 1 of each row, which is the EditText
                    // because createKeywordRow adds label, input and border in that order.
                    for (int i = 0; i < container.getChildCount() - 1; i++) {
                        ConstraintLayout row = (ConstraintLayout) container.getChildAt(i);
                        EditText et = (EditText) row.getChildAt(1);
                        String val = et.getText().toString().trim();
                        if (!val.isEmpty()) keywords.add(val);
                    }
                    //保存实时热词
                    String keywordString = "实时热词:";
                    if (!keywords.isEmpty()) {
                        keywordString += String.join(",", keywords);
                    }
                    // Blank entries are dropped. An empty list saves "" and still sends the bare
                    // 实时热词: prefix to the recognizer.
                    prefs.edit().putString(KEYWORDS_KEY, String.join(",", keywords)).apply();
                    recordAndWebSocket.sendKeyWords(keywordString, true);
                    Toast.makeText(this, "热词已保存", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .create();
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            // The size is set after showing because the window's layout is only applied once the
            // dialog is displayed.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(400));
        });
        dialog.show();
    }

    private View createKeywordRow(String value, int rowNumber) {
        //整体行布局
        ConstraintLayout row = new ConstraintLayout(this);
        row.setPadding(0, dpToPx(4), 0, dpToPx(4));
        //左侧：热词1：
        TextView label = new TextView(this);
        label.setId(View.generateViewId());
        label.setText("热词" + rowNumber + ":");
        label.setTextSize(17);
        label.setSingleLine(true);
        //右侧：输入框
        EditText et = new EditText(this);
        et.setId(View.generateViewId());
        // The tag is set, but the save code finds the input by its child position, not by this
        // tag.
        et.setTag("keyword_input_" + rowNumber);//给编辑框打标记
        et.setHint("请输入热词");
        et.setSingleLine(true);
        et.setText(value);
        et.setBackground(null);
        et.setTextSize(20);
        et.setPadding(0, 0, 0, 0);
        //底部灰色View
        View border = new View(this);
        border.setId(View.generateViewId());
        border.setBackgroundColor(Color.parseColor("#CCCCCC"));
        //布局设置
        ConstraintLayout.LayoutParams labelParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        labelParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        labelParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        labelParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        labelParams.setMargins(dpToPx(20), 0, 0, 0);//↓ 更靠左
        label.setLayoutParams(labelParams);

        ConstraintLayout.LayoutParams etParams = new ConstraintLayout.LayoutParams(
                0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        etParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        etParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        etParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        // The input starts 100 dp from the row's start edge, leaving room for the label, which
        // sits 20 dp in.
        etParams.setMarginStart(dpToPx(100)); //↓ 冒号与编辑框距离更小
        etParams.setMarginEnd(dpToPx(20));
        et.setLayoutParams(etParams);

        ConstraintLayout.LayoutParams borderParams = new ConstraintLayout.LayoutParams(
                0, dpToPx(1));
        // The grey line is pinned under the input and matches its width.
        borderParams.startToStart = et.getId();
        borderParams.endToEnd = et.getId();
        borderParams.topToBottom = et.getId();
        borderParams.setMargins(0, dpToPx(2), 0, 0);
        border.setLayoutParams(borderParams);

        // The order matters: the save code expects the EditText at child index 1.
        row.addView(label);
        row.addView(et);
        row.addView(border);
        return row;
    }


}
