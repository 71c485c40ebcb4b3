/*
 * Receives a conversion outcome: the converted file, or the exception raised.
 */
package com.mellevia.voice_transcriber.androidaudioconverter.callback;

import java.io.File;

public interface IConvertCallback {
    void onSuccess(File convertedFile);

    void onFailure(Exception error);
}
