/*
 * Lists paid data packages fetched from the server and hands a chosen one to PayActivity.
 * setTrafficInfo reads the stored cookie, binds an adapter to mDataArrays and runs a GET on a
 * background thread. Each entry of the result array becomes a row by stripping brackets and quotes
 * and splitting on commas. The rows are then appended on the UI thread and the loading dialog is
 * dismissed. Tapping a row's button opens PayActivity for a result, with that row's name and
 * price.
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
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 转写流量包购买界面
 */

public class NetworkTrafficActivity extends AppCompatActivity {
    private Context mContext;
    private String cookie;
    private List<trafficEntity> mDataArrays = new ArrayList<trafficEntity>();
    private trafficViewAdapter mAdapter;
    private ListView mListView;
    private LoadingDialog loadingDialog;
    private trafficViewAdapter.MyClickListener mListener = new trafficViewAdapter.MyClickListener() {
        @Override
        public void myOnClick(int position, View v) {

            Intent intent=new Intent(NetworkTrafficActivity.this, PayActivity.class);
            // Passes the price as displayed, with its 元 suffix, for example 9.9元, not a bare
            // number.
            intent.putExtra("price",mDataArrays.get(position).getPrice());
            intent.putExtra("name",mDataArrays.get(position).getName());
            startActivityForResult(intent,200);
            overridePendingTransition(R.anim.slide_in_right,R.anim.do_not_move);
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
            bar_title.setText(R.string.traffic_info2);
            ImageView backBtn = customView.findViewById(R.id.secBar_backBtn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = getIntent();
                    // Returns the launching intent as result data with code 1112, then closes with
                    // a slide-out animation.
                    setResult(1112, intent);
                    finish();
                    overridePendingTransition(R.anim.do_not_move,R.anim.slide_out_right);
                }
            });

        }
        setContentView(R.layout.network_traffic_layout);
        mContext = this;
        //进度提示框
        loadingDialog= new LoadingDialog(this,R.style.CustomDialog2);
        loadingDialog.setTextBg(getColor(R.color.colorPrimary));
        loadingDialog.show();
        mListView = findViewById(R.id.network_traffic);
        setTrafficInfo();
    }

    public  void setTrafficInfo(){
        // The cookie is read here, before the thread starts, and sent as a raw cookie header.
        cookie= MemUtil.getCookie(mContext);
        mAdapter = new trafficViewAdapter(this, mDataArrays, mListener);
        mListView.setAdapter(mAdapter);
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)//连接超时
                        .readTimeout(10, TimeUnit.SECONDS)//读取数据超时
                        .build();

                Request mRequest = new Request.Builder().addHeader("cookie", cookie)
                        .get()//请求方式为GET
                        .url("http://service.example:8002/api/getpackages")//请求地址
                        .build();
                final List<trafficEntity> rows = new ArrayList<trafficEntity>();
                try {
                    Response response = mOkHttpClient.newCall(mRequest).execute();
                    if (response.isSuccessful()) {
                        //success
                        String json = response.body().string();//获取response返回值
                        JSONObject jsonObject = new JSONObject(json);

                        // No return_code is checked; a reply without a result array throws and
                        // falls into the catch block.
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                          // Each entry is itself an array. For example,
                          // ["7","Basic","5000","1","9.9"] becomes 7,Basic,5000,1,9.9 and splits
                          // into five fields. Fields must not contain commas, brackets or quotes,
                          // or the indices shift.
                          String packageInfo = jsonArray.get(i).toString().replace("[", "")
                                    .replace("]", "").replaceAll("\"","");
                            String[] StrArray = packageInfo.split(",");
                            trafficEntity trafficEntity= new trafficEntity();
                            // Index 1 is the name, 2 the character count, 3 the months and 4 the
                            // price. Index 0 is not used and no id is stored. An entry with fewer
                            // than five fields throws and shows the error toast.
                            trafficEntity.setName(StrArray[1]);
                            // With the example above this gives 使用时间:1个月（5000字符） and a price of
                            // 9.9元.
                            String dueTime="使用时间:"+StrArray[3]+"个月（"+StrArray[2]+"字符）";
                            trafficEntity.setDueTime(dueTime);
                            String price=StrArray[4]+"元";
                            trafficEntity.setPrice(price);
                            trafficEntity.setBuy("购买");

                            rows.add(trafficEntity);
                        }

                        // mDataArrays is only touched on the UI thread, where the adapter reads
                        // it.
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
                        // A non-2xx status becomes an exception so it shares the error path below.
                        throw new IOException("HTTP " + response.code());
                    }
                } catch (Exception e) {
                    //异常
                    e.getStackTrace();
                    // Any failure dismisses the dialog and shows a network error toast; the list
                    // stays empty.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            Toast.makeText(NetworkTrafficActivity.this, "获取流量包信息失败，请检查网络", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();

    }
}
