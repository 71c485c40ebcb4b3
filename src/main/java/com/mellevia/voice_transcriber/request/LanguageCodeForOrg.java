/*
 * Fetches the parameters for the given project with OkHttp's enqueue and turns each language entry
 * into an ordered map of its fields, keyed by its "language" value. The response callback parses
 * the body and generate_map rebuilds language_map and urls_map as LinkedHashMaps.
 * getlanguageResultForOrg then receives them in the server's order. Network errors, error statuses
 * and parse failures go to getLanguageError instead, and all callbacks arrive on an OkHttp worker
 * thread.
 */
package com.mellevia.voice_transcriber.request;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageCodeForOrg {
    private LanguageCallback mResultsCallback;
    private String project;
    private JSONArray language_JSONArray;
    private JSONArray urls_JSONArray;
    /**
     * Rebuilt on each generate_map call in response order; maps already handed out are not changed
     * afterwards.
     */
    Map<String, Map<String, String>> language_map;
    Map<String,String> urls_map;

    public LanguageCodeForOrg(LanguageCallback mResultsCallback,String project) {
        this.mResultsCallback = mResultsCallback;
        this.project = project;
    }

    public interface LanguageCallback {
        void getlanguageResultForOrg(Map<String, Map<String, String>> language_map, Map<String, String> urls_map);
        void getLanguageError();
    }

    /**
     * Returns immediately; the outcome arrives later through LanguageCallback.
     */
    public void getLanguage() {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        Map<String, String> project_map = new HashMap();
        project_map.put("project",project);

        JSONObject project_json = new JSONObject(project_map);
        RequestBody requestBody = RequestBody.create(mediaType, project_json.toString());

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        //配置服务器端的get_parameter的请求地址
        final Request request = new Request.Builder()
                .post(requestBody)
                .url("http://203.0.113.10/v1/api/get_parameters")
                .build();
        //发起请求，根据响应状态处理结果。
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mResultsCallback.getLanguageError();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if(response.isSuccessful()) {
                        String result= response.body().string();
                        JSONObject params = new JSONObject(result);
                        language_JSONArray = params.getJSONArray("parameters");
                        urls_JSONArray = params.getJSONArray("urls");
                        generate_map();
                        mResultsCallback.getlanguageResultForOrg(language_map,urls_map);
                    }else {
                        // Read to the end so the body is released, though its content is unused.
                        response.body().string();
                        mResultsCallback.getLanguageError();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mResultsCallback.getLanguageError();
                }
            }
        });

    }

    /**
     * Precondition: both arrays come from a response. Non-object entries are skipped, and an entry
     * without "language" is stored under a null key.
     */
    public void  generate_map(){
        // 使用LinkedHashMap以保持服务器返回的顺序
        language_map=new LinkedHashMap<String,Map<String,String>>();
        urls_map = new LinkedHashMap<>();

        for(int i=0;i< language_JSONArray.length();i++){
            try {
                Map<String, String> lang_code = toStringMap(language_JSONArray.getJSONObject(i));
                String language =lang_code.get("language");
                // A repeated language keeps its first position but takes the later fields:
                // languages A, B, A give order A, B with A's second record.
                language_map.put(language, lang_code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for(int i=0;i< urls_JSONArray.length();i++){
            try {
                // An entry without "service_name" or "url" is skipped; a repeated name keeps its
                // first position and the last URL.
                urls_map.put(urls_JSONArray.getJSONObject(i).getString("service_name"), urls_JSONArray.getJSONObject(i).getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps keys in the order JSONObject.keys() yields them. Numbers and nested values become
     * text, and JSON null becomes Java null.
     */
    private static Map<String, String> toStringMap(JSONObject object) throws JSONException {
        Map<String, String> map = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            map.put(key, value == JSONObject.NULL ? null : value.toString());
        }
        return map;
    }
}
