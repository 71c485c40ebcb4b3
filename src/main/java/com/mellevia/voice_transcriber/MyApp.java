/*
 * Application subclass that records itself in a static field at process start and lazily builds
 * one Volley request queue for all callers.
 */
package com.mellevia.voice_transcriber;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 全局Application，持有唯一的Volley请求队列
 */
public class MyApp extends Application {

    private static MyApp instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, so getInstance returns null until the application's onCreate has run.
        instance = this;
    }

    public static MyApp getInstance() {
        return instance;
    }

    //第一次使用时创建请求队列
    public synchronized RequestQueue getRequestQueue() {
        // synchronized ensures that concurrent first calls create one queue, not two.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }
}
