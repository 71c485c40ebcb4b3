/*
 * Owns one OkHttp WebSocket to a fixed URL and reports its events through ResponseDispatcher to
 * the listeners in mDelivery. start marks the manager running and connects. InnerListener receives
 * open, message, close and failure events for the current socket. When a connection ends, it is
 * either handed to the ReconnectManager, which later calls reconnect, or reported as a final
 * onDisconnect. The socket reference and flags are shared between caller threads and OkHttp's
 * callback thread, so they are volatile and changed together under the manager's lock.
 */
package com.mellevia.voice_transcriber.websocket;

import android.util.Log;

import com.mellevia.voice_transcriber.websocket.response.ErrorResponse;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * 基于 OkHttp WebSocket 的连接管理
 */
public class WebSocketManager {
    private static final String TAG = "WebSocketManager";

    private final WebSocketSetting mSetting;
    // 把消息分发给所有监听
    public final ResponseDelivery mDelivery = new ResponseDelivery();

    private volatile WebSocket mWebSocket;      // 当前连接（连接中或已连接）
    private volatile boolean connected;
    private volatile boolean running;           // 已 start 且未主动断开
    private volatile ReconnectManager mReconnectManager;

    public WebSocketManager(String url) {
        this.mSetting = new WebSocketSetting(url);
    }

    public WebSocketSetting getSetting() {
        return mSetting;
    }

    /**
     * 开始连接
     */
    public void start() {
        running = true;
        // Registering with WebSocketHandler lets a restored network restart this manager's dropped
        // connection.
        WebSocketHandler.addManager(this);
        connect();
    }

    public boolean isConnect() {
        return connected;
    }

    public void send(String text) {
        // Read once into a local, so a concurrent disConnect that nulls the field cannot slip in
        // between the null check and the send.
        WebSocket ws = mWebSocket;
        // Not yet open, already ended, or OkHttp's send returning false are all reported the same
        // way: an onSendDataError carrying the unsent text, rather than an exception.
        if (!connected || ws == null || !ws.send(text)) {
            mSetting.getResponseDispatcher().onSendDataError(new ErrorResponse("send text failed", text), mDelivery);
        }
    }

    public void send(byte[] bytes) {
        WebSocket ws = mWebSocket;
        if (!connected || ws == null || !ws.send(ByteString.of(bytes))) {
            mSetting.getResponseDispatcher().onSendDataError(new ErrorResponse("send bytes failed", bytes), mDelivery);
        }
    }

    public void addListener(SocketListener listener) {
        mDelivery.addListener(listener);
    }

    public void removeListener(SocketListener listener) {
        mDelivery.removeListener(listener);
    }

    /**
     * 设置重连管理，null 表示断开后不再重连
     */
    public void setReconnectManager(ReconnectManager reconnectManager) {
        ReconnectManager old = mReconnectManager;
        // The previous reconnect manager is stopped only when a different one replaces it, so
        // setting the same instance again leaves a pending reconnect running.
        if (old != null && old != reconnectManager) old.stopReconnect();
        mReconnectManager = reconnectManager;
    }

    /**
     * 主动断开，不再重连
     */
    public void disConnect() {
        WebSocket ws;
        // The socket is detached under the lock before it is closed. The close callbacks that
        // follow then no longer match mWebSocket, and onConnectionEnd ignores them: no reconnect
        // and no onDisconnect.
        synchronized (this) {
            running = false;
            connected = false;
            ws = mWebSocket;
            mWebSocket = null;
        }
        ReconnectManager reconnectManager = mReconnectManager;
        if (reconnectManager != null) reconnectManager.stopReconnect();
        // 1000 is the WebSocket normal-closure code. The close call is made outside the lock.
        if (ws != null) ws.close(1000, null);
    }

    /**
     * 断开并释放
     */
    public void destroy() {
        disConnect();
        mDelivery.clear();
        WebSocketHandler.removeManager(this);
    }

    /**
     * 重连（由重连管理调用）
     */
    void reconnect() {
        // A reconnect that fires after disConnect does nothing, because running is already false.
        if (running) connect();
    }

    /**
     * 网络恢复时，已断开的连接重新连接
     */
    void onNetworkAvailable() {
        ReconnectManager reconnectManager = mReconnectManager;
        synchronized (this) {
            // Only a running manager that has no socket and has a reconnect manager restarts. A
            // socket that is still connecting or already open makes this a no-op.
            if (!running || mWebSocket != null || reconnectManager == null) return;
        }
        reconnectManager.startReconnect();
    }

    private synchronized void connect() {
        // A socket that is connecting or open blocks a second one, so repeated reconnect calls
        // create at most one connection.
        if (mWebSocket != null) return;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(mSetting.getConnectUrl()).build();
        // newWebSocket returns before the handshake. The socket is stored first, so each
        // InnerListener callback can be matched against it.
        mWebSocket = client.newWebSocket(request, new InnerListener());
    }

    /**
     * 连接结束（关闭或失败）
     */
    private void onConnectionEnd(WebSocket webSocket) {
        synchronized (this) {
            // Events from a socket that is no longer current are dropped. That covers one replaced
            // by a reconnect or detached by disConnect. As a result, onClosing followed by
            // onClosed is handled only once.
            if (webSocket != mWebSocket) return;
            mWebSocket = null;
            connected = false;
            if (!running) return;
        }
        ReconnectManager reconnectManager = mReconnectManager;
        if (reconnectManager != null) {
            reconnectManager.startReconnect();
        } else {
            // With no reconnect manager, the end is final: running is cleared and listeners get a
            // single onDisconnect.
            running = false;
            mSetting.getResponseDispatcher().onDisconnect(mDelivery);
        }
    }

    private class InnerListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (WebSocketManager.this) {
                // A late onOpen from a replaced socket leaves connected unchanged and notifies
                // nobody.
                if (webSocket != mWebSocket) return;
                connected = true;
            }
            Log.i(TAG, "onOpen: " + mSetting.getConnectUrl());
            ReconnectManager reconnectManager = mReconnectManager;
            if (reconnectManager != null) reconnectManager.onConnected();
            mSetting.getResponseDispatcher().onConnected(mDelivery);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (webSocket != mWebSocket) return;
            mSetting.getResponseDispatcher().onMessage(text, mDelivery);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Log.i(TAG, "onClosing: " + code + " " + reason);
            // Answers the server's close frame with a normal close, then treats the connection as
            // ended right away. When onClosed arrives later, it finds mWebSocket already cleared
            // and returns.
            webSocket.close(1000, null);
            onConnectionEnd(webSocket);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            onConnectionEnd(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.e(TAG, "onFailure: " + t);
            onConnectionEnd(webSocket);
        }
    }
}
