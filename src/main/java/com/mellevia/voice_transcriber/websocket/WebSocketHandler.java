/*
 * Keeps one process-wide connectivity receiver. When the network comes back, it asks each
 * registered WebSocketManager to reconnect if that manager has lost its socket. Managers join
 * through addManager in start and leave through removeManager in destroy. The receiver is
 * registered separately, and a second register or unregister call does nothing.
 */
package com.mellevia.voice_transcriber.websocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.mellevia.voice_transcriber.utils.WebSocketUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 监听网络变化，网络恢复时让断开的连接重连
 */
public class WebSocketHandler {
    private static final String TAG = "WebSocketHandler";

    /**
     * Static, so the single receiver reaches every manager. Copy-on-write, so a manager can be
     * removed while onReceive is iterating.
     */
    private static final List<WebSocketManager> sManagers = new CopyOnWriteArrayList<>();
    private static NetworkChangedReceiver sReceiver;

    static void addManager(WebSocketManager manager) {
        if (!sManagers.contains(manager)) sManagers.add(manager);
    }

    static void removeManager(WebSocketManager manager) {
        sManagers.remove(manager);
    }

    public static synchronized void registerNetworkChangedReceiver(Context context) {
        if (sReceiver != null) return;
        sReceiver = new NetworkChangedReceiver();
        // Registered on the application context, so the receiver's lifetime is not tied to the
        // Context passed in.
        context.getApplicationContext().registerReceiver(sReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized void unregisterNetworkChangedReceiver(Context context) {
        if (sReceiver == null) return;
        try {
            context.getApplicationContext().unregisterReceiver(sReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unregisterNetworkChangedReceiver: " + e.getMessage());
        }
        sReceiver = null;
    }

    private static class NetworkChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky connectivity broadcast delivered at registration time is skipped, so
            // registering alone never triggers reconnects.
            if (isInitialStickyBroadcast()) return;
            if (!WebSocketUtil.isNetworkAvailable(context)) {
                Log.e(TAG, "网络不可用");
                return;
            }
            for (WebSocketManager manager : sManagers) {
                manager.onNetworkAvailable();
            }
        }
    }
}
