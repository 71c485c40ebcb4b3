/*
 * Shows a toast with the given text at short or long duration; nothing is kept between calls.
 */
package com.mellevia.voice_transcriber.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    // 短时提示
    public static void showToastByTime(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    // 长时提示
    public static void showToastLongTime(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
