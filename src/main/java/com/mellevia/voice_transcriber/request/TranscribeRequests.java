/*
 * Makes the balance and translation requests used during transcription. getSurplus runs a blocking
 * OkHttp GET on its own thread and hands each result back through Activity.runOnUiThread, so
 * callers must pass an Activity as context. getTranslationResult posts one text segment as JSON on
 * the shared Volley queue from MyApp. Both requests carry the cookie returned by
 * MemUtil.getCookie. Tag-like markup is stripped from the translation before the success callback
 * receives it.
 */
package com.mellevia.voice_transcriber.request;

import android.app.Activity;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mellevia.voice_transcriber.MyApp;
import com.mellevia.voice_transcriber.utils.MemUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TranscribeRequests {
    /**
     * The String form of translateError passes on the server's return_msg; the form with no
     * argument covers transport errors and replies that are not well formed.
     */
    public interface TranslationCallback {
        public void translateError(String msg);

        public void translateError();

        public void translatSuccess(String translationResult);
    }

    /**
     * Exactly one of these is expected per query: a positive balance, an empty or used-up package,
     * or a failed query.
     */
    public interface GetSurplusCallback {
        public void surplusSufficient(float surplus);

        public void surplusInsufficient();

        public void querySurplusError();
    }

    public static void getSurplus(Context context, GetSurplusCallback callback) {
        // Captured once on the caller's thread; the worker thread reuses this value rather than
        // reading the cookie again.
        String cookie = MemUtil.getCookie(context);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // execute() below blocks for up to the 10-second connect and read timeouts, which
                // is why the client is used on a separate thread.
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder()
                        .addHeader("cookie", cookie)
                        .get()
                        .url(RequestConstants.GET_TRAFFIC_PACKAGE_URL)
                        .build();
                Call call = okHttpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String responseString = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseString);
                        // For example, "available":"12" parses to 12.0f and reports sufficient,
                        // while "-1" or "0" reports insufficient; a missing available field throws
                        // JSONException and ends in querySurplusError.
                        if (jsonObject.getString("return_code").equals("SUCCESS")) {
                            String availableString = jsonObject.getString("available");
                            float surplus = Float.parseFloat(availableString);
                            if (surplus > 0) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.surplusSufficient(surplus);
                                    }
                                });
                            } else {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.surplusInsufficient();
                                    }
                                });
                            }
                        }
//                        无流量包
                        String message = jsonObject.optString("return_msg");
                        // Evaluated after the SUCCESS branch as well. A return_msg containing the
                        // no-package text reports insufficient. Otherwise, a return_code other
                        // than SUCCESS reports a query error. A SUCCESS reply without that text
                        // adds no further callback.
                        if (message.contains("无流量包信息")) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.surplusInsufficient();
                                }
                            });
                        } else if (!jsonObject.getString("return_code").equals("SUCCESS")) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.querySurplusError();
                                }
                            });
                        }
                    } else {
                        // A non-2xx status releases the connection without reading the body and
                        // reports a query error.
                        response.close();
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.querySurplusError();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception, from the network, JSON parsing or the float conversion, is
                    // reported the same way, on the UI thread.
                    e.printStackTrace();
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.querySurplusError();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * The body includes fixed fields type "3" and model "llm"; the segment index is converted to a
     * string and sent as endtime, with the title as filename.
     */
    public static void getTranslationResult(Context context, String srcCode, String tgtCode, String srcText, String title, int segmentIndex, TranslationCallback callback) {
        RequestQueue queue = MyApp.getInstance().getRequestQueue();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("src", srcCode);
            jsonObject.put("tgt", tgtCode);
            jsonObject.put("text", srcText);
            jsonObject.put("type", "3");
            jsonObject.put("filename", title);
            jsonObject.put("endtime", String.valueOf(segmentIndex));
            jsonObject.put("model", "llm");
        } catch (JSONException e) {
            // A failed put is only logged; the request is still queued with the fields set so far.
            e.printStackTrace();
        }

        com.android.volley.Response.Listener<JSONObject> listener = new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A return_code counts as an error when it contains ERROR anywhere; without
                    // return_code, the reply is read as a success.
                    if (response.has("return_code") && response.getString("return_code").contains("ERROR")) {
                        callback.translateError(response.getString("return_msg"));
                    } else {
                        // Removes every "<...>" span with a lazy match, e.g. "a<br>b" becomes
                        // "ab"; without a result field, the JSONException path calls
                        // translateError().
                        String result = response.getString("result").replaceAll("<.*?>", "");
                        callback.translatSuccess(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.translateError();
                }
            }
        };
        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.translateError();
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(
                com.android.volley.Request.Method.POST,
                RequestConstants.TRANSLATION_URL,
                jsonObject,
                listener,
                errorListener

        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Evaluated each time Volley asks for headers, so it uses the cookie as it is at
                // send time.
                String cookie = MemUtil.getCookie(context);
                if (!cookie.equals("")) {
                    HashMap<String, String> maps = new HashMap<>();
                    maps.put("Cookie", cookie);
                    return maps;
                } else {
                    return super.getHeaders();
                }
            }

            @Override
            protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    response.headers.put("HTTP.CONTENT_TYPE", "utf-8");
                    // The raw bytes are always decoded as UTF-8; invalid JSON yields a ParseError,
                    // which Volley routes to errorListener and so to translateError().
                    String jsonString = new String(response.data, "utf-8");
                    return com.android.volley.Response.success(new JSONObject(jsonString),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException | JSONException e) {
                    return com.android.volley.Response.error(new ParseError(e));
                }

            }
        };
        queue.add(request);
    }
}
