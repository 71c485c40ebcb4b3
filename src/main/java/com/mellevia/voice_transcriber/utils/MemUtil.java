/*
 * Wraps SharedPreferences string reads and writes, keeping the user cookie in one preference file
 * and the app mode in another. Writes use apply(), so later reads see the new value at once while
 * the disk write happens in the background.
 */
package com.mellevia.voice_transcriber.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.mellevia.voice_transcriber.request.RequestConstants;

/**
 * SharedPreferences 读写工具
 * user_info_sf: phone / appkey / cookie
 * app_info_sf:  model (APP模式)
 */
public class MemUtil {
    private static final String USER_INFO_SF = "user_info_sf";
    private static final String APP_INFO_SF = "app_info_sf";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_MODEL = "model";

    // 读取，不存在时返回 ""
    public static String readInfoBySharedPreference(String key, SharedPreferences sp) {
        return sp.getString(key, "");
    }

    public static void writeInfoBySharedPreference(String key, String value, SharedPreferences sp) {
        sp.edit().putString(key, value).apply();
    }

    // 批量写入，keys 与 values 一一对应
    public static void writeInfoBySharedPreference(String[] keys, String[] values, SharedPreferences sp) {
        // One editor collects every pair so that all keys land in a single apply. keys.length
        // drives the loop, so values must be at least as long.
        SharedPreferences.Editor editor = sp.edit();
        for (int i = 0; i < keys.length; i++) {
            editor.putString(keys[i], values[i]);
        }
        editor.apply();
    }

    public static String getCookie(Context context) {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO_SF, Context.MODE_PRIVATE);
        return readInfoBySharedPreference(KEY_COOKIE, sp);
    }

    // 未设置模式时写入标准模式
    public static void setBlankAPPMode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(APP_INFO_SF, Context.MODE_PRIVATE);
        // Only an empty value triggers the write, so an existing mode is kept. A missing key reads
        // as "" and counts as unset.
        if (readInfoBySharedPreference(KEY_MODEL, sp).equals("")) {
            writeInfoBySharedPreference(KEY_MODEL, RequestConstants.PROJECT_STANDARD, sp);
        }
    }

    // 返回 "listener"(标准) 或 "beta"(内测)
    public static String getAPPMode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(APP_INFO_SF, Context.MODE_PRIVATE);
        // Returns "" if setBlankAPPMode has not run yet.
        return readInfoBySharedPreference(KEY_MODEL, sp);
    }
}
