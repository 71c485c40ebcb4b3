/*
 * Captures 16 kHz mono 16-bit microphone audio on a worker thread, saves each recording segment to
 * its own PCM file, and streams the same bytes to a speech-recognition server. Recognized text,
 * elapsed seconds and a loudness value come back through ResultCallback. The language code passed
 * to startRecord(String) picks the transport: codes in WS_LANG use a WebSocketManager connection
 * with a reconnect manager, and any other code uses a Socket.IO socket. startRecord(String) builds
 * the AudioRecord and launches run(); pauseRecord() and stopRecord() end the read loop by clearing
 * isRecording and stopping the recorder; a later startRecord(String) opens the next numbered PCM
 * segment. mergePCMFilesToWAVFile() then joins the segments listed in filesName into one WAV file
 * named after fileName.
 */
package com.mellevia.voice_transcriber;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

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
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one recording session. fileName, the segment list and datas_size persist
 * across pause and resume, while the recorder, worker thread and connection are rebuilt for each
 * segment.
 */
public class RecordAndWebSocketBack implements Runnable {
    public interface ResultCallback {
        /**
         * Receives recognized text and the seconds captured so far (datas_size / byteRate). The
         * text is either plain, or an end value, then '⌒', then the text.
         */
        abstract void convertResult(String result, int seconds);

        /**
         * Receives the session's base name and the live list of PCM segment names. It is called
         * once from the constructor and again each time run() opens a segment.
         */
        abstract void getWavName(String wavName, List<String> pcmFiles);

        /**
         * Receives the loudness value that fft computes for every chunk read, called from the
         * recording thread.
         */
        abstract void getWavSize(int volume);

        /**
         * Receives the recorded seconds after the WAV conversion succeeds, called on the merge
         * thread.
         */
        abstract void mergeWavComplete(int seconds);
    }

    /**
     * True for a fresh recording, which gets a timestamped fileName. False leaves fileName null
     * and only stores the given path in AUDIO_PATH.
     */
    private boolean recording_type;

    private static final int mAudioSource = MediaRecorder.AudioSource.MIC;
    private static final int mSampleRateInHz = 16000;
    private static final int mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    private static final int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Bytes per second of captured audio, used to turn the byte count datas_size into whole
     * seconds: 96000 bytes / 32000 = 3, and 47999 bytes truncate to 1.
     */
    private static final int byteRate = 16000 * 2;  // 16-bit = 2 bytes;
    /**
     * 1280 bytes are 640 samples, which is 40 ms of audio at 32000 bytes per second and matches
     * the 40 ms sleep after each read.
     */
    private static final int CHUNCKED_SIZE = 1280; //分片大小
    private static final String APPID = "YOUR_APP_ID";//须要自己去讯飞申请
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";//须要自己去讯飞申请
    /**
     * Read from MemUtil in the constructor. The value "beta" switches the WebSocket endpoint, the
     * handshake parameters and the WS_LANG list. It is static, so the last constructed instance
     * sets it for all instances.
     */
    private static String appMode;
    private String fileDate, fileName;
    /**
     * Static, so constructing another instance replaces the callback used by every instance,
     * including the Socket.IO listeners.
     */
    private static ResultCallback mResultsCallback;
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd HH:mm:ss.SSS");//日期格式

    private List<String> XF_LANG = new ArrayList<String>() {
        {
            add("cmn");
        }
    };

    private List<String> OURS_LANG = new ArrayList<String>() {
        {
            add("zh");
        }
    };

    /**
     * Language codes that use the WebSocketManager path; any other code passed to
     * startRecord(String) goes over Socket.IO. The constructor picks this list from appMode.
     */
    private List<String> WS_LANG;

    /**
     * Set only on the Socket.IO path, from AudioRecord.getMinBufferSize. It sizes that path's
     * recorder and read buffer.
     */
    private int mBufferSizeInBytes;
    private StringBuilder textBuff;
    /**
     * The language code from startRecord(String). It selects the transport in every later method
     * and is sent to the server as lang or language_code.
     */
    private String para;

