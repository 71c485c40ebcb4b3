/*
 * Holds the fixed URL a WebSocketManager connects to, together with the single ResponseDispatcher
 * that routes every event from that manager.
 */
package com.mellevia.voice_transcriber.websocket;

/**
 * WebSocket 连接配置
 */
public class WebSocketSetting {
    private final String connectUrl;
    private final ResponseDispatcher responseDispatcher = new ResponseDispatcher();

    WebSocketSetting(String connectUrl) {
        this.connectUrl = connectUrl;
    }

    String getConnectUrl() {
        return connectUrl;
    }

    public ResponseDispatcher getResponseDispatcher() {
        return responseDispatcher;
    }
}
