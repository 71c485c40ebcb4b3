/*
 * Wraps the two Volley calls used to sign in. getVerificationCode asks the server to send a code
 * to a phone number and saves the cookie it returns. login then posts the phone number and that
 * code, and sends the saved cookie as a header. On success, login writes phone, appkey and cookie
 * to the given SharedPreferences before it notifies the caller, so later requests that read the
 * "cookie" key pick up the new session. Both methods make a new request queue on each call and
 * report outcomes only through their callback interfaces.
 */
package com.mellevia.voice_transcriber.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.mellevia.voice_transcriber.utils.MemUtil;
import com.mellevia.voice_transcriber.utils.mJsonRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequests  {

    /**
     * loginFailed carries the server's return_msg when return_code is ERROR, loginError carries a
     * transport or JSON-parsing message, and loginSuccessed carries the values that were just
     * saved.
     */
    public interface LoginCallback {
        public void loginError(String error);

        public void loginFailed(String msg);

        public void loginSuccessed(String cookie, String phone, String appkey);
    }

    /**
     * Builds the body {phone, code, type:"1"} from a map; the method returns at once, and the
     * callback runs later when Volley delivers the response.
     */
    public static void login(String phone, String code, Context context, LoginCallback callback, SharedPreferences spf) {
        RequestQueue queue = Volley.newRequestQueue(context);
        Map<String, String> mapInfo = new HashMap<>();
        mapInfo.put("phone", phone);
        mapInfo.put("code", code);
        mapInfo.put("type", "1");
        JSONObject jsonObject = new JSONObject(mapInfo);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any return_code other than exactly "ERROR" counts as success, so a reply
                    // without a Cookie, phone or appkey field ends in the JSONException branch
                    // instead.
                    if (response.getString("return_code").equals("ERROR")) {
                        String errorMsg = response.getString("return_msg");
                        callback.loginFailed(errorMsg);

                    } else {
                        String newCookie = response.getString("Cookie");
                        String newPhone = response.getString("phone");
                        String appkey = response.getString("appkey");
                        // The values are saved before the callback runs, so code reacting to
                        // loginSuccessed can already read them from spf.
                        MemUtil.writeInfoBySharedPreference(
                                new String[]{"phone", "appkey", "cookie"},
                                new String[]{newPhone, appkey, newCookie},
                                spf
                        );
                        callback.loginSuccessed(newCookie, newPhone, appkey);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.loginError(e.getMessage());
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Some Volley errors carry no message, and a null is passed on to loginError
                // unchanged.
                String errorMessage = error.getMessage();
                callback.loginError(errorMessage);
            }
        };
        mJsonRequest request = new mJsonRequest(RequestConstants.LOGIN_URL, jsonObject, listener, errorListener){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Reads the value stored under "cookie", which getVerificationCode writes; when it
                // is empty, the default headers are used and no Cookie header is sent.
                String cookie = MemUtil.readInfoBySharedPreference("cookie", spf);
                if (!cookie.equals("")) {
                    HashMap<String, String> maps = new HashMap<>();
                    maps.put("Cookie", cookie);
                    return maps;
                } else {
                    return super.getHeaders();
                }
            }
        };
        queue.add(request);
    }

    public interface VerficationCodeCallback {
        public void sendFailed();

        public void sendSuccessed();
    }

    public static void getVerificationCode(String phoneNum, VerficationCodeCallback callback, Context context, SharedPreferences spf) {
        RequestQueue queue = Volley.newRequestQueue(context);
        // The phone number is added straight onto the end of the URL, and the request carries no
        // body.
        String url = RequestConstants.GET_VERIFICATION_CODE_URL + phoneNum;
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    String result = response.get("result").toString();
                    // The cookie is saved before the result text is checked, so it is kept even
                    // when sending failed; a missing result or Cookie field throws and ends in
                    // sendFailed.
                    String cookie = response.get("Cookie").toString();
                    MemUtil.writeInfoBySharedPreference("cookie", cookie, spf);
                    Log.e("getVerificationCode", "onResponse: cookie received");
                    // Only the two fixed result texts trigger a callback; any other text leaves
                    // the caller without a notification.
                    if (result.equals("发送成功")) {
                        callback.sendSuccessed();
                    } else if (result.equals("发送失败")) {
                        callback.sendFailed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.sendFailed();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorInfo = error.getMessage();
                callback.sendFailed();
            }
        };
        mJsonRequest request = new mJsonRequest(url, null, listener, errorListener);
        queue.add(request);
    }

}
