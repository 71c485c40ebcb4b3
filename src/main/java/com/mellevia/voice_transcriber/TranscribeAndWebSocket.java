/*
 * Streams the audio part of a WAV file to a speech-recognition server at roughly real-time pace.
 * It uses a WebSocketManager connection when is_ws_lang is true and a socket.io connection
 * otherwise. The constructor finds where the data chunk starts and sizes the audio.
 * startTranscribe then runs transcribe on a new thread, which skips the header, opens the
 * connection, sends fixed-size chunks, and then sends an end marker and schedules a delayed close.
 * Results come back through listeners to TranscribeCallback, tagged with currentProgress divided
 * by byteRate. destroyThread can be called from another thread: it sets stopped, interrupts the
 * sender and closes whichever connection has been published in the volatile fields.
 */
package com.mellevia.voice_transcriber;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.mellevia.voice_transcriber.utils.MemUtil;
import com.mellevia.voice_transcriber.utils.WebSocketUtil;
import com.mellevia.voice_transcriber.websocket.SimpleListener;
import com.mellevia.voice_transcriber.websocket.SocketListener;
import com.mellevia.voice_transcriber.websocket.WebSocketManager;
import com.mellevia.voice_transcriber.websocket.response.ErrorResponse;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

/**
 * 把 wav 文件按实时速度发送给识别服务（WebSocket 或 socket.io）
 */
public class TranscribeAndWebSocket {
    /**
     * convertResult receives socket.io partial and final results, convertOursResult receives
     * WebSocket "result" messages, and errorResultForOurs receives WebSocket error messages or the
     * reconnection-failure text.
     */
    public interface TranscribeCallback {
        void convertResult(String result, int size);

        void convertOursResult(String result, int size);

        void errorResultForOurs(String result);
    }

    private static final int WAV_HEADER_SIZE = 44;  // 没有找到 data 块时按标准头处理

    private final TranscribeCallback mCallback;
    private final Activity mActivity;
    private final String wav_path;
    private final String mUrl;
    private final boolean is_ws_lang;
    private final String asr_code;
    private final String appMode;
    private final String date;
    private final long dataOffset;              // 音频数据在文件中的起始位置

    public int audioFileSize;                   // 音频数据字节数（不含头）
    public volatile boolean finish_flag = false; // 文件及结束标记已发送完
    /**
     * Written by the sending thread and read by the listener callbacks and getCurrentProgress, so
     * it is volatile for visibility.
     */
    private volatile int currentProgress = 0;   // 已发送的音频字节数
    /**
     * Set by destroyThread or by the reconnect-failure runnable; the send loop checks it before
     * each chunk, and the finally block uses it to decide whether to close immediately.
     */
    private volatile boolean stopped = false;
    private Thread mThread;

    /**
     * manager and mSocket are published so destroyThread can close them; each is set to null
     * before closing, so a repeated destroyThread does not close the same connection twice.
     */
    private volatile WebSocketManager manager;
    private volatile SocketListener listener;
    private volatile Socket mSocket;

    public TranscribeAndWebSocket(TranscribeCallback callback, Activity activity, String wav_path, String asr_url,
                                  boolean is_ws_lang, String asr_code, Context context) {
        this.mCallback = callback;
        this.mActivity = activity;
        this.wav_path = wav_path;
        this.mUrl = asr_url;
        this.is_ws_lang = is_ws_lang;
        this.asr_code = asr_code;
        this.appMode = MemUtil.getAPPMode(context);
        this.date = RecordAndWebSocket.getDate();
        // Reads the file on the calling thread to find the data chunk.
        this.dataOffset = getDataOffset(wav_path);
        // If the file is missing, length() is 0 and the offset falls back to 44, so max(0 - 44, 0)
        // gives 0 instead of a negative size.
        this.audioFileSize = (int) Math.max(new File(wav_path).length() - dataOffset, 0);
    }

