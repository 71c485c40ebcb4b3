/*
 * Receives a load outcome: plain success, or the exception that occurred.
 */
package com.mellevia.voice_transcriber.androidaudioconverter.callback;

public interface ILoadCallback {
    void onSuccess();

    void onFailure(Exception error);
}
