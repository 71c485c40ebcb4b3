/*
 * Checks that FFmpeg runs by executing "-version" on the calling thread. A return code of 0 calls
 * onSuccess; any other code, or any exception, calls onFailure before load returns.
 */
package com.mellevia.voice_transcriber.androidaudioconverter;

import android.content.Context;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.mellevia.voice_transcriber.androidaudioconverter.callback.ILoadCallback;

/**
 * 音频格式转换工具：检查FFmpeg是否可用
 */
public class AndroidAudioConverter {

    public static void load(Context context, ILoadCallback callback) {
        try {
            int returnCode = FFmpeg.execute(new String[]{"-version"});
            if (returnCode == 0) {
                callback.onSuccess();
            } else {
                callback.onFailure(new Exception("FFmpeg unavailable, return code: " + returnCode));
            }
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }
}