    // wav 的音频从 data 块开始（ffmpeg 转换的文件在 fmt 与 data 之间还有 LIST 块）
    private static long getDataOffset(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] id = new byte[4];
            // Skips the 12-byte RIFF header; each chunk is then a 4-byte name, a 4-byte
            // little-endian length and the content.
            long pos = 12;  // RIFF 头之后是各个块：4 字节名称 + 4 字节小端长度 + 内容
            while (pos + 8 <= file.length()) {
                file.seek(pos);
                file.readFully(id);
                // readInt is big-endian, so reverseBytes swaps the order and the mask keeps the
                // 32-bit length unsigned.
                long size = Integer.reverseBytes(file.readInt()) & 0xffffffffL;
                if ("data".equals(new String(id, StandardCharsets.US_ASCII))) return pos + 8;
                // Chunks are padded to an even length. For example, "fmt " with size 16 at 12
                // moves pos to 36, and "data" at 36 returns 44; a LIST chunk of size 25 at 36 is
                // skipped by 8 + 25 + 1, moving pos to 70.
                pos += 8 + size + (size & 1);
            }
        } catch (IOException e) {
            Log.e("TAG", "读取wav头失败: " + e.getMessage());
        }
        // Also reached when no data chunk exists before the end of the file.
        return WAV_HEADER_SIZE;
    }

    /**
     * 开始转写（子线程发送音频）
     */
    public void startTranscribe() {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                transcribe();
            }
        });
        mThread.start();
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    /**
     * 停止发送并关闭连接
     */
    public void destroyThread() {
        stopped = true;
        Thread thread = mThread;
        // Does not interrupt itself when called on the sending thread; the interrupt wakes a
        // sender blocked in Thread.sleep.
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
        mThread = null;
        WebSocketManager wsManager = manager;
        if (wsManager != null) {
            manager = null;
            RecordAndWebSocket.closeWebSocket(wsManager, listener);
        }
        Socket socket = mSocket;
        if (socket != null) {
            mSocket = null;
            socket.disconnect();
        }
    }

    public String getDate() {
        return date;
    }

    private void transcribe() {
        FileInputStream in = null;
        WebSocketManager wsManager = null;
        Socket socket = null;
        try {
            in = new FileInputStream(wav_path);
            // skip may move fewer bytes than asked, so it loops until dataOffset is reached; it
            // stops on 0 at end of file, and the next read then returns -1.
            long skipped = 0;
            while (skipped < dataOffset) {
                long n = in.skip(dataOffset - skipped);
                if (n <= 0) break;
                skipped += n;
            }

            if (is_ws_lang) {
                wsManager = WebSocketUtil.getWSManager(mUrl + RecordAndWebSocket.getHandShakeParams(appMode, asr_code), mActivity);
                listener = getListener(wsManager);
                wsManager.addListener(listener);
                // On reconnect failure the runnable sets stopped, so the loop exits and the
                // finally block closes the connection.
                wsManager.setReconnectManager(RecordAndWebSocket.getReconnectManager(mActivity, wsManager, new Runnable() {
                    @Override
                    public void run() {
                        stopped = true;
                        mCallback.errorResultForOurs(mActivity.getString(R.string.ws_reconnecting_failed));
                    }
                }));
                // Published only after the listener and reconnect manager are attached, and before
                // start.
                manager = wsManager;
                wsManager.start();
            } else {
                // getSocket connects and publishes mSocket itself.
                socket = getSocket();
            }

            byte[] buffer = new byte[RecordAndWebSocket.CHUNCKED_SIZE];
            while (!stopped) {
                // 未连接（连接中或重连中）时等待
                if (wsManager != null && !wsManager.isConnect()) {
                    Thread.sleep(RecordAndWebSocket.CHUNCKED_INTERVAL);
                    continue;
                }
                long begin = System.currentTimeMillis();
                int len = in.read(buffer);
                if (len <= 0) break;
                // The buffer is reused on the next read, so each send gets its own copy of exactly
                // len bytes.
                byte[] audio_byte = Arrays.copyOf(buffer, len);
                if (wsManager != null) {
                    RecordAndWebSocket.send(wsManager, audio_byte);
                } else {
                    RecordAndWebSocket.pushVoice(socket, audio_byte);
                }
                currentProgress += len;
                // Paces sending: for example, with a 40 ms interval and 15 ms spent reading and
                // sending, it sleeps 25 ms; if the work took longer, there is no sleep.
                long wait = RecordAndWebSocket.CHUNCKED_INTERVAL - (System.currentTimeMillis() - begin);
                if (wait > 0) Thread.sleep(wait);
            }

            // Reached only when the file ran out; a stopped run sends no end marker.
            if (!stopped) {
                // 先标记完成，再发送结束标记，之后到达的都是最后的结果
                finish_flag = true;
                Log.i("TAG", "文件发送完毕: " + currentProgress);
                if (wsManager != null) {
                    finishWebSocket(wsManager);
                } else {
                    finishSocket(socket);
                }
            }
        } catch (InterruptedException e) {
            Log.i("TAG", "转写线程已停止");
        } catch (IOException | URISyntaxException e) {
            Log.e("TAG", "转写失败: " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // After a normal finish, closing is left to the delayed task set up by finishWebSocket
            // or finishSocket.
            if (stopped) {
                if (wsManager != null) RecordAndWebSocket.closeWebSocket(wsManager, listener);
                if (socket != null) socket.disconnect();
            }
        }
    }

    /**
     * Parses each text message with fastjson and ignores it if parsing fails or gives null. It
     * dispatches on "action": started only logs the sid, result passes getContent of "data" with
     * the sent position, and error passes the raw message. "end" is checked only when the action
     * is none of these three.
     */
    private SocketListener getListener(final WebSocketManager wsManager) {
        return new SimpleListener() {
            @Override
            public void onDisconnect() {
                RecordAndWebSocket.closeWebSocket(wsManager, this);
            }

            @Override
            public <T> void onMessage(String message, T data) {
                Log.i("TAG", "onMessage: " + message);
                com.alibaba.fastjson.JSONObject messageObj;
                try {
                    messageObj = JSON.parseObject(message);
                } catch (Exception e) {
                    Log.e("TAG", "onMessage: " + e.getMessage());
                    return;
                }
                if (messageObj == null) return;
                String action = messageObj.getString("action");
                if (Objects.equals("started", action)) {
                    // 握手成功
                    Log.i("TAG", "连接成功: " + messageObj.getString("sid"));
                } else if (Objects.equals("result", action)) {
                    // 转写结果
                    mCallback.convertOursResult(RecordAndWebSocket.getContent(messageObj.getString("data")),
                            currentProgress / RecordAndWebSocket.byteRate);
                } else if (Objects.equals("error", action)) {
                    // 连接发生错误
                    Log.e("TAG", "错误返回: " + message);
                    mCallback.errorResultForOurs(message);
                } else if (Boolean.TRUE.equals(messageObj.getBoolean("end"))) {
                    // 服务端结束，最后结果已收到
                    RecordAndWebSocket.closeWebSocket(wsManager, this);
                }
            }

            @Override
            public void onSendDataError(ErrorResponse errorResponse) {
                Log.e("TAG", "onSendDataError: " + errorResponse);
            }
        };
    }

    // 发送结束标记，等服务端返回最后结果后再关闭
    private void finishWebSocket(final WebSocketManager wsManager) {
        // Captures the listener now, because the delayed close runs later on another thread.
        final SocketListener wsListener = listener;
        // Detaches the reconnect manager, so its failure runnable that sets stopped and reports an
        // error no longer applies after the end marker.
        wsManager.setReconnectManager(null);
        RecordAndWebSocket.send(wsManager, RecordAndWebSocket.END_FLAG.getBytes());
        // Closes after END_WAIT_TIME even if no "end" message arrives; a message with end true may
        // close it sooner.
        RecordAndWebSocket.runLater(new Runnable() {
            @Override
            public void run() {
                RecordAndWebSocket.closeWebSocket(wsManager, wsListener);
            }
        }, RecordAndWebSocket.END_WAIT_TIME);
    }

    private void finishSocket(final Socket socket) {
        // A null payload marks the end of the audio.
        RecordAndWebSocket.pushVoice(socket, null);
        RecordAndWebSocket.runLater(new Runnable() {
            @Override
            public void run() {
                socket.disconnect();
            }
        }, RecordAndWebSocket.END_WAIT_TIME);
    }

    private Socket getSocket() throws URISyntaxException {
        IO.Options options = new IO.Options();
        // Reconnection is off, so a dropped socket.io connection is not restored.
        options.reconnection = false;
        Socket socket = IO.socket(mUrl, options);

        JSONObject sendJsonObj = new JSONObject();
        try {
            sendJsonObj.put("language_code", asr_code);
            sendJsonObj.put("sample_rate", "16000");
        } catch (Exception e) {
            e.printStackTrace();
        }
        socket.on("connection_established", RecordAndWebSocket.onStartIO);
        socket.on("server_response", onEndMessage);
        socket.on("server_partial_response", onPartialMessage);
        socket.on("server_response_end", RecordAndWebSocket.getOnEndIo(socket));
        socket.connect();
        // Emitted right after connect(); the socket.io client buffers emits until connected. The
        // sample rate is sent as the string "16000".
        socket.emit("connect_event", sendJsonObj);
        mSocket = socket;
        return socket;
    }

    //中间结果
    private final Emitter.Listener onPartialMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Expects an org.json JSONObject as the first argument; a missing "data" field throws
            // and is only logged.
            JSONObject data = (JSONObject) args[0];
            try {
                mCallback.convertResult(data.getString("data"), currentProgress / RecordAndWebSocket.byteRate);
            } catch (Exception e) {
                Log.e("partialEmitterWrong:", e.toString());
            }
        }
    };

    //最终结果
    private final Emitter.Listener onEndMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject) args[0];
            try {
                String result = data.getString("data");
                // optString gives an empty string when "ed" is absent. For example, ed "3" and
                // data "hi" are passed as "3⌒hi".
                String end_st = data.optString("ed");
                mCallback.convertResult(end_st + '⌒' + result, currentProgress / RecordAndWebSocket.byteRate);
            } catch (Exception e) {
                Log.e("endEmitterWrong:", e.toString());
            }
        }
    };
}
