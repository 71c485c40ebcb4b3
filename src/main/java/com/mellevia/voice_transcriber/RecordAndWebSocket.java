/*
 * Captures 16 kHz mono 16-bit microphone audio, streams it to a speech recognition server and
 * writes the same bytes to pcm files, one file per recording segment. Each startRecord call builds
 * a new AudioRecord and a new thread. That thread's run method opens the segment's file and
 * connection: a WebSocket manager when is_ws_lang is true, otherwise a socket.io socket. It then
 * reads, sends and saves 1280-byte chunks until pauseRecord clears isRecording. When the segment
 * ends, the thread sends an end marker, closes the connection after a wait and counts down that
 * segment's latch. mergePCMFilesToWAVFile waits on the last thread and latch, then joins the
 * segment files into one wav, while volatile flags and a lock on the AudioRecord instance order
 * pause against start.
 */
package com.mellevia.voice_transcriber;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.mellevia.voice_transcriber.utils.EncryptUtil;
import com.mellevia.voice_transcriber.utils.FileUtils;
import com.mellevia.voice_transcriber.utils.MemUtil;
import com.mellevia.voice_transcriber.utils.PcmToWav;
import com.mellevia.voice_transcriber.utils.ToastUtil;
import com.mellevia.voice_transcriber.utils.WebSocketUtil;
import com.mellevia.voice_transcriber.websocket.DefaultReconnectManager;
import com.mellevia.voice_transcriber.websocket.ReconnectManager;
import com.mellevia.voice_transcriber.websocket.SimpleListener;
import com.mellevia.voice_transcriber.websocket.SocketListener;
import com.mellevia.voice_transcriber.websocket.WebSocketManager;
import com.mellevia.voice_transcriber.websocket.response.ErrorResponse;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录音并实时发送给识别服务（WebSocket 或 socket.io），同时把每段录音存为 pcm 文件
 */
public class RecordAndWebSocket implements Runnable {
    /**
     * convertOursResult receives WebSocket results already shaped by getContent, and convertResult
     * receives socket.io results; every seconds argument is the total bytes recorded so far
     * divided by byteRate.
     */
    public interface ResultCallback {
        void convertResult(String result, int seconds);

        void convertOursResult(String result, int seconds);

        void getWavName(String wavName, List<String> pcmFiles);

        void getWavSize(int volume);

        void errorResultForOurs(String message);

        void mergeWavComplete(int seconds);
    }

    private static final int mAudioSource = MediaRecorder.AudioSource.MIC;
    private static final int mSampleRateInHz = 16000;
    private static final int mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    private static final int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 16000 samples per second times 2 bytes per sample gives 32000 bytes per second; dividing
     * datas_size by this gives whole seconds, so 100000 bytes gives 3.
     */
    static final int byteRate = 16000 * 2;  // 16-bit = 2 bytes;
    /**
     * 1280 bytes are 640 samples, which at 32000 bytes per second is exactly 40 ms, matching
     * CHUNCKED_INTERVAL.
     */
    static final int CHUNCKED_SIZE = 1280; //分片大小
    static final long CHUNCKED_INTERVAL = 40; //每片间隔(ms)
    private static final String APPID = "YOUR_APP_ID";
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";
    /**
     * Sent as the final WebSocket frame of a segment to mark that no more audio follows.
     */
    static final String END_FLAG = "{\"end\": true}"; //结束标记
    static final long END_WAIT_TIME = 5000; //发送结束标记后等待最后结果的最长时间(ms)
    /**
     * If the WebSocket does not connect within this time, recording starts anyway, and send drops
     * chunks until the connection opens.
     */
    private static final long CONNECT_WAIT_TIME = 3000; //开始录音前等待连接的最长时间(ms)
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd HH:mm:ss.SSS");//日期格式

    private final ResultCallback mResultsCallback;
    private final Activity mActivity;
    private final String mUrl;
    private final boolean is_ws_lang;
    private final String appMode;
    private String fileDate, fileName;
    private String AUDIO_PATH = "";
    private String para;

    /**
     * Written by the caller's thread in startRecord and pauseRecord and read by the recording
     * loop, hence volatile.
     */
    private volatile boolean isRecording = false;
    /**
     * Replaced on every startRecord and set to null by stopRecord; run compares its own instance
     * with this field to tell whether a newer segment has started.
     */
    private volatile AudioRecord mAudioRecord = null;
    private Thread mThread;
    /**
     * Segment base names in recording order; the merge reads the files in this order.
     */
    private final List<String> filesName = new ArrayList<>();

