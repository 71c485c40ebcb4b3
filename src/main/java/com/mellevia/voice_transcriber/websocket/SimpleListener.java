/*
 * Gives every SocketListener callback an empty body, so a subclass overrides only the events it
 * needs and silently ignores the rest.
 */
package com.mellevia.voice_transcriber.websocket;

import com.mellevia.voice_transcriber.websocket.response.ErrorResponse;

/**
 * SocketListener 的空实现，按需重写
 */
public abstract class SimpleListener implements SocketListener {

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public <T> void onMessage(String message, T data) {
    }

    @Override
    public void onSendDataError(ErrorResponse errorResponse) {
    }
}
