/*
 * Describes a failed send. WebSocketManager fills it with a short description and the unsent
 * String or byte[], and listeners receive it in onSendDataError. toString shows only the
 * description.
 */
package com.mellevia.voice_transcriber.websocket.response;

/**
 * 发送数据失败时的信息
 */
public class ErrorResponse {
    private final String description;
    private final Object requestData;

    public ErrorResponse(String description, Object requestData) {
        this.description = description;
        this.requestData = requestData;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 发送失败的数据（String 或 byte[]）
     */
    public Object getRequestData() {
        return requestData;
    }

    @Override
    public String toString() {
        return "ErrorResponse{" + description + "}";
    }
}
