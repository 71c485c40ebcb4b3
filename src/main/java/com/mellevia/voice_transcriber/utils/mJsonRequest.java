/*
 * Volley JSON request that picks its HTTP method from the body and always decodes the response
 * body as UTF-8 JSON.
 */
package com.mellevia.voice_transcriber.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * JSON 请求：body 为 null 时 GET，否则 POST。
 * 响应统一按 UTF-8 解析。
 */
public class mJsonRequest extends JsonObjectRequest {

    public mJsonRequest(String url, JSONObject body,
                        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null body gives GET; any non-null body, even an empty JSONObject, gives POST.
        super(body == null ? Request.Method.GET : Request.Method.POST, url, body, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // UTF-8 is used whatever charset the response headers declare, while the cache headers
            // still come from the response.
            String jsonString = new String(response.data, "UTF-8");
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // Parse failures reach the error listener as a ParseError.
            return Response.error(new ParseError(e));
        }
    }

}