    /**
     * Suffix counter for segment files: the first segment is fileName + "0" and the next is
     * fileName + "1".
     */
    private int name_plus = 0;
    /**
     * Total bytes read across all segments and never reset between them, so the reported seconds
     * keep growing across pauses.
     */
    private volatile int datas_size = 0;

    /**
     * The current segment's WebSocket manager, used by sendKeyWords; finishWebSocket clears it
     * only while it still points at the connection being closed.
     */
    private volatile WebSocketManager manager;
    private volatile Socket mSocket;
    /**
     * The latest hotword text; each new connection sends it once connected.
     */
    private volatile String keywords;
    /**
     * mergePCMFilesToWAVFile waits only on this latch, so it waits for the most recent segment and
     * not for earlier ones.
     */
    private volatile CountDownLatch streamClosed;   // 本段连接已关闭（最后结果已收到）

    public RecordAndWebSocket(ResultCallback callback, Activity mActivity, boolean recording_type, String path, String asr_url, boolean is_ws_lang) {
        mResultsCallback = callback;
        this.mActivity = mActivity;
        // With recording_type true, the base name comes from the current time: "2013-04-15
        // 10:43:45" becomes "2013-04-15_xiaoyu_104345". Otherwise fileName stays null and only the
        // given path is kept.
        if (recording_type) {
            this.fileName = getDate().replaceAll(":", "").replace("  ", "_xiaoyu_");
        } else {
            this.AUDIO_PATH = path;
        }
        // Reports the base name and the still-empty segment list right away; run reports again as
        // each segment is added.
        mResultsCallback.getWavName(fileName, filesName);

        this.mUrl = asr_url;
        this.is_ws_lang = is_ws_lang;
        appMode = MemUtil.getAPPMode(mActivity);
    }

