package com.mellevia.voice_transcriber.websocket;

import com.mellevia.voice_transcriber.websocket.response.ErrorResponse;

/**
 * WebSocket 事件监听
 */
public interface SocketListener {

    /**
     * 连接已打开
     */
    void onConnected();

    /**
     * 连接已断开（不再重连）
     */
    void onDisconnect();

    /**
     * 收到文本消息
     *
     * @param message 原始文本
     * @param data    消息数据（文本消息即原文）
     */
    <T> void onMessage(String message, T data);

    /**
     * 数据发送失败
     */
    void onSendDataError(ErrorResponse errorResponse);
}
