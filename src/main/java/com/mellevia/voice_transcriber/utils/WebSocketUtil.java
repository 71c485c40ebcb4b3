/*
 * Network helpers: a check of the device's active network, and a background request to the session
 * URL that shows a toast when the server cannot be reached. There is also a factory that registers
 * the network-change receiver before creating a WebSocketManager.
 */
package com.mellevia.voice_transcriber.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.mellevia.voice_transcriber.R;
import com.mellevia.voice_transcriber.request.RequestConstants;
import com.mellevia.voice_transcriber.websocket.WebSocketHandler;
import com.mellevia.voice_transcriber.websocket.WebSocketManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebSocketUtil {

    /**
     * 当前是否有可用网络
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Reports only the system's view of the active network, not whether the server answers.
        return info != null && info.isConnected();
    }

    /**
     * 检查能否连到服务器，连不上时提示
     */
    public static void isNetRealConnect(final Activity activity) {
        // The request runs on a new thread because OkHttp's execute() blocks, and Android forbids
        // network calls on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder().get().url(RequestConstants.GET_SESSION_URL).build();
                try {
                    Response response = client.newCall(request).execute();
                    // Any HTTP response, whatever its status code, counts as reachable. It is
                    // closed at once to release the connection.
                    response.close();
                } catch (IOException e) {
                    Log.e("WebSocketUtil", "isNetRealConnect: " + e.getMessage());
                    // Only an IOException, such as a timeout after 5 seconds, triggers the toast.
                    // The toast is posted to the UI thread because it must be shown there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, R.string.network_check_connect, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 创建 WebSocket 连接管理，并监听网络变化
     */
    public static WebSocketManager getWSManager(String url, Activity activity) {
        WebSocketHandler.registerNetworkChangedReceiver(activity);
        return new WebSocketManager(url);
    }
}
