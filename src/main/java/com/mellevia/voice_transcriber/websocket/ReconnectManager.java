/*
 * Contract between a WebSocket connection and its reconnect policy, plus the listener through
 * which the policy reports starting, succeeding or giving up.
 */
package com.mellevia.voice_transcriber.websocket;

/**
 * 重连管理
 */
public interface ReconnectManager {

    /**
     * 连接意外断开或重连失败时调用：开始重连或安排下一次重连
     */
    void startReconnect();

    /**
     * 连接已打开
     */
    void onConnected();

    /**
     * 停止重连
     */
    void stopReconnect();

    interface OnConnectListener {
        /**
         * 重连成功
         */
        void onConnected();

        /**
         * 重连失败，放弃
         */
        void onDisconnect();

        /**
         * 开始重连
         */
        void onReconnecting();
    }
}