    // WebSocket 握手参数
    static String getHandShakeParams(String appMode, String para) {
        // The timestamp is in whole seconds and is shared by the beta query and the signature.
        String ts = System.currentTimeMillis() / 1000L + "";
        try {
            // In beta mode the query carries the language and nbest=1 but no signature. Otherwise
            // it carries a URL-encoded signa built from appid + ts with the secret key, and no
            // language.
            if ("beta".equals(appMode)) {
                return "?appid=" + APPID + "&ts=" + ts + "&lang=" + para + "&nbest=" + 1;
            }

            String signa = EncryptUtil.HmacSHA1Encrypt(Objects.requireNonNull(EncryptUtil.MD5(APPID + ts)), SECRET_KEY);
            return "?appid=" + APPID + "&ts=" + ts + "&signa=" + URLEncoder.encode(signa, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception yields an empty string, so the URL is then used with no query.
        return "";
    }

    static void send(WebSocketManager manager, byte[] data) {
        // Audio is dropped silently while the manager is absent or not connected, but the
        // recording loop still writes it to the pcm file.
        if (manager == null || !manager.isConnect()) return;
        manager.send(data);
    }

    // 解析转写结果：中间结果直接返回文本，最终结果返回 "ed⌒文本"
    static String getContent(String message) {
        // Walks cn.st.rt[].ws[].cw[] and joins every w field in order.
        StringBuilder resultBuilder = new StringBuilder();
        String end = "";
        String type;
        try {
            com.alibaba.fastjson.JSONObject messageObj = JSON.parseObject(message);
            com.alibaba.fastjson.JSONObject cn = messageObj.getJSONObject("cn");
            com.alibaba.fastjson.JSONObject st = cn.getJSONObject("st");
            JSONArray rtArr = st.getJSONArray("rt");
            type = st.getString("type");

            end = st.getInteger("ed").toString();
            for (int i = 0; i < rtArr.size(); i++) {
                com.alibaba.fastjson.JSONObject rtArrObj = rtArr.getJSONObject(i);
                JSONArray wsArr = rtArrObj.getJSONArray("ws");
                for (int j = 0; j < wsArr.size(); j++) {
                    com.alibaba.fastjson.JSONObject wsArrObj = wsArr.getJSONObject(j);
                    JSONArray cwArr = wsArrObj.getJSONArray("cw");
                    for (int k = 0; k < cwArr.size(); k++) {
                        com.alibaba.fastjson.JSONObject cwArrObj = cwArr.getJSONObject(k);
                        String wStr = cwArrObj.getString("w");
                        resultBuilder.append(wStr);
                    }
                }
            }
        } catch (Exception e) {
            // A missing key or non-JSON input returns the message unchanged, so callers may
            // receive raw server text.
            return message;
        }
        // Type "1" is returned as plain text; other types get the ed value and '⌒' in front, so ed
        // 0 with words "你好" gives "0⌒你好".
        if ("1".equals(type)) {
            return resultBuilder.toString();
        } else {
            return end + '⌒' + resultBuilder.toString();
        }
    }

    // 热词消息
    static String getKeyWordsText(String keywords) {
        com.alibaba.fastjson.JSONObject obj = new com.alibaba.fastjson.JSONObject();
        obj.put("keywords", keywords);
        return obj.toJSONString();
    }

    /**
     * Same payload as getKeyWordsText but as an org.json object, which the socket.io path emits.
     */
    static JSONObject getKeyWordsJson(String keywords) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("keywords", keywords);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    // 延时执行（等待服务端最后结果后关闭连接）
    static void runLater(final Runnable runnable, final long delay) {
        // Sleeps on its own daemon thread, so the caller is not blocked and the process need not
        // wait for it; an interrupt during the sleep skips the runnable.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    return;
                }
                runnable.run();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Several paths call this for the same manager: the server's end message, a disconnect and the
     * end-wait timer. It may therefore run more than once per segment.
     */
    static void closeWebSocket(WebSocketManager manager, SocketListener listener) {
        manager.removeListener(listener);
        manager.setReconnectManager(null);
        manager.disConnect();
        manager.destroy();
    }

    /**
     * 开始录音（每次开始写一个新的 pcm 分段文件）
     */
    public void startRecord(String para) {
        Log.e("TAG", "RecordAndWebSocket:startRecord: " + para);
        // The buffer holds at least one chunk, so a 1280-byte read always fits even when the
        // platform minimum is smaller.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(mSampleRateInHz, mChannelConfig, mAudioFormat), CHUNCKED_SIZE);
        mAudioRecord = new AudioRecord(mAudioSource, mSampleRateInHz, mChannelConfig, mAudioFormat, bufferSize);

        this.para = para;
        // Set before the thread starts, so run's loop sees true on its first check.
        isRecording = true;
        // Each call starts a fresh thread, and the previous segment's thread finishes its cleanup
        // on its own.
        mThread = new Thread(this);
        mThread.start();
    }

    /**
     * 停止录音
     */
    public void stopRecord() {
        pauseRecord();
        // Clearing the field makes the running thread's instance differ from mAudioRecord, so its
        // cleanup treats it as an old segment.
        mAudioRecord = null;
    }

    /**
     * 暂停录音：录音线程发送完最后的数据后发送结束标记
     */
    public void pauseRecord() {
        Log.d("AudioRecorder", "===pauseRecord===");
        // A second pause, or a pause after stopRecord, returns here.
        if (!isRecording) {
            System.out.println("没有在录音");
            return;
        }
        AudioRecord record = mAudioRecord;
        // Locks the same AudioRecord as startRecord and run's cleanup, so stop cannot interleave
        // with startRecording or release.
        synchronized (record) {
            isRecording = false;
            // stop is called only on an initialized instance that is recording, because
            // AudioRecord.stop throws IllegalStateException on an uninitialized one.
            if (record.getState() == AudioRecord.STATE_INITIALIZED
                    && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                record.stop();
            }
        }
    }

    /**
     * 发送热词；新连接打开后会再次发送
     */
    public void sendKeyWords(String keywords, boolean sendNow) {
        this.keywords = keywords;
        // With sendNow false, the words are only stored and go out with the next connection.
        if (!sendNow) return;
        if (is_ws_lang) {
            WebSocketManager m = manager;
            if (m != null && m.isConnect()) m.send(getKeyWordsText(keywords));
        } else {
            Socket socket = mSocket;
            if (socket != null && socket.connected()) socket.emit("keywords_event", getKeyWordsJson(keywords));
        }
    }

    @Override
    public void run() {
        // Captured once, so this thread keeps working on its own instance even after startRecord
        // or stopRecord replaces the field.
        AudioRecord record = mAudioRecord;
        final CountDownLatch closed = new CountDownLatch(1);
        // Published so mergePCMFilesToWAVFile can wait for this segment's connection to close.
        streamClosed = closed;
        FileOutputStream fos = null;
        // Post-increment, so the first segment gets suffix 0.
        String pcmName = fileName + (name_plus++);
        filesName.add(pcmName);
        mResultsCallback.getWavName(fileName, filesName);
        try {
            File file = new File(FileUtils.getPcmFileAbsolutePath(pcmName));
            // An existing file of the same name is replaced; if opening fails, fos stays null and
            // audio is streamed but not saved.
            if (file.exists()) {
                file.delete();
            }
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.e("AudioRecorder", Objects.requireNonNull(e.getMessage()));
        }

        WebSocketManager wsManager = null;
        SocketListener wsListener = null;
        Socket socket = null;
        try {
            // Handshake parameters are built per segment, so each connection gets a fresh
            // timestamp and signature.
            if (is_ws_lang) {
                //听写
                wsManager = WebSocketUtil.getWSManager(mUrl + getHandShakeParams(appMode, para), mActivity);
                wsListener = getListener(wsManager, closed);
                wsManager.addListener(wsListener);
                // When reconnecting gives up, the error string is reported through
                // errorResultForOurs.
                wsManager.setReconnectManager(getReconnectManager(mActivity, wsManager, new Runnable() {
                    @Override
                    public void run() {
                        mResultsCallback.errorResultForOurs(mActivity.getString(R.string.ws_reconnecting_failed));
                    }
                }));
                // Published before start so sendKeyWords can reach this connection.
                manager = wsManager;
                wsManager.start();
                long waitStart = System.currentTimeMillis();
                // Polls every 20 ms until the socket connects, recording is paused, or 3000 ms
                // pass.
                while (isRecording && !wsManager.isConnect()
                        && System.currentTimeMillis() - waitStart < CONNECT_WAIT_TIME) {
                    Thread.sleep(20);
                }
            } else {
                //直播流式听写
                socket = getSocket(closed);
            }
            // Runs the read, send and save loop on this thread until a pause or a failed read.
            startRecord(record, fos, wsManager, socket);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            synchronized (record) {
                // Without the identity check, a late cleanup from an old segment would set the
                // shared flag to false and end the new segment's loop.
                if (record == mAudioRecord) isRecording = false;   // 已开始的新一段录音不受影响
                if (record.getState() == AudioRecord.STATE_INITIALIZED
                        && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop();
                }
                // Released on every exit path, including exceptions during connect.
                record.release();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Closing is asynchronous: each finish method counts the latch down only after an
            // immediate close or after the end wait.
            if (wsManager != null) {
                finishWebSocket(wsManager, wsListener, closed);
            }
            if (socket != null) {
                finishSocket(socket, closed);
            }
            // With no connection at all, the latch is released here so a merge does not wait the
            // full timeout.
            if (wsManager == null && socket == null) {
                closed.countDown();
            }
        }
        Log.e("TAG", "录音线程结束");
    }

    private void startRecord(AudioRecord record, FileOutputStream fos, WebSocketManager wsManager, Socket socket) throws InterruptedException {
        Log.e("TAG", "开始真录音");
        byte[] audioData = new byte[CHUNCKED_SIZE];
        synchronized (record) {
            // Checked under the lock so that a pause during the connect wait cannot race with
            // startRecording.
            if (!isRecording || record != mAudioRecord) return;   // 已暂停，或已开始新一段录音
            record.startRecording();
        }
        System.out.println(sdf.format(new Date()) + " 开始发送音频数据");
        while (isRecording && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            long begin = System.currentTimeMillis();
            //读取音频数据，返回读取的字节数
            int result = record.read(audioData, 0, CHUNCKED_SIZE);
            // A zero or negative read, which is an AudioRecord error code, ends the segment.
            if (result <= 0) break;
            datas_size += result;
            // Volume is computed on the whole buffer; only the bytes actually read are then
            // copied, so a short read sends no stale bytes.
            fft(result, audioData);
            //拷贝读到的数据
            byte[] audio_byte = Arrays.copyOf(audioData, result);
            if (wsManager != null) {
                send(wsManager, audio_byte);
            } else {
                pushVoice(socket, audio_byte);
            }
            writeDataTOFile(audio_byte, fos);
            // Paces the loop to one chunk per 40 ms: a pass that took 12 ms sleeps 28 ms, and one
            // that took 40 ms or more does not sleep.
            long wait = CHUNCKED_INTERVAL - (System.currentTimeMillis() - begin);
            if (wait > 0) Thread.sleep(wait);
        }
        Log.e("TAG", "startRecord: 结束");
    }

    private SocketListener getListener(final WebSocketManager wsManager, final CountDownLatch closed) {
        return new SimpleListener() {
            @Override
            public void onConnected() {
                //新连接打开后发送热词
                String words = keywords;
                // Reads the volatile field at connect time, so reconnections also resend the
                // latest words.
                if (words != null) wsManager.send(getKeyWordsText(words));
            }

            @Override
            public void onDisconnect() {
                // A disconnect ends this segment's stream, and the latch lets a waiting merge
                // proceed.
                closeWebSocket(wsManager, this);
                closed.countDown();
            }

            @Override
            public <T> void onMessage(String message, T data) {
                Log.e("TAG", "onMessage: " + message);
                com.alibaba.fastjson.JSONObject messageObj;
                try {
                    messageObj = JSON.parseObject(message);
                } catch (Exception e) {
                    Log.e("TAG", "onMessage: " + e.getMessage());
                    return;
                }
                if (messageObj == null) return;
                // Dispatches on action, where result carries text whose seconds are bytes so far
                // over 32000 (64000 bytes gives 2); a message with no matching action but end true
                // marks the final result.
                String action = messageObj.getString("action");
                if (Objects.equals("started", action)) {
                    // 握手成功
                    Log.e("TAG", "连接成功: " + messageObj.getString("sid"));
                } else if (Objects.equals("result", action)) {
                    // 转写结果
                    mResultsCallback.convertOursResult(getContent(messageObj.getString("data")), datas_size / byteRate);
                } else if (Objects.equals("error", action)) {
                    // 连接发生错误
                    Log.e("TAG", "错误返回: " + message);
                    // Server error messages are passed on whole, without parsing.
                    mResultsCallback.errorResultForOurs(message);
                } else if (Boolean.TRUE.equals(messageObj.getBoolean("end"))) {
                    // 服务端结束，最后结果已收到
                    closeWebSocket(wsManager, this);
                    closed.countDown();
                }
            }

            @Override
            public void onSendDataError(ErrorResponse errorResponse) {
                Log.e("TAG", "onSendDataError: " + errorResponse);
            }
        };
    }

    // 断线重连：提示重连中/重连成功，重连失败时通知监听者并执行 onGiveUp（录音与文件转写共用）
    static ReconnectManager getReconnectManager(final Activity activity, final WebSocketManager wsManager, final Runnable onGiveUp) {
        // Shared by recording and file transcription; toasts are posted to the UI thread through
        // runOnUiThread.
        return new DefaultReconnectManager(wsManager, new ReconnectManager.OnConnectListener() {
            @Override
            public void onConnected() {
                Log.e("TAG", "onConnected: 重连成功");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToastByTime(activity, activity.getString(R.string.ws_reconnecting_success));
                    }
                });
            }

            @Override
            public void onDisconnect() {
                Log.e("TAG", "onDisconnect: 重连失败");
                // On giving up, the manager's disconnect is first dispatched to its listeners,
                // then onGiveUp reports the error.
                wsManager.getSetting().getResponseDispatcher().onDisconnect(wsManager.mDelivery);
                onGiveUp.run();
            }

            @Override
            public void onReconnecting() {
                Log.e("TAG", "onReconnecting: 重连中");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToastLongTime(activity, activity.getString(R.string.ws_reconnecting));
                    }
                });
            }
        });
    }

    // 发送结束标记，等服务端返回最后结果后再关闭
    private void finishWebSocket(final WebSocketManager wsManager, final SocketListener wsListener, final CountDownLatch closed) {
        // The shared field is cleared only while a newer segment has not replaced it.
        if (manager == wsManager) manager = null;
        // Reconnection is detached first, so a segment being finished is not reconnected.
        wsManager.setReconnectManager(null);
        if (!wsManager.isConnect()) {
            closeWebSocket(wsManager, wsListener);
            closed.countDown();
            return;
        }
        // Sends the end marker, then waits END_WAIT_TIME for the final result; the server's end
        // message may close the connection and count down earlier.
        send(wsManager, END_FLAG.getBytes());
        runLater(new Runnable() {
            @Override
            public void run() {
                closeWebSocket(wsManager, wsListener);
                closed.countDown();
            }
        }, END_WAIT_TIME);
    }

    private void finishSocket(final Socket socket, final CountDownLatch closed) {
        // Same guard as finishWebSocket: the field is cleared only while it is still this socket.
        if (mSocket == socket) mSocket = null;
        // A null payload is sent as voiceData "EOF", marking the end of the audio.
        pushVoice(socket, null);
        runLater(new Runnable() {
            @Override
            public void run() {
                socket.disconnect();
                closed.countDown();
            }
        }, END_WAIT_TIME);
    }

    private void writeDataTOFile(byte[] audio_byte, FileOutputStream fos) {
        if (null != fos) {
            try {
                fos.write(audio_byte);
            } catch (IOException e) {
                Log.e("AudioRecorder", Objects.requireNonNull(e.getMessage()));
            }
        }
    }

    /**
     * 合并所有的pcm文件为wav文件
     */
    public void mergePCMFilesToWAVFile() {
        // Captures the thread of the latest segment, and only that thread is joined.
        final Thread recordThread = mThread;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 等录音线程写完最后一段，并等最后的识别结果返回
                try {
                    if (recordThread != null) recordThread.join();
                    CountDownLatch closed = streamClosed;
                    // Waits at most END_WAIT_TIME + 1000 = 6000 ms, so the merge goes ahead even
                    // if the close never signals.
                    if (closed != null) closed.await(END_WAIT_TIME + 1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                List<String> filePaths = new ArrayList<>();

                for (String file_name : filesName) {
                    filePaths.add(FileUtils.getPcmFileAbsolutePath(file_name));
                }

                // Two or more segments are merged into one wav; a single segment is converted on
                // its own.
                if (filesName.size() >= 2) {
                    if (PcmToWav.mergePCMFilesToWAVFile(filePaths, FileUtils.getWavFileAbsolutePath(fileName))) {//将filePaths里面的所有pcm文件合并为wav文件
                        //操作成功
                        mResultsCallback.mergeWavComplete(datas_size / byteRate);
                    } else {
                        //操作失败
                        Log.e("AudioRecorder", "mergePCMFilesToWAVFile fail");
                        mResultsCallback.errorResultForOurs(mActivity.getString(R.string.audio_convert_fail));
                        return;
                    }
                } else if (PcmToWav.makePCMFileToWAVFile(filePaths.get(0), FileUtils.getWavFileAbsolutePath(fileName), true)) {
                    //操作成功
                    mResultsCallback.mergeWavComplete(datas_size / byteRate);
                } else {
                    //操作失败
                    Log.e("AudioRecorder", "makePCMFileToWAVFile fail");
                    mResultsCallback.errorResultForOurs(mActivity.getString(R.string.audio_convert_fail));
                    return;
                }

                // Cleared only after a successful conversion, because the failure paths return
                // first and keep the name.
                fileName = null;
            }
        }).start();
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileDate() {
        // Reverses the base-name format: "2013-04-15_xiaoyu_104345" becomes "2013-04-15  104345",
        // then colons are inserted to give "2013-04-15  10:43:45".
        fileDate = fileName.replace("_xiaoyu_", "  ");

        // Index of the first of the two spaces, 10 in the example; the time digits start two
        // characters later.
        int indexDate = fileDate.indexOf(" ");

        StringBuilder tmp = new StringBuilder(fileDate);
        // The later position is inserted first so the earlier index stays valid: index 16 first,
        // then index 14.
        tmp.insert(indexDate + 6, ":");
        tmp.insert(indexDate + 4, ":");

        return fileDate = tmp.toString();
    }

    //获取当前日期时间
    static String getDate() {
        // Month, day, hour, minute and second are each zero-padded to two digits, so every part of
        // the result has a fixed width.
        Calendar calendar = Calendar.getInstance();//获取系统的日期
        String year = String.valueOf(calendar.get(Calendar.YEAR));//年
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);//月，因为系统中月份是从0开始的所以要在获取的基础上加1
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));//日
        if (year.length() == 1) {
            year = "0" + year;
        }
        if (month.length() == 1) {
            month = "0" + month;
        }
        if (day.length() == 1) {
            day = "0" + day;
        }

        String h = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));//时
        String m = String.valueOf(calendar.get(Calendar.MINUTE));//分
        String s = String.valueOf(calendar.get(Calendar.SECOND));//秒
        if (h.length() == 1) {
            h = "0" + h;
        }
        if (m.length() == 1) {
            m = "0" + m;
        }
        if (s.length() == 1) {
            s = "0" + s;
        }

        //这里组装的时间格式类似于“2013-04-15  10:43:45”格式
        return year + "-" + month + "-" + day + "  " + h + ":" + m + ":" + s;
    }

    private Socket getSocket(final CountDownLatch closed) {
        Socket socket = null;
        try {
            IO.Options options = new IO.Options();
            // Reconnection is off, so a dropped socket stays down and the disconnect handler
            // releases the latch.
            options.reconnection = false;
            socket = IO.socket(mUrl, options);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }

        try {
            JSONObject sendJsonObj = new JSONObject();
            sendJsonObj.put("language_code", para);
            sendJsonObj.put("sample_rate", "16000");
            // Handlers are registered before connect, so early events are not missed.
            socket.on("connection_established", onStartIO);
            socket.on("server_response", onEndMessage);
            socket.on("server_partial_response", onPartialMessage);
            socket.on("server_response_end", getOnEndIo(socket));
            socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    closed.countDown();
                }
            });

            socket.connect();

            // Emitted right after connect with the language and a 16000 sample rate; the keywords
            // follow on the same socket.
            socket.emit("connect_event", sendJsonObj);
            //新连接打开后发送热词
            String words = keywords;
            if (words != null) socket.emit("keywords_event", getKeyWordsJson(words));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stored even if setup threw partway, so sendKeyWords may still target it.
        mSocket = socket;
        return socket;
    }

    // 服务端结束，关闭该连接
    static Emitter.Listener getOnEndIo(final Socket socket) {
        return new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // On the server's end event the socket is disconnected, which fires
                // EVENT_DISCONNECT and releases the latch.
                socket.disconnect();
                System.out.println("endIO:" + Arrays.toString(args));
            }
        };
    }

    //    验证连接是否成功
    static final Emitter.Listener onStartIO = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // The first argument is cast to an org.json object; any other type throws
            // ClassCastException inside this callback.
            JSONObject data = (JSONObject) args[0];
            System.out.println("startIO:" + data.optString("data"));
        }
    };

    //转换结果
    private final Emitter.Listener onPartialMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject) args[0];
            try {
                String result = data.getString("data");
                // Partial results pass through raw, without the ed prefix.
                mResultsCallback.convertResult(result, datas_size / byteRate);
            } catch (Exception e) {
                Log.e("partialEmitterWrong:", e.toString());
            }
        }
    };

    private final Emitter.Listener onEndMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject) args[0];
            try {
                String result = data.getString("data");
                String end_st = data.optString("ed");

                // Final results take the same "ed⌒text" shape as getContent, so ed "1" with "你好"
                // gives "1⌒你好"; ed is empty if absent.
                mResultsCallback.convertResult(end_st + '⌒' + result, datas_size / byteRate);//通知结果
            } catch (Exception e) {
                Log.e("partialEmitterWrong:", e.toString());
            }
        }
    };

    static void pushVoice(Socket socket, byte[] audio) {
        JSONObject sendJsonObj = new JSONObject();
        try {
            if (audio == null) {
                sendJsonObj.put("voiceData", "EOF");
            } else {
                // The raw chunk bytes go in as the voiceData value.
                sendJsonObj.put("voiceData", audio);
            }
            socket.emit("voice_push_event", sendJsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes a loudness value: it sums the squares of every 16-bit sample in the buffer, divides
     * by the bytes read and raises the result to the power 0.6. For 640 samples all of value 100,
     * that is 6,400,000 / 1280 = 5000, and 5000^0.6 ≈ 165.
     */
    private void fft(int bufferReadResult, byte[] buffer) {
        try {
            short[] samples = bytesToShort(buffer);
            long sumOfSquares = 0;
            for (short aShort : samples) {
                // Each square fits in an int, since the largest, 32768², equals 2^30; the sum is
                // kept in a long.
                sumOfSquares += aShort * aShort;
            }
            double mean = sumOfSquares / (double) bufferReadResult;
            double volume = Math.pow(mean, 0.6);

            mResultsCallback.getWavSize((int) volume);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private short[] bytesToShort(byte[] bytes) {
        if (bytes == null) return null;
        // 1280 bytes give 640 samples, read little-endian; an odd trailing byte would be ignored.
        short[] shorts = new short[bytes.length / 2];
        // 按小端序将字节转为short
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;
    }
}
