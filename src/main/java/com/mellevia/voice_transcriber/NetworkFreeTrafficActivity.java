/*
 * Lists free data packages fetched from the server and lets the user claim one. onCreate shows a
 * loading dialog and calls setTrafficInfo. That method binds an adapter to mDataArrays and fetches
 * the list on a background thread, then switches to the UI thread to append the rows, refresh the
 * list and dismiss the dialog. Tapping a row's button passes that row's package id to
 * getFreeTraffic, which posts it on another thread and closes the screen on success. Both requests
 * send the stored cookie as a header, and every failure ends in a toast on the UI thread.
 */
package com.mellevia.voice_transcriber;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mellevia.voice_transcriber.ui.LoadingDialog;
import com.mellevia.voice_transcriber.utils.MemUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 免费流量包界面
 */

public class NetworkFreeTrafficActivity extends AppCompatActivity {
    private Context  mContext;
    private String cookie;
    /**
     * Backing list shared with the adapter. It is only changed on the UI thread, followed by
     * notifyDataSetChanged.
     */
    private List<trafficEntity> mDataArrays = new ArrayList<trafficEntity>();
    private trafficViewAdapter mAdapter;
    private ListView mListView;
    private LoadingDialog loadingDialog;
    /**
     * The position indexes mDataArrays, so the list and the adapter must hold the same rows in the
     * same order.
     */
    private trafficViewAdapter.MyClickListener mListener = new trafficViewAdapter.MyClickListener() {
        @Override
        public void myOnClick(int position, View v) {
            getFreeTraffic(mDataArrays.get(position).getId());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.second_actionbar);
            View customView = actionBar.getCustomView();
            TextView bar_title = customView.findViewById(R.id.secBar_title);
            bar_title.setText(R.string.traffic_info1);
            ImageView backBtn = customView.findViewById(R.id.secBar_backBtn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = getIntent();
                    // Returns the launching intent as result data with code 1111, then closes with
                    // a slide-out animation.
                    setResult(1111, intent);
                    finish();
                    overridePendingTransition(R.anim.do_not_move,R.anim.slide_out_right);
                }
            });

        }
        setContentView(R.layout.network_free_traffic_layout);
        mContext = this;
        //获取cookie
        cookie= MemUtil.getCookie(this);
        //进度提示框
        loadingDialog= new LoadingDialog(this,R.style.CustomDialog2);
        loadingDialog.setTextBg(getColor(R.color.colorPrimary));
        // Stays visible until the fetch thread dismisses it, on success or failure.
        loadingDialog.show();
        mListView = findViewById(R.id.network_traffic);
        setTrafficInfo();
    }

    public  void setTrafficInfo(){
        // The adapter holds mDataArrays itself, so rows added later appear after
        // notifyDataSetChanged.
        mAdapter = new trafficViewAdapter(this, mDataArrays, mListener);
        mListView.setAdapter(mAdapter);
        // Network calls run off the main thread, where a blocking execute() is not allowed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new client with 10-second connect and read timeouts is built for each call.
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)//连接超时
                        .readTimeout(10, TimeUnit.SECONDS)//读取数据超时
                        .build();

                Request mRequest = new Request.Builder().addHeader("cookie", cookie)
                        .get()//请求方式为GET
                        .url("http://service.example:8002/api/getfreepackages")//请求地址
                        .build();
                // Rows are collected in this local list and only copied into mDataArrays on the UI
                // thread.
                final List<trafficEntity> rows = new ArrayList<trafficEntity>();
                try {
                    Response response = mOkHttpClient.newCall(mRequest).execute();
                    if (response.isSuccessful()) {
                        //success
                        String json = response.body().string();//获取response返回值

                        JSONObject jsonObject = new JSONObject(json);
                        // The cast assumes return_code is a JSON string. Any other type, or a
                        // missing key, throws and lands in the catch block.
                        String return_code = (String) jsonObject.get("return_code");
                        if(return_code.equals("SUCCESS")){
                            // Re-parses the packages value with json-lib so its entries can be
                            // read as net.sf.json objects.
                            JSONArray jsonArray = net.sf.json.JSONArray.fromObject(jsonObject.get("packages").toString());
                            if (jsonArray.size()>0) {
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    net.sf.json.JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                    trafficEntity trafficEntity= new trafficEntity();
                                    trafficEntity.setName(jsonObject1.get("package_name").toString());
                                    // For example, delay_time 3 and charnumber 10000 give
                                    // 使用时间:3个月（10000字符）.
                                    String dueTime="使用时间:"+jsonObject1.get("delay_time").toString()+"个月（"+jsonObject1.get("charnumber").toString()+"字符）";
                                    trafficEntity.setDueTime(dueTime);
                                    // Every free package is shown at 0元.
                                    String price=0+"元";
                                    trafficEntity.setPrice(price);
                                    // The package id is stored so that a tap can send it to
                                    // getFreeTraffic.
                                    trafficEntity.setId(jsonObject1.get("package_id").toString());
                                    trafficEntity.setBuy("领取");
                                    rows.add(trafficEntity);
                                }
                            }

                        }else{
                            //当前无可领取流量包
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(NetworkFreeTrafficActivity.this, "当前无可领取流量包",
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        // Reached for any successful HTTP response, so the dialog is dismissed
                        // whether or not rows were found.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //更新列表
                                mDataArrays.addAll(rows);
                                mAdapter.notifyDataSetChanged();
                                //加载框dismiss
                                loadingDialog.dismiss();

                            }
                        });
                    } else {
                        response.close();
                        // Turns a non-2xx status into an exception so it shares the catch path
                        // below.
                        throw new IOException("HTTP " + response.code());
                    }
                } catch (Exception e) {
                    //异常
                    e.getStackTrace();
                    // Any failure ends here, including bad JSON or missing fields: the dialog is
                    // dismissed and a network error toast is shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            Toast.makeText(NetworkFreeTrafficActivity.this, "获取流量包信息失败，请检查网络", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();

    }
    public void getFreeTraffic(String id){

        new Thread(new Runnable() {
            @Override
            public void run() {
                //请求体
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                Map<String, Object> map = new HashMap<>();
                // The body is a JSON object with a single packageid field, for example
                // {"packageid":"12"}.
                map.put("packageid", id);
                JSONObject jsonObject= new JSONObject(map);
                RequestBody requestBody = RequestBody.create(mediaType, jsonObject.toString());
                //post请求
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)//连接超时
                        .readTimeout(10, TimeUnit.SECONDS)//读取数据超时
                        .build();

                Request mRequest = new Request.Builder().addHeader("cookie", cookie)
                        .post(requestBody)//请求方式为post
                        .url("http://service.example:8002/api/getfree")//请求地址
                        .build();
                try {
                    Response response = mOkHttpClient.newCall(mRequest).execute();
                    if (response.isSuccessful()) {
                        //success
                        String json = response.body().string();//获取response返回值
                        JSONObject jsonObject1 = new JSONObject(json);
                        String return_code = (String) jsonObject1.get("return_code");
                        // Both fields are required. If either is missing, get throws a
                        // JSONException and the catch block shows the failure toast.
                        String return_msg= (String) jsonObject1.get("return_msg");
                        if(return_code.equals("SUCCESS")){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(NetworkFreeTrafficActivity.this, "领取成功", Toast.LENGTH_SHORT).show();
                                    // A successful claim closes the screen with the same slide-out
                                    // the back button uses.
                                    NetworkFreeTrafficActivity.this.finish();
                                    overridePendingTransition(R.anim.do_not_move,R.anim.slide_out_right);
                                }
                            });
                        }else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Otherwise the server's own return_msg is shown and the
                                    // screen stays open.
                                    Toast.makeText(NetworkFreeTrafficActivity.this, return_msg, Toast.LENGTH_SHORT).show();

                                }
                            });
                        }
                    } else {
                        response.close();
                        throw new IOException("HTTP " + response.code());
                    }
                } catch (Exception e) {
                    //异常
                    e.getStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Covers network errors, non-2xx statuses and unreadable replies
                            // alike.
                            Toast.makeText(NetworkFreeTrafficActivity.this, "领取失败，请检查网络", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();


    }
}
