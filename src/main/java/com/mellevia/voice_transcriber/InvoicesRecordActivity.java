/*
 * Shows the user's invoice history in a list that it fetches from a server. onCreate builds the
 * custom action bar, sets the layout, finds the ListView and starts loading. Loading shows a
 * dialog, binds an empty list to the adapter, and starts a background thread that sends a GET
 * request with the stored cookie. The thread parses the JSON reply into row objects and hands them
 * to the UI thread, which appends them to the list the adapter reads and refreshes the view. Each
 * path of the fetch ends by dismissing the dialog.
 */
package com.mellevia.voice_transcriber;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvoicesRecordActivity extends AppCompatActivity {

    private LoadingDialog loadingDialog;
    private Context mContext;
    /**
     * The adapter holds the same list object as mDatas, so the two stay in step.
     */
    private writeInvoicesAdapter mAdapter;
    /**
     * Changed only on the UI thread, and each change is followed by notifyDataSetChanged on the
     * adapter.
     */
    private ArrayList<writeInvoicesEntity> mDatas;
    private ListView mListView;

    //发票记录 list
    public static class writeInvoicesAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private Context context;
        private ArrayList<writeInvoicesEntity> data;


        /**
         * Stores a reference to the caller's list rather than a copy, so rows the activity appends
         * appear after notifyDataSetChanged.
         */
        public writeInvoicesAdapter(Context context,ArrayList<writeInvoicesEntity> data) {
            this.context = context;
            this.data = data;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position; rows have no stable id of their own.
            return position;
        }

        /**
         * Caches the five TextViews of one row, so a recycled row skips the findViewById lookups.
         */
        public class ViewHolder {
            public TextView price;  //开票金额
            public TextView buyingTime; //开票时间
            public TextView id;   //发票编号
            public TextView status; //发票状态
            public TextView type;

            ViewHolder() {}
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            writeInvoicesEntity invoice = data.get(position);

            // A new row is inflated and its views are looked up once; a recycled convertView
            // brings its holder back through the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.invoice_record_eachlist, null);
                holder = new ViewHolder();

                holder.price = (TextView) convertView.findViewById(R.id.invoice_record_price);
                holder.id = (TextView) convertView.findViewById(R.id.invoice_record_id);
                holder.buyingTime = (TextView) convertView.findViewById(R.id.invoice_record_buyingTime);
                holder.status = (TextView) convertView.findViewById(R.id.invoice_record_status);
                holder.type = (TextView) convertView.findViewById(R.id.invoice_record_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every text is set on each call, because a recycled row still shows the previous
            // item's values.
            holder.price.setText(invoice.getPrice());
            holder.id.setText(invoice.getId());
            holder.buyingTime.setText(invoice.getBuyingTime());
            holder.status.setText(invoice.getStatus());
            holder.type.setText(invoice.getType());
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 实现自定义ActionBar的方法
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar the custom title and back button are skipped; the back button
        // closes the screen with a slide-out-right animation.
        if (actionBar != null) {
            //设置自定义ActionBar
            actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.second_actionbar);
            View customView = actionBar.getCustomView();
            //修改标题
            TextView title = (TextView) customView.findViewById(R.id.secBar_title);
            title.setText(R.string.invoice_info2);
            //绑定key按钮
            ImageView key = (ImageView)customView.findViewById(R.id.secBar_backBtn);
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);
                }
            });
        }

        // The layout must be set before initUI, because findViewById finds nothing until it is
        // set.
        setContentView(R.layout.invoice_record);
        mContext = this;
        initUI();
        // initDatas binds the adapter to mListView, so it has to run after initUI.
        initDatas();
    }

    //初始化界面
    public void initUI() {
        mListView = (ListView) findViewById(R.id.invoice_record__listView);
    }

    //初始化数据
    public void initDatas() {
        // The dialog is shown before the request starts and is dismissed on the UI thread at the
        // end of the fetch.
        loadingDialog = new LoadingDialog(this, R.style.CustomDialog2);
        loadingDialog.setTextBg(getColor(R.color.colorPrimary));
        loadingDialog.show();

        mDatas = new ArrayList<writeInvoicesEntity>();

        // The adapter is bound to an empty list first, so the list shows no rows until fetched
        // rows are appended.
        mAdapter = new writeInvoicesAdapter(this, mDatas);
        mListView.setAdapter(mAdapter);
        getInvoicesRecord();
    }


    public void getInvoicesRecord() {
        // The cookie is read on the calling thread and captured as a final value for the worker
        // thread.
        final String cookie = MemUtil.getCookie(mContext);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A new client is built for each call, with 10-second connect and read timeouts; a
                // timeout raises an exception that the catch block below handles.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder()
                        .addHeader("cookie",cookie)
                        .get()
                        .url("http://transcriber.example:8002/api/showinvoice")
                        .build();
                // Rows are collected in this local list off the UI thread, so the shared mDatas is
                // touched only inside runOnUiThread.
                final ArrayList<writeInvoicesEntity> rows = new ArrayList<writeInvoicesEntity>();

                try {
                    Response response = client.newCall(request).execute();

                    if (response.isSuccessful()) {
                        String responseData = response.body().string();
                        JSONObject obj = new JSONObject(responseData);
                        // A reply whose return_code is "ERROR" shows return_msg in a toast. Rows
                        // stay empty, but the UI update below still runs, so the dialog is
                        // dismissed.
                        if (obj.get("return_code").equals("ERROR")){
                            final String res = obj.get("return_msg").toString();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(InvoicesRecordActivity.this,
                                            res,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }else {
                            JSONArray ja = obj.getJSONArray("invoices");
                            for (int i = 0;i < ja.length(); ++i) {
                                JSONObject js = (JSONObject)ja.get(i);
                                writeInvoicesEntity invoice = new writeInvoicesEntity();
                                // Each JSON object becomes one row, and four fields get a label
                                // prefix: a price of 20 shows as "开票金额：¥20". Status is used as it
                                // is. A missing key makes JSONObject.get throw, which drops the
                                // whole list through the catch block.
                                invoice.setPrice("开票金额：¥" + js.get("price"));
                                invoice.setBuyingTime("开票时间：" + js.get("time"));
                                invoice.setId("发票票号：" + js.get("invoice_id"));
                                invoice.setType("发票类型：" + js.get("type2"));
                                invoice.setStatus(js.get("status").toString());
                                rows.add(invoice);
                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDatas.addAll(rows);
                                mAdapter.notifyDataSetChanged();
                                loadingDialog.dismiss();
                            }
                        });
                    } else {
                        // For a non-success status the response is closed and an exception is
                        // thrown, so the catch block shows the failure toast.
                        response.close();
                        throw new IOException("HTTP " + response.code());
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                    // Any failure here, whether network, HTTP status or JSON parsing, dismisses
                    // the dialog and shows one general message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            Toast.makeText(InvoicesRecordActivity.this, "获取开票记录失败，请检查网络", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        thread.start();
        return;
    }
}
