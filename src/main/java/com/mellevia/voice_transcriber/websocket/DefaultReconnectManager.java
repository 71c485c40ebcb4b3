/*
 * Schedules delayed reconnect attempts for a WebSocketManager and reports progress to an
 * OnConnectListener. Each startReconnect call arms at most one attempt, on a daemon thread that
 * waits 1.5 s and then calls reconnect(). A generation counter, bumped by onConnected and
 * stopReconnect, cancels attempts that are already waiting.
 */
package com.mellevia.voice_transcriber.websocket;

import android.util.Log;

/**
 * 断开后间隔一段时间重连，超过次数则放弃
 */
public class DefaultReconnectManager implements ReconnectManager {
    private static final String TAG = "ReconnectManager";
    private static final int MAX_RECONNECT_COUNT = 3;    // 最多重连次数
    private static final long RECONNECT_DELAY = 1500;     // 每次重连前等待(ms)

    private final WebSocketManager mManager;
    private final OnConnectListener mListener;

    private boolean reconnecting;
    private boolean pending;    // 已安排了一次重连
    private int count;
    private int generation;     // 停止重连后，已安排的重连作废

    public DefaultReconnectManager(WebSocketManager manager, OnConnectListener listener) {
        this.mManager = manager;
        this.mListener = listener;
    }

    @Override
    public void startReconnect() {
        boolean first = false;
        boolean giveUp = false;
        final int gen;
        synchronized (this) {
            // A second call while an attempt is waiting is ignored, so repeated failure events do
            // not stack attempts.
            if (pending) return;
            if (!reconnecting) {
                reconnecting = true;
                count = 0;
                first = true;
            }
            // Trace: calls 1 to 3 raise count to 3 and each arms an attempt. A fourth call, after
            // the third attempt fails, gives up and reports onDisconnect.
            if (count >= MAX_RECONNECT_COUNT) {
                reconnecting = false;
                giveUp = true;
            } else {
                count++;
                pending = true;
            }
            gen = generation;
        }
        // Listener callbacks run after the lock is released.
        if (first) mListener.onReconnecting();
        if (giveUp) {
            Log.e(TAG, "重连失败，放弃");
            mListener.onDisconnect();
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(RECONNECT_DELAY);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (DefaultReconnectManager.this) {
                    // An attempt armed before a stop or a success sees a changed generation and
                    // exits without reconnecting.
                    if (gen != generation || !reconnecting) return;
                    pending = false;
                    Log.e(TAG, "重连第" + count + "次");
                }
                mManager.reconnect();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onConnected() {
        synchronized (this) {
            // A connection that was not preceded by startReconnect is not reported to the
            // listener.
            if (!reconnecting) return;
            reconnecting = false;
            pending = false;
            generation++;
        }
        mListener.onConnected();
    }

    @Override
    public synchronized void stopReconnect() {
        reconnecting = false;
        pending = false;
        generation++;
    }
}
