/*
 * Shows orders fetched from the server as a checkable list, keeps a running count and price total
 * of the checked ones, and hands the chosen order numbers and total to SendInvoicesActivity.
 * onCreate builds the custom action bar. Then initUI finds the views, and initDatas resets the
 * totals, shows a loading dialog and starts getWriteInvoices on a background thread, whose rows
 * reach mDatas on the UI thread. Per-row checkbox clicks go through myClickListener and the
 * select-all checkbox through its own listener. Both update orderNum, totalMoney and the entities'
 * flags, and singleItemClick keeps one from undoing the other. When the next screen returns result
 * 301, this activity closes too.
 */
package com.mellevia.voice_transcriber;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class WriteInvoicesActivity extends AppCompatActivity {

    private Button next;
    private CheckBox rBtn;
    private ListView mListView;
    private TextView sumOfMoney, sumOfOrder;
    private writeInvoicesAdapter mAdapter;
    private ArrayList<writeInvoicesEntity> mDatas;
    /**
     * Count and sum of the checked rows, kept in step with the entities' flags by the two
     * listeners and read by the next button. Prices are parsed as whole integers.
     */
    private int orderNum, totalMoney;
    /**
     * Comma-joined order numbers of the checked rows, rebuilt on each next click.
     */
    private String invoices;
    private boolean singleItemClick;//这个是辅助判断，当一个单选被点击的时候，不让别的单选也被点击
    /**
     * Shown in initDatas and dismissed by the fetch on both success and failure.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Only the custom view is shown, so second_actionbar replaces the default title and
            // home button.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.second_actionbar);
            View actionBarView = actionBar.getCustomView();
            TextView title = actionBarView.findViewById(R.id.secBar_title);
            title.setText(R.string.write_invoice_title);
            ImageView backBtn = actionBarView.findViewById(R.id.secBar_backBtn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WriteInvoicesActivity.this.finish();
                    // Slides this screen out to the right while the screen beneath stays still.
                    overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);
                }
            });
        }
        setContentView(R.layout.write_invoice_layout);
        // initUI must run first, because initDatas writes to sumOfOrder and sets the adapter on
        // the list found there.
        initUI();
        initDatas();
        rBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking recomputes the totals from scratch over every row rather than adding to
                // them, so rows checked earlier are not counted twice. Each price is its display
                // text with "开票金额：¥" stripped, and Integer.valueOf must parse the rest:
                // "开票金额：¥120" adds 120.
                if(isChecked && mDatas.size()>0) {
                    totalMoney = 0;
                    for (int i = 0; i < mDatas.size(); i++) {
                        writeInvoicesEntity data = mDatas.get(i);
                        data.setIsChecked(true);
                        totalMoney += Integer.valueOf(data.getPrice().replace("开票金额：¥", ""));

                        mDatas.set(i, data);
                    }
                    orderNum = mDatas.size();
                    sumOfOrder.setText(orderNum + "个订单");
                    sumOfMoney.setText("¥" + totalMoney + "元");
                }else if(!isChecked && mDatas.size()>0 && !singleItemClick){
                    for (int i = 0; i < mDatas.size(); i++) {
                        writeInvoicesEntity data = mDatas.get(i);
                        data.setIsChecked(false);
                        mDatas.set(i, data);
                    }
                    orderNum = 0;
                    totalMoney = 0;
                    sumOfOrder.setText(orderNum + "个订单");
                    sumOfMoney.setText("¥" + totalMoney + "元");
                }
                mAdapter.notifyDataSetChanged();
                // Reset here because this listener runs synchronously inside rBtn.setChecked,
                // right after myOnClick sets the flag.
                singleItemClick=false;
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A zero total counts as nothing selected, so a selection whose prices sum to zero
                // also cannot proceed.
                if(totalMoney==0){
                    Toast.makeText(WriteInvoicesActivity.this, "请选择要开票的订单", Toast.LENGTH_SHORT).show();
                }else {
                    invoices = null;
                    for (int i = 0; i < mDatas.size(); i++) {
                        if (mDatas.get(i).getIsChecked()) {
                            String id = mDatas.get(i).getId().replace("订单号：", "");
                            // Joins without a trailing comma: rows "订单号：A1" and "订单号：B2" give
                            // "A1,B2".
                            invoices = invoices == null ? id : invoices + "," + id;
                        }
                    }
                    Intent intent = new Intent(WriteInvoicesActivity.this,SendInvoicesActivity.class);
                    intent.putExtra("money",totalMoney);
                    intent.putExtra("invoices",invoices);
                    // Request code 300 is matched in onActivityResult.
                    startActivityForResult(intent,300);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
                }
            }
        });
    }
    public void initUI(){
        next = findViewById(R.id.write_invoice__next);
        mListView = findViewById(R.id.write_invoice_listView);
        rBtn = findViewById(R.id.write_invoice_checkButton);
        sumOfMoney = findViewById(R.id.write_invoices_sumOfMoney);
        sumOfOrder = findViewById(R.id.write_invoices_sumOfOrder);
    }
    public void initDatas(){
        orderNum = 0;
        totalMoney = 0;
        sumOfOrder.setText(orderNum + "个订单");
        loadingDialog = new LoadingDialog(this,R.style.CustomDialog2);
        loadingDialog.setTextBg(this.getColor(R.color.colorPrimary));
        loadingDialog.show();
        // The adapter holds this same list, so rows added to mDatas appear after
        // notifyDataSetChanged.
        mDatas =new ArrayList<writeInvoicesEntity>();
        mAdapter = new writeInvoicesAdapter(this,mDatas,myClickListener);
        mListView.setAdapter(mAdapter);
        getWriteInvoices();
    }
    public void getWriteInvoices(){
        // The cookie is read on the calling thread before the worker starts, and the runnable
        // captures it.
        String cookie = MemUtil.getCookie(this);
        // OkHttp's execute blocks, and Android rejects network calls on the main thread, so the
        // request runs on a new thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder().addHeader("cookie",cookie).get()
                        .url("http://api.example:8002/api/getinvoice")
                        .build();
                // Rows are collected off the UI thread and are added to mDatas only inside
                // runOnUiThread, because the adapter's list must change on the main thread.
                final ArrayList<writeInvoicesEntity> rows = new ArrayList<writeInvoicesEntity>();
                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String  result = response.body().string();
                        JSONObject jsonObject = new JSONObject(result);
                        // An ERROR return_code leaves rows empty. The dialog is still dismissed
                        // below, and no message is shown.
                        if (!jsonObject.get("return_code").equals("ERROR")) {

                            JSONArray jsonArray = jsonObject.getJSONArray("orders");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = (JSONObject) jsonArray.get(i);

                                writeInvoicesEntity writeInvoicesEntity = new writeInvoicesEntity();
                                // Values are stored with display prefixes. The listeners strip
                                // "开票金额：¥" and the next button strips "订单号：" to get the raw values
                                // back.
                                writeInvoicesEntity.setPrice("开票金额：¥"+obj.get("price"));
                                writeInvoicesEntity.setIsChecked(false);
                                writeInvoicesEntity.setBuyingTime("下单时间："+obj.get("time"));
                                writeInvoicesEntity.setId("订单号："+obj.get("order_id"));
                                rows.add(writeInvoicesEntity);
                            }
                        }

                        WriteInvoicesActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                mDatas.addAll(rows);
                                mAdapter.notifyDataSetChanged();
                                loadingDialog.dismiss();
                            }

                        });
                    } else {
                        response.close();
                        // Thrown so that a non-success status reaches the same catch block and
                        // toast as network and JSON errors.
                        throw new IOException("HTTP " + response.code());
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                    WriteInvoicesActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            loadingDialog.dismiss();
                            Toast.makeText(WriteInvoicesActivity.this, "获取订单失败，请检查网络", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Attached to each row checkbox by the adapter; the row position comes from the tag set in
     * getView.
     */
    private writeInvoicesAdapter.MyClickListener myClickListener = new writeInvoicesAdapter.MyClickListener(){
        @Override
        public void myOnClick(int position, View v) {
            singleItemClick = true;
            writeInvoicesEntity data = mDatas.get(position);

            if(data.getIsChecked()){
                data.setIsChecked(false);
                // Deselecting any row unchecks select-all, and singleItemClick stops that listener
                // from clearing the other rows.
                rBtn.setChecked(false);
                sumOfOrder.setText(--orderNum + "个订单");
                totalMoney = totalMoney - Integer.valueOf(data.getPrice().replace("开票金额：¥", ""));
                sumOfMoney.setText("¥" + totalMoney + "元");
            }else{
                data.setIsChecked(true);

                // Stops at the first unchecked row. Reaching the last index means every row is now
                // checked, so select-all is checked instead. Its listener recomputes both totals
                // and refreshes the list. The early return skips the increment below, which would
                // otherwise count this row twice.
                for (int i = 0; i < mDatas.size(); i++) {
                    if (!mDatas.get(i).getIsChecked()){
                        break;
                    }
                    if(i==mDatas.size()-1){
                        rBtn.setChecked(true);
                        return;
                    }
                }
                sumOfOrder.setText(++orderNum + "个订单");
                totalMoney = totalMoney + Integer.valueOf(data.getPrice().replace("开票金额：¥",""));
                sumOfMoney.setText("¥" + totalMoney + "元");
            }
            mDatas.set(position,data);
            // Redraws the rows so each checkbox shows its entity's flag.
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * ListView adapter over the activity's list, with one checkbox per order whose clicks go to
     * the shared MyClickListener.
     */
    public static class writeInvoicesAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<writeInvoicesEntity> data;
        private MyClickListener myClickListener;
        private Context mContext;
        private static final String TAG = "writeInvoicesAdapter";

        public writeInvoicesAdapter(Context context, ArrayList<writeInvoicesEntity> data, MyClickListener myClickListener) {
            this.mContext = context;
            this.data = data;
            this.mInflater = LayoutInflater.from(mContext);
            this.myClickListener = myClickListener;
        }
        public class ViewHolder {
            public TextView price,id,buyingTime;
            public CheckBox btn;
        }

        @Override
        public int getCount(){ return data.size(); }
        @Override
        public Object getItem(int position){ return data.get(position); }
        @Override
        public long getItemId(int position){ return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            writeInvoicesEntity write_invoice = data.get(position);
            writeInvoicesAdapter.ViewHolder vh;
            // Recycled views keep their holder in the tag, so findViewById runs only when a row is
            // first inflated.
            if (convertView == null) {
                vh = new writeInvoicesAdapter.ViewHolder();
                convertView = mInflater.inflate(R.layout.write_invoice_eachlist, null);

                vh.price = (TextView) convertView.findViewById(R.id.write_invoice_price);
                vh.id = (TextView) convertView.findViewById(R.id.write_invoice_id);
                vh.buyingTime = (TextView) convertView.findViewById(R.id.write_invoice_buyingTime);
                vh.btn = (CheckBox) convertView.findViewById(R.id.write_invoice_listCheckBtn);

                convertView.setTag(vh);
            } else {
                vh = (writeInvoicesAdapter.ViewHolder) convertView.getTag();
            }

            // Set on every bind because a recycled row would otherwise still show the previous
            // item's state.
            if(write_invoice.getIsChecked()){
                vh.btn.setChecked(true);
            }else{
                vh.btn.setChecked(false);
            }

            vh.price.setText(write_invoice.getPrice());
            vh.id.setText(write_invoice.getId());
            vh.buyingTime.setText(write_invoice.getBuyingTime());
            vh.btn.setOnClickListener(myClickListener);
            // The position in the tag lets one listener instance serve every row.
            vh.btn.setTag(position);
            return convertView;
        }
        /**
         * The default myOnClick only logs; the activity's instance overrides it.
         */
        public static class MyClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                myOnClick((Integer) v.getTag(), v);
            }
            public void myOnClick(int position, View v){
                Log.e("1212","1212");
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 301 from SendInvoicesActivity closes this screen too, sliding it out to the left.
        if (requestCode == 300 && resultCode == 301) {
            finish();
            overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_left);
        }
    }
}
