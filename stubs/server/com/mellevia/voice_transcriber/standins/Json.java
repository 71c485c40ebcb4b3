package com.mellevia.voice_transcriber.standins;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Small JSON helpers for the stand-ins (org.json throws checked exceptions on put/parse). */
final class Json {
    private Json() {}

    /** An object from key, value pairs; a null value becomes JSON null. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONArray arr(Object... items) {
        JSONArray a = new JSONArray();
        for (Object i : items) a.put(i);
        return a;
    }

    /** The object in text, or null if text is not a JSON object. */
    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }
}
