/*
 * Fans each connection event out to every SocketListener added to it, so a WebSocketManager keeps
 * one ResponseDelivery and any number of callers can listen. Listeners are called in the order
 * they were added. Adding the same listener twice has no effect, so it is still called once per
 * event.
 */
package com.mellevia.voice_transcriber.websocket;

import com.mellevia.voice_transcriber.websocket.response.ErrorResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 把事件分发给所有已添加的监听
 */
public class ResponseDelivery implements SocketListener {
    /**
     * Copy-on-write, so each loop walks a snapshot: a listener that adds or removes listeners from
     * inside a callback does not break the loop in progress.
     */
    private final List<SocketListener> mListeners = new CopyOnWriteArrayList<>();

    void addListener(SocketListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    void removeListener(SocketListener listener) {
        mListeners.remove(listener);
    }

    void clear() {
        mListeners.clear();
    }

    @Override
    public void onConnected() {
        for (SocketListener listener : mListeners) listener.onConnected();
    }

    @Override
    public void onDisconnect() {
        for (SocketListener listener : mListeners) listener.onDisconnect();
    }

    @Override
    public <T> void onMessage(String message, T data) {
        for (SocketListener listener : mListeners) listener.onMessage(message, data);
    }

    @Override
    public void onSendDataError(ErrorResponse errorResponse) {
        for (SocketListener listener : mListeners) listener.onSendDataError(errorResponse);
    }
}
