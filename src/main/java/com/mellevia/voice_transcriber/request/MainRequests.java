/*
 * Makes account-related HTTP GET calls, each on its own new thread with a fresh OkHttpClient and
 * the session cookie as a header. Results are reported through TrafficCallback or, for logout,
 * only logged. Only the traffic-package success result is posted to the main looper; the other
 * callbacks run on the worker thread.
 */
package com.mellevia.voice_transcriber.request;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mellevia.voice_transcriber.utils.MemUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主界面各页面的网络请求：流量包、免费流量包、注销
 * 流量包列表的回调在主线程中执行（界面在其中修改列表数据），其余回调在工作线程中执行
 */
public class MainRequests {
    private static final String TAG = "MainRequests";

    public interface TrafficCallback {
        public void getTrafficPackagesSuccessed(String allTraffic, JSONArray data);

        public void getTrafficPackagesFailed(String msg);

        public void getTrafficPackagesError();

        public void getFreeInfoExist();

        public void getFreeInfoNotExist();
    }

    public interface HomeCallback {
        public void logoutSuccessed();

        public void logoutError();
    }

    /**
     * Builds a new client on every call, with 10-second connect and read timeouts.
     */
    private static OkHttpClient newClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 查询用户的流量包：剩余总量(available)和流量包列表(result)
     */
    public static void getTrafficPackages(String cookie, TrafficCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .addHeader("cookie", cookie)
                        .get()
                        .url(RequestConstants.GET_TRAFFIC_PACKAGE_URL)
                        .build();
                try {
                    Response response = newClient().newCall(request).execute();
                    // Non-2xx HTTP statuses report getTrafficPackagesError without reading the
                    // body.
                    if (!response.isSuccessful()) {
                        callback.getTrafficPackagesError();
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // A missing return_code or available field throws and ends in
                    // getTrafficPackagesError through the catch.
                    if (jsonObject.getString("return_code").equals("SUCCESS")) {
                        String available = jsonObject.getString("available");
                        // A missing "result" array becomes an empty array, so the callback never
                        // receives null data.
                        JSONArray packages = jsonObject.optJSONArray("result");
                        if (packages == null) {
                            packages = new JSONArray();
                        }
                        // packages is reassigned above, so this final copy is what the anonymous
                        // Runnable can capture.
                        JSONArray result = packages;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.getTrafficPackagesSuccessed(available, result);
                            }
                        });
                    } else {
                        //例如：无流量包信息
                        callback.getTrafficPackagesFailed(jsonObject.optString("return_msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.getTrafficPackagesError();
                }
            }
        }).start();
    }

    /**
     * 查询是否有可领取的免费流量包
     */
    public static void getFreeInfo(String cookie, TrafficCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .addHeader("cookie", cookie)
                        .get()
                        .url(RequestConstants.GET_FREE_PACKAGES_URL)
                        .build();
                try {
                    Response response = newClient().newCall(request).execute();
                    // Non-2xx responses and exceptions produce no callback at all.
                    if (response.isSuccessful()) {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        JSONArray packages = jsonObject.optJSONArray("packages");
                        // Reports "exist" only when return_code is SUCCESS and "packages" has at
                        // least one entry; a missing or empty array reports "not exist".
                        if (jsonObject.getString("return_code").equals("SUCCESS")
                                && packages != null && packages.length() > 0) {
                            callback.getFreeInfoExist();
                        } else {
                            callback.getFreeInfoNotExist();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 注销：清除本地登录信息，并通知服务器（不等待结果）
     */
    public static void logout(SharedPreferences spf) {
        // The cookie is read before the stored values are cleared, so the server request still
        // carries the old session.
        String cookie = MemUtil.readInfoBySharedPreference("cookie", spf);
        // Clears phone, appkey and cookie synchronously on the caller's thread, so local logout
        // takes effect even if the request fails.
        MemUtil.writeInfoBySharedPreference(
                new String[]{"phone", "appkey", "cookie"},
                new String[]{"", "", ""},
                spf
        );
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .addHeader("cookie", cookie)
                        .get()
                        .url(RequestConstants.LOGOUT_URL)
                        .build();
                try {
                    Response response = newClient().newCall(request).execute();
                    // Only the HTTP status is logged; failures are printed and otherwise ignored.
                    Log.i(TAG, "logout: " + response.code());
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
