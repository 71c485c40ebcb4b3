/*
 * Fetches language and service-URL parameters for the constructor's project with one blocking
 * request on a new thread, then hands the results to ResultsCallback. Each generate_map call
 * builds fresh local maps, so nothing carries over between requests. Success reports "OK" with
 * both maps, and any failure reports an "ERROR:" message with null maps. The callback runs on the
 * worker thread.
 */
package com.mellevia.voice_transcriber.request;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该方法用于获取服务器端的语言代码，通过线程访问服务中事先部署好的get_parameters的请求，
 */


public class LanguageCodeBack {
    private ResultsCallback mResultsCallback;
    private Context context;
    /**
     * Sent as the "project" field of the JSON request body.
     */
    private String project;
    /**
     * Set from a successful response just before generate_map reads it.
     */
    private JSONArray language_JSONArray;
    private JSONArray urls_JSONArray;


    public LanguageCodeBack(ResultsCallback mResultsCallback,Context context,String project) {
        this.mResultsCallback = mResultsCallback;
        this.context = context;
        this.project = project;
    }

    public interface ResultsCallback {
        void language_code_result(Map<Integer, List<String>> language_map,Map<String, String> urls_map,String mesg);
    }

    /**
     * Returns at once; the request and the callback happen on a new thread.
     */
    public void  get_language(){
        new Thread(new Runnable() {
            @Override
            public void run() {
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
                try {
                    Response response = call.execute();
                    if(response.isSuccessful()) {
                        String result= response.body().string();
                        JSONObject params = new JSONObject(result);
                        language_JSONArray = params.getJSONArray("parameters");
                        urls_JSONArray = params.getJSONArray("urls");
                        generate_map();
                    }else {
                        String result= response.body().string();
                        // An error status is read as JSON with an "error" field; a body that does
                        // not parse ends in the catch below instead.
                        JSONObject params = new JSONObject(result);
                        mResultsCallback.language_code_result(null,null, "ERROR:"+params.get("error").toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Timeouts, unparsable bodies and missing "parameters" or "urls" are reported
                    // here with null maps.
                    mResultsCallback.language_code_result(null,null, "ERROR:"+e);
                }
            }
        }).start();
    }

    /**
     * Precondition: both arrays come from a response. If several entries share an "order", the
     * last one wins.
     */
    public void  generate_map(){
        Map<Integer, List<String>> language_map = new HashMap<>();
        Map<String,String> urls_map =new HashMap<>();

        for(int i=0;i< language_JSONArray.length();i++){
            try {
                // Positions: 0 language, 1 nmt_code, 2 asr_code, 3 tts_code, 4 sound_male, 5
                // sound_female, 6 language2, 7 res. Any absent key, "order" included, throws
                // JSONException and drops only that entry.
                List<String> lang_code = new ArrayList<>();
                lang_code.add(0,language_JSONArray.getJSONObject(i).getString("language"));
                lang_code.add(1,language_JSONArray.getJSONObject(i).getString("nmt_code"));
                lang_code.add(2,language_JSONArray.getJSONObject(i).getString("asr_code"));
                lang_code.add(3,language_JSONArray.getJSONObject(i).getString("tts_code"));
                lang_code.add(4,language_JSONArray.getJSONObject(i).getString("sound_male"));
                lang_code.add(5,language_JSONArray.getJSONObject(i).getString("sound_female"));
                lang_code.add(6,language_JSONArray.getJSONObject(i).getString("language2"));
                lang_code.add(7,language_JSONArray.getJSONObject(i).getString("res"));

                language_map.put(language_JSONArray.getJSONObject(i).getInt("order"),lang_code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for(int i=0;i< urls_JSONArray.length();i++){
            try {

                // Names are not prefixed, and a repeated service name keeps the later URL.
                urls_map.put( urls_JSONArray.getJSONObject(i).getString("service_name"), urls_JSONArray.getJSONObject(i).getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Reached even if every entry was dropped, so "OK" can arrive with empty maps.
        mResultsCallback.language_code_result(language_map,urls_map,"OK");
    }
}
