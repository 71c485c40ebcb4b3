// Stand-in for the Tencent QQ SDK (not served by any package registry): only the members this app calls.
package com.tencent.tauth;

import android.content.Context;
import android.content.Intent;

/**
 * Entry point of the QQ SDK. This stand-in starts no SDK request and talks to
 * no server; it only keeps the app id and hands activity results back to the listener.
 */
public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    /** Returns an instance for the app id; null without a context. */
    public static Tencent createInstance(String appId, Context context) {
        if (context == null) {
            return null;
        }
        return new Tencent(appId);
    }

    /**
     * Passes an activity result to the listener if it belongs to an SDK request.
     * No SDK request is ever started here, so nothing is handled: returns false.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        return false;
    }

    /** Reports a returned result: no data means cancelled; otherwise the SDK is unavailable. */
    public static void handleResultData(Intent data, IUiListener listener) {
        if (listener == null) {
            return;
        }
        if (data == null) {
            listener.onCancel();
        } else {
            listener.onError(new UiError(-1, "QQ SDK not available", null));
        }
    }
}