    /**
     * Cleared by pauseRecord() and stopRecord() from another thread to end the read loops. run()
     * sets it true once its segment file is open. Its value when run() starts decides whether a
     * new numbered segment is created.
     */
    private boolean isRecording = false;
    private AudioRecord mAudioRecord = null;
    private Thread mThread;
    private Activity mActivity;
    /**
     * Base names of the PCM segments in recording order. The same list object is passed to
     * getWavName and read by mergePCMFilesToWAVFile().
     */
    private List<String> filesName = new ArrayList<>();

    /**
     * Suffix counter for segment names: base name foo yields foo0, then foo1, and so on.
     */
    private int name_plus = 0;
    /**
     * Total bytes read across all segments of this instance. It is only ever added to, so reported
     * seconds keep counting through pauses.
     */
    private int datas_size = 0;
    private String AUDIO_PATH = "";
    /**
     * Output stream for the current segment. It is opened in run(), written both there and by the
     * private startRecord(), and closed in run()'s finally once the read loop returns.
     */
    FileOutputStream fos = null;

    private static final int MSG_FINISHED_CONN = 100;//连接结束

    /**
     * Handles MSG_FINISHED_CONN by running the private startRecord() read loop through
     * runOnUiThread. Any other message is consumed without action.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_FINISHED_CONN) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startRecord();
                    }
                });
            }

            return true;
        }
    });

    // 每5秒检测一次网络，失败时提示并停止监听
    Runnable networkCheck = new Runnable() {
        @Override
        public void run() {
            // Loops until a request fails: it sleeps 5 s, then issues a GET with 10 s connect and
            // read timeouts. Any HTTP status counts as reachable, because only an IOException ends
            // the loop. An interrupt during the sleep is printed and the loop continues.
            while (true) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder().get().url("https://www.baidu.com").build();
                try {
                    client.newCall(request).execute();
                } catch (IOException e) {
                    // The toast and stopListening() have to run on the UI thread. The cast
                    // requires the owning activity to be a RecordingActivity.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, mActivity.getString(R.string.network_check_connect), Toast.LENGTH_SHORT).show();
                            ((RecordingActivity) mActivity).stopListening();
                        }
                    });
                    Log.e("TAG", "run: 网络错误");
                    e.printStackTrace();
                    Log.e("TAG", "run: 线程执行完成");
                    return;
                }
            }
        }
    };

    /**
     * Colons are removed from getDate()'s result and its two-space gap is replaced by a marker
     * string, so YYYY-MM-DD  hh:mm:ss becomes YYYY-MM-DD, marker, hhmmss; getFileDate() reverses
     * this. url is kept for the beta WebSocket endpoint and for the Socket.IO server.
     */
    RecordAndWebSocketBack(ResultCallback callback, Activity mActivity, boolean recording_type, String file, String url) {
        mResultsCallback = callback;
        this.mActivity = mActivity;
        this.recording_type = recording_type;
        if (recording_type) {
            this.fileName = getDate().replaceAll(":", "").replace("  ", "_xiaoyu_");
        } else {
            this.AUDIO_PATH = file;
        }
        // Reports the name before any segment exists, so the list is empty here. When
        // recording_type is false the name is null.
        mResultsCallback.getWavName(fileName, filesName);

        this.mUrl = url;
        appMode = MemUtil.getAPPMode(mActivity);
        if (appMode.equals("beta"))
            WS_LANG = OURS_LANG;
        else
            WS_LANG = XF_LANG;
    }


    private WebSocketManager manager;
    private SocketListener listener;
    private String mUrl;

    private URI url;

    private Socket mSocket;

