/*
 * Hands each connection event to the given ResponseDelivery, which is the one path
 * WebSocketManager uses to reach listeners. A text message is passed as both the raw text and the
 * data argument.
 */
package com.mellevia.voice_transcriber.websocket;

import com.mellevia.voice_transcriber.websocket.response.ErrorResponse;

/**
 * 把连接事件交给分发器
 */
public class ResponseDispatcher {

    void onConnected(ResponseDelivery delivery) {
        delivery.onConnected();
    }

    public void onDisconnect(ResponseDelivery delivery) {
        delivery.onDisconnect();
    }

    void onMessage(String message, ResponseDelivery delivery) {
        delivery.onMessage(message, message);
    }

    void onSendDataError(ErrorResponse errorResponse, ResponseDelivery delivery) {
        delivery.onSendDataError(errorResponse);
    }
}
