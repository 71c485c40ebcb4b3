/*
 * Restores a session at startup. getSession sends the cookie stored under "cookie" in the given
 * SharedPreferences. When the server accepts it, the method overwrites phone, appkey and cookie
 * with the values the server returns. SessionCallback reports the outcome: failed for an ERROR
 * code or an unreadable reply, error for a transport failure, and successed once the new values
 * are saved.
 */
package com.mellevia.voice_transcriber.request;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mellevia.voice_transcriber.MyApp;
import com.mellevia.voice_transcriber.utils.MemUtil;
import com.mellevia.voice_transcriber.utils.mJsonRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StartRequests {
    public interface SessionCallback {
        public void getSessionSuccessed();

        public void getSessionFailed();

        public void getSessionError();
    }

    public static void getSession(SessionCallback callback, SharedPreferences sp, Context context) {
        RequestQueue queue = MyApp.getInstance().getRequestQueue();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String returnCode = response.getString("return_code");
                    // Only the exact text ERROR means the session was rejected; any other code is
                    // treated as valid and must carry Cookie, appkey and phone, or the catch
                    // reports getSessionFailed.
                    if (returnCode.equals("ERROR")) {
                        callback.getSessionFailed();
                    } else {
                        String cookie = response.getString("Cookie");
                        String appkey = response.getString("appkey");
                        String phone = response.getString("phone");
//                        获取服务器上的cookie，存进本地内存
                        MemUtil.writeInfoBySharedPreference(
                                new String[]{"phone", "appkey", "cookie"},
                                new String[]{phone, appkey, cookie},
                                sp
                        );
                        // Runs only after all three values are written, so the caller can read
                        // them straight away.
                        callback.getSessionSuccessed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.getSessionFailed();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures land here, apart from getSessionFailed, which covers
                // server rejections and parse errors.
                callback.getSessionError();
            }
        };
        mJsonRequest jsonObjectRequest = new mJsonRequest(RequestConstants.GET_SESSION_URL, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
//                从内存中获取cookie信息
                String cookie = MemUtil.readInfoBySharedPreference("cookie", sp);
                // With no stored cookie, the default headers go out and the request carries no
                // session.
                if (!cookie.equals("")) {
                    HashMap<String, String> maps = new HashMap<>();
                    maps.put("Cookie", cookie);
                    return maps;
                } else {
                    return super.getHeaders();
                }
            }
        };
        queue.add(jsonObjectRequest);
    }


}