    /**
     * The timestamp is in whole seconds. In beta mode the query carries appid, ts, the language
     * code para and nbest=1, with no signature. Otherwise signa is the HMAC-SHA1, keyed with
     * SECRET_KEY, of the MD5 of APPID + ts, URL-encoded as UTF-8. Any exception yields an empty
     * string, so the URI is built without a query.
     */
    private String getHandShakeParams() {
        String ts = System.currentTimeMillis() / 1000L + "";
        try {
            if (appMode.equals("beta")) {
                return "?appid=" + APPID + "&ts=" + ts + "&lang=" + para + "&nbest=" + 1;
            }

            String signa = EncryptUtil.HmacSHA1Encrypt(Objects.requireNonNull(EncryptUtil.MD5(APPID + ts)), SECRET_KEY);
            return "?appid=" + APPID + "&ts=" + ts + "&signa=" + URLEncoder.encode(signa, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Drops the data silently when there is no manager or it is not connected. Chunks read before
     * the connection opens, or during a reconnect, are still written to the PCM file but never
     * sent.
     */
    private void send(WebSocketManager manager, byte[] data) {
        if (manager == null || !manager.isConnect()) return;
        manager.send(data);
    }

    private static String getCurrentTimeStr() {
        return sdf.format(new Date());
    }

    /**
     * Joins every w word under cn.st.rt[].ws[].cw[] in order. If st.type is "1" the words are
     * returned alone; otherwise they are prefixed with st.ed and '⌒'. For example, type "0", ed
     * 1200 and words 你, 好 give "1200⌒你好". A parse failure or a missing object or array returns the
     * raw message unchanged.
     */
    private static String getContent(String message) {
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
            return message;
        }
        if (type.equals("1")) {
            return resultBuilder.toString();
        } else {
            return end + '⌒' + resultBuilder.toString();
        }
    }

    /**
     * Sizes the recorder by transport: the WebSocket path uses exactly CHUNCKED_SIZE bytes, and
     * the Socket.IO path uses the platform minimum. para is stored before the thread starts
     * because run() reads it immediately. Each call starts a new thread running run().
     */
    void startRecord(String para) {

        Log.e("TAG", "RecordAndWebSocket:startRecord: ——3" );
        if (WS_LANG.contains(para)) {
            mAudioRecord = new AudioRecord(mAudioSource, mSampleRateInHz, mChannelConfig, mAudioFormat, CHUNCKED_SIZE);
        } else {
            mBufferSizeInBytes = AudioRecord.getMinBufferSize(mSampleRateInHz, mChannelConfig, mAudioFormat);
            mAudioRecord = new AudioRecord(mAudioSource, mSampleRateInHz, mChannelConfig, mAudioFormat, mBufferSizeInBytes);

        }

        this.para = para;
        mThread = new Thread(this);
        mThread.start();
    }

    /**
     * Interrupts the recording thread only when it is in the RUNNABLE state, so a thread sleeping
     * between reads is not interrupted. mThread is cleared in every case.
     */
    private void destroyThread() {
        try {
            if (null != mThread && Thread.State.RUNNABLE == mThread.getState()) {
                try {
                    mThread.interrupt();
                } catch (Exception e) {
                    mThread = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mThread = null;
        }
    }

    /**
     * Applies the same RUNNABLE check as destroyThread() to the given thread.
     */
    private void destroyThread(Thread thread) {

        try {
            if (null != thread && Thread.State.RUNNABLE == thread.getState()) {
                try {
                    thread.interrupt();
                } catch (Exception e) {
                    thread = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            thread = null;
        }
    }

    /**
     * 停止录音
     */
    void stopRecord() {
        // Does nothing when no recorder exists. Only an initialized recorder is stopped and has
        // its connection closed, but the recorder is released and the thread cleared either way.
        if (null != mAudioRecord) {
            if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                // Clearing isRecording before stop() ends the read loop on the recording thread.
                isRecording = false;
                mAudioRecord.stop();
                if (WS_LANG.contains(para)) {
                    if (manager != null) {
                        // The end message goes out while the connection is still open; send()
                        // skips it if the connection is already down.
                        String close = "{\"end\": true}";
                        send(manager, close.getBytes());
                        if (manager != null && listener != null) manager.removeListener(listener);

                        if (manager != null) {
                            // The reconnect manager is detached before disconnecting. manager is
                            // then nulled, so send() and later calls see no connection.
                            manager.setReconnectManager(null);
                            manager.disConnect();
                            manager.destroy();
                            manager = null;
                        }
                    }
                } else {
                    // On the Socket.IO path a null chunk is sent as the EOF marker.
                    pushVoice(null);
                }
            }

            if (null != mAudioRecord) {
                mAudioRecord.release();
                mAudioRecord = null;
            }
            destroyThread();
        }
    }

    /**
     * 暂停录音
     */
    void pauseRecord() {
        Log.d("AudioRecorder", "===pauseRecord===");
        // Pausing stops the recorder but does not release it, and sends no end message on the
        // WebSocket path. The next startRecord(String) builds a new recorder, and run() opens the
        // next numbered segment.
        if (!isRecording) {
            System.out.println("没有在录音");
        } else {
            mAudioRecord.stop();
            isRecording = false;

            if (WS_LANG.contains(para)) {
                if (manager != null && listener != null) {
                    Log.e("TAG", "pauseRecord: ");
                    manager.removeListener(listener);
                }
                if (manager != null) {
                    manager.setReconnectManager(null);
                    manager.disConnect();
                    manager.destroy();
                    manager = null;
                }
            } else {
                pushVoice(null);
            }
            destroyThread();
        }
    }


    /**
     * Worker body for one segment: it opens the segment's PCM file, then streams and saves audio
     * until recording is cleared. On the Socket.IO path the loop is inline. On the WebSocket path
     * it connects first and then runs the private startRecord() loop on this same thread. The PCM
     * stream is closed in finally however the segment ends.
     */
    @Override
    public void run() {
        File file;
        fos = null;
        try {
            try {
                String pcmName;

                // A new segment name is created only when isRecording is false, which holds on the
                // first call and after a pause or stop.
                if (isRecording) {
                    pcmName = fileName;
                } else {
                    pcmName = fileName + (name_plus++);
                }
                filesName.add(pcmName);
                mResultsCallback.getWavName(fileName, filesName);
                file = new File(FileUtils.getPcmFileAbsolutePath(pcmName));
                // A leftover file with the same name is deleted so the segment starts empty.
                if (file.exists()) {
                    file.delete();
                }

                fos = new FileOutputStream(file);

            } catch (IllegalStateException e) {
                Log.e("AudioRecorder", Objects.requireNonNull(e.getMessage()));
                throw new IllegalStateException(e.getMessage());
            } catch (FileNotFoundException e) {
                Log.e("AudioRecorder", Objects.requireNonNull(e.getMessage()));
            }

            // Set only after the file is open; pauseRecord() and stopRecord() watch this flag.
            this.isRecording = true;
            if (!WS_LANG.contains(para)) {
                Log.e("TAG", "startRecord:run: —4—not cmn");
                //直播流式听写
                mSocket = getSocket();
                // Sized at six times the minimum buffer, but each read fills at most CHUNCKED_SIZE
                // bytes.
                byte[] audioData = new byte[mBufferSizeInBytes * 6];
                // The recorder is recreated at the minimum buffer size if it failed to initialize.
                if (mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    mBufferSizeInBytes = AudioRecord.getMinBufferSize(mSampleRateInHz, mChannelConfig, mAudioFormat);
                    mAudioRecord = new AudioRecord(mAudioSource, mSampleRateInHz, mChannelConfig, mAudioFormat, mBufferSizeInBytes);
                }

                System.out.println(sdf.format(new Date()) + " 开始发送音频数据");
                mAudioRecord.startRecording();
                while (isRecording && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    //读取音频数据，返回读取的字节数
                    int bufferReadResult = mAudioRecord.read(audioData, 0, CHUNCKED_SIZE);
                    // read() returns the number of bytes read, and the running total drives the
                    // seconds reported with each result.
                    datas_size += bufferReadResult;
                    fft(bufferReadResult, audioData);

                    if (bufferReadResult == 0) break;
                    // Each chunk is copied into an array of the exact read length, so only bytes
                    // from this read are sent and saved.
                    byte[] audio_byte = new byte[bufferReadResult];
                    //拷贝读到的数据
                    for (int i = 0; i < bufferReadResult; i++) {
                        audio_byte[i] = audioData[i];
                    }
                    pushVoice(audio_byte);
                    writeDataTOFile(audio_byte, fos);
                    // An interrupt during this sleep throws out of the loop to the outer catch,
                    // which ends the segment.
                    Thread.sleep(40);
                }
            } else {
                Log.e("TAG", "startRecord:run: —4—cmn");

                //听写
                if (appMode.equals("beta"))
                    url = new URI(mUrl + getHandShakeParams());  //此处可进行配置
                else
                    url = new URI("ws://rtasr.xfyun.cn/v1/ws" + getHandShakeParams());
                Log.e("TAG", url.toString());
                // A new manager is created for every segment; stopRecord() and pauseRecord()
                // destroy it.
                manager =  WebSocketUtil.getWSManager(url.toString(), mActivity);

                // The reconnect callbacks report progress by toast on the UI thread. When
                // reconnecting gives up, the disconnect is passed to the manager's response
                // dispatcher, and the activity's stopListening() ends the session.
                DefaultReconnectManager reconnectManager = new DefaultReconnectManager(manager, new ReconnectManager.OnConnectListener() {
                    @Override
                    public void onConnected() {
                        Log.e("TAG", "onConnected: 重连成功");
                        if (mActivity != null)
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToastByTime(mActivity, mActivity.getString(R.string.ws_reconnecting_success));
                                }
                            });
                    }

                    @Override
                    public void onDisconnect() {
                        Log.e("TAG", "onConnected: 重连失败");
                        manager.getSetting().getResponseDispatcher().onDisconnect(manager.mDelivery);
                        if (mActivity != null)
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((RecordingActivity) mActivity).stopListening();
                                    ToastUtil.showToastByTime(mActivity, mActivity.getString(R.string.ws_reconnecting_failed));
                                }
                            });
                    }

                    @Override
                    public void onReconnecting() {
                        if (mActivity != null) {
                            Log.e("TAG", "onConnecting: 重连过程.x%100 == 0.");

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToastLongTime(mActivity, mActivity.getString(R.string.ws_reconnecting));
                                }
                            });
                        }
                    }
                });
                manager.setReconnectManager(reconnectManager);
                manager.start();
                // Messages are JSON with an action field. started is logged with its sid. result
                // carries the transcript in data, which getContent() flattens before
                // convertResult. error is only logged.
                listener = new SimpleListener() {
                    @Override
                    public <T> void onMessage(String message, T data) {
                        com.alibaba.fastjson.JSONObject messageObj = JSON.parseObject(message);
                        String action = messageObj.getString("action");
                        Log.e("TAG", "onMessage: " + message);
                        if (Objects.equals("started", action)) {
                            // 握手成功
                            Log.e("TAG", "连接成功: ——5" + messageObj.getString("sid"));


                        } else if (Objects.equals("result", action)) {
                            // 转写结果
                            Log.e("TAG", "结果返回: ——" + messageObj.getString("data"));
                            mResultsCallback.convertResult(getContent(messageObj.getString("data")), datas_size / byteRate);


                        } else if (Objects.equals("error", action)) {
                            // 连接发生错误
                            Log.e("TAG", "错误返回: ——" + message);
                        }

                    }

                    @Override
                    public void onSendDataError(ErrorResponse errorResponse) {
                        Log.e("TAG", "onSendDataError: ---faild-----3-----");
                    }
                };
                manager.addListener(listener);
                // Waits half a second after start() before capture begins; chunks read while the
                // connection is not yet open are dropped by send().
                Thread.sleep(500);
                // Runs the capture loop on this thread, so run() returns only after recording
                // stops, and finally then closes the PCM file.
                startRecord();
                Log.e("TAG", "录音循环退出: ——6");
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * WebSocket capture loop: it reads up to 1280 bytes at a time, reports loudness, sends each
     * chunk through send() and appends it to fos. It runs until isRecording is cleared, the
     * recorder leaves the recording state, or a read returns 0. An interrupt during the sleep is
     * printed and the loop goes on.
     */
    private void startRecord() {
        Log.e("TAG", "开始真录音: ——6");
        //听写
        byte[] audioData = new byte[CHUNCKED_SIZE];
        mAudioRecord.startRecording();
        System.out.println(sdf.format(new Date()) + " 开始发送音频数据");
        while (isRecording && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            //读取音频数据，返回读取的字节数
            int result = mAudioRecord.read(audioData, 0, CHUNCKED_SIZE);
            datas_size += result;
            fft(result, audioData);
            if (result == 0) break;
            byte[] audio_byte = new byte[result];
            //拷贝读到的数据
            for (int i = 0; i < result; i++) {
                audio_byte[i] = audioData[i];
            }
            send(manager, audio_byte);

            writeDataTOFile(audio_byte, fos);
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.e("TAG", "startRecord: 结束");
    }

    /**
     * A null stream turns every write into a no-op. A write error is logged and recording
     * continues.
     */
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
        // Runs on a new thread so the conversion does not hold the caller. Two or more segments
        // are merged in order into the WAV for fileName, and a single segment is converted alone.
        // At least one segment must exist, since the single-file branch reads the first path. On
        // success mergeWavComplete gets the recorded seconds; on failure a toast is shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> filePaths = new ArrayList<>();

                for (String file_name : filesName) {
                    filePaths.add(FileUtils.getPcmFileAbsolutePath(file_name));
                }

                if (filesName.size() >= 2) {
                    if (PcmToWav.mergePCMFilesToWAVFile(filePaths, FileUtils.getWavFileAbsolutePath(fileName))) {//将filePaths里面的所有pcm文件合并为wav文件
                        //操作成功
                        mResultsCallback.mergeWavComplete(datas_size / byteRate);
                    } else {
                        //操作失败

                        Log.e("AudioRecorder", "mergePCMFilesToWAVFile fail");
                        mActivity.runOnUiThread(() -> Toast.makeText(mActivity, R.string.audio_convert_fail, Toast.LENGTH_SHORT).show());
                        return;
                    }
                } else if (PcmToWav.makePCMFileToWAVFile(filePaths.get(0), FileUtils.getWavFileAbsolutePath(fileName), true)) {
                    //操作成功
                        mResultsCallback.mergeWavComplete(datas_size / byteRate);
                } else {
                    //操作失败

                    Log.e("AudioRecorder", "makePCMFileToWAVFile fail");
                    mActivity.runOnUiThread(() -> Toast.makeText(mActivity, R.string.audio_convert_fail, Toast.LENGTH_SHORT).show());
                    return;
                }

                // Cleared only on success, so after a failed conversion the same name and segment
                // list are still available.
                fileName = null;
            }
        }).start();
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Rebuilds a readable timestamp from fileName. The marker turns back into two spaces, giving
     * YYYY-MM-DD  hhmmss. The first space is at index 10, so ':' goes in at 16 and then at 14,
     * giving YYYY-MM-DD  hh:mm:ss. The later position is filled first so the earlier index stays
     * valid. fileName must be non-null and in the constructor's format.
     */
    public String getFileDate() {
        fileDate = fileName.replace("_xiaoyu_", "  ");

        int indexDate = fileDate.indexOf(" ");

        StringBuilder tmp = new StringBuilder(fileDate);
        tmp.insert(indexDate + 6, ":");
        tmp.insert(indexDate + 4, ":");

        return fileDate = tmp.toString();
    }

    //获取当前日期时间
    private String getDate() {
        Calendar calendar = Calendar.getInstance();//获取系统的日期
        String year = String.valueOf(calendar.get(Calendar.YEAR));//年
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);//月，因为系统中月份是从0开始的所以要在获取的基础上加1
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));//日
        // Padding keeps every field two digits wide, and the two spaces between date and time form
        // the gap the constructor replaces. getFileDate() relies on these fixed offsets.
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

    /**
     * Opens a Socket.IO connection to mUrl with automatic reconnection turned off. It registers
     * the four server event handlers before connect(), then emits connect_event with the language
     * code and a 16000 sample rate. The socket is also kept in mSocket, which pushVoice() uses for
     * every chunk. Failures are printed, and the current mSocket is returned.
     */
    public Socket getSocket() {

        try {
            IO.Options options = new IO.Options();
            options.reconnection = false;

            mSocket = IO.socket(mUrl,options);


        } catch (URISyntaxException e) {
            e.printStackTrace();
        }


        try {
            JSONObject sendJsonObj = new JSONObject();
            sendJsonObj.put("language_code", para);
            sendJsonObj.put("sample_rate", "16000");
            mSocket.on("connection_established", onStartIO);
            mSocket.on("server_response", onEndMessage);
            mSocket.on("server_partial_response", onPartialMessage);
            mSocket.on("server_response_end", onEndIo);

            mSocket.connect();

            mSocket.emit("connect_event", sendJsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mSocket;
    }

    /**
     * On server_response_end, logs the final data and closes the socket, ending the Socket.IO
     * session for this segment.
     */
    private Emitter.Listener onEndIo = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject) args[0];
            try {
                String result = data.getString("data");
                System.out.println("endIO:" + result);

                mSocket.close();
                mSocket.disconnect();
            } catch (JSONException e) {
                Log.e("IOEndWrong:", e.toString());
            }


        }
    };

    //    验证连接是否成功
    private Emitter.Listener onStartIO = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject) args[0];
            try {
                String result = data.getString("data");
                System.out.println("startIO:" + result);

            } catch (JSONException e) {
                Log.e("IOStartWrong:", e.toString());
            }


        }
    };

    //转换结果
    private Emitter.Listener onPartialMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Partial results are forwarded as plain text with no end prefix, along with the
            // seconds captured so far.
            JSONObject data = (JSONObject) args[0];

            try {
                String result = data.getString("data");
                mResultsCallback.convertResult(result, datas_size / byteRate);
            } catch (Exception e) {

                Log.e("partialEmitterWrong:", e.toString());
            }


        }
    };

    /**
     * Final results carry an ed field, which is joined to the text with '⌒'. This is the same
     * format getContent() produces for WebSocket results whose type is not "1".
     */
    private Emitter.Listener onEndMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject) args[0];

            try {
                String result = data.getString("data");
                String end_st = data.getString("ed");

                mResultsCallback.convertResult(end_st + '⌒' + result, datas_size / byteRate);//通知结果

            } catch (Exception e) {
                Log.e("partialEmitterWrong:", e.toString());
            }
        }
    };

    /**
     * Emits one voice_push_event per chunk; a null chunk sends the string EOF instead, which
     * pauseRecord() and stopRecord() use to end the stream. Errors, including a socket that was
     * never created, are printed and ignored.
     */
    public void pushVoice(byte[] audio) {
        JSONObject sendJsonObj = new JSONObject();
        try {
            if (audio == null) {
                sendJsonObj.put("voiceData", "EOF");
            } else {
                sendJsonObj.put("voiceData", audio);
            }


            mSocket.emit("voice_push_event", sendJsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a loudness value: the squares of every 16-bit sample in the buffer are summed,
     * divided by the number of bytes read, raised to 0.6 and truncated. For 640 samples of
     * amplitude 100 in a 1280-byte read, 6,400,000 / 1280 = 5000, and 5000^0.6 ≈ 165.7, so 165 is
     * reported.
     */
    public void fft(int bufferReadResult, byte[] buffer) {
        try {
            short[] samples = bytesToShort(buffer);
            long sumOfSquares = 0;
            for (short aShort : samples) {
                // Each square fits in an int (at most 32768 squared), and the sum is kept in a
                // long.
                sumOfSquares += aShort * aShort;
            }
            double mean = sumOfSquares / (double) bufferReadResult;
            double volume = Math.pow(mean, 0.6);

            mResultsCallback.getWavSize((int)volume);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each pair of bytes becomes one sample, so an odd trailing byte is dropped; null input
     * returns null.
     */
    private short[] bytesToShort(byte[] bytes) {
        if (bytes == null) return null;
        short[] shorts = new short[bytes.length / 2];
        // 按小端序将字节转为short
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;
    }
}
