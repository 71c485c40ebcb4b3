/*
 * Shows a package name and price passed in by the launching intent and pays for it through the
 * WeChat SDK. Pressing the pay button shows a progress dialog and starts placeOrder on a
 * background thread. placeOrder first posts an order request, then posts the returned order_id to
 * get payment parameters. Those fields fill a PayReq, which is sent to WeChat on the UI thread.
 * Both requests carry the stored cookie, and any failure dismisses the dialog and shows a toast.
 */
package com.mellevia.voice_transcriber;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mellevia.voice_transcriber.request.RequestConstants;
import com.mellevia.voice_transcriber.ui.LoadingDialog;
import com.mellevia.voice_transcriber.utils.MemUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 流量包支付界面：下单后向服务器获取微信支付参数，交给微信完成支付
 */
public class PayActivity extends AppCompatActivity {
    private String name;
    private String price;
    private String cookie;
    private IWXAPI api;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.second_actionbar);
            View customView = actionBar.getCustomView();
            TextView bar_title = customView.findViewById(R.id.secBar_title);
            bar_title.setText("支付");
            ImageView backBtn = customView.findViewById(R.id.secBar_backBtn);
            // The custom action bar's back arrow and the system back key both go through exit, so
            // leaving always uses the same slide-out animation.
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exit();
                }
            });
        }
        setContentView(R.layout.pay_layout);

        Intent intent = getIntent();
        // name and price come straight from the launching intent; price is sent to the server
        // later with its "元" suffix removed.
        name = intent.getStringExtra("name");
        price = intent.getStringExtra("price");
        // Read once here and reused as the cookie header of both payment requests.
        cookie = MemUtil.getCookie(this);

        TextView pay_name = findViewById(R.id.pay_name);
        TextView pay_price = findViewById(R.id.pay_price);
        Button pay_btn = findViewById(R.id.pay_btn);
        pay_name.setText(name);
        pay_price.setText(price);

        //注册到微信
        String appId = getString(R.string.we_chat_AppID);
        api = WXAPIFactory.createWXAPI(this, appId);
        // The app is registered with this app ID before placeOrder later calls sendReq.
        api.registerApp(appId);

        pay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is made on each click; both the success and failure paths of
                // placeOrder dismiss this instance, so it must be assigned before placeOrder
                // starts.
                loadingDialog = new LoadingDialog(PayActivity.this, R.style.CustomDialog2);
                loadingDialog.setTextBg(getColor(R.color.colorPrimary));
                loadingDialog.setMessage("正在创建订单...");
                loadingDialog.show();
                placeOrder();
            }
        });
    }

    /**
     * Blocking helper for the worker thread: it serializes the map to JSON, posts it with the
     * cookie header and returns the body text. A non-2xx status throws, and placeOrder treats that
     * as a network error.
     */
    private String postJson(String url, Map<String, Object> map) throws Exception {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(mediaType, new JSONObject(map).toString());
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().addHeader("cookie", cookie)
                .post(requestBody)
                .url(url)
                .build();
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            throw new Exception("HTTP " + response.code());
        }
        return response.body().string();
    }

    //下单，再获取微信支付参数并调起微信
    private void placeOrder() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> order = new HashMap<>();
                    order.put("package_name", name);
                    // Strips the currency suffix so the server gets just the number; for example,
                    // "9.9元" becomes "9.9".
                    order.put("price", price.replace("元", ""));
                    JSONObject orderJson = new JSONObject(postJson(RequestConstants.PURCHASE_ORDER_URL, order));
                    // When the server rejects the order, its return_msg is shown; optString yields
                    // an empty string if the field is absent.
                    if (!orderJson.getString("return_code").equals("SUCCESS")) {
                        failed(orderJson.optString("return_msg"));
                        return;
                    }
                    String orderId = orderJson.getString("order_id");

                    // The second request depends on the first, because it sends only the order_id
                    // just returned.
                    Map<String, Object> payMap = new HashMap<>();
                    payMap.put("order_id", orderId);
                    JSONObject payJson = new JSONObject(postJson(RequestConstants.PAY_BY_WECHAT_URL, payMap));
                    if (!payJson.getString("return_code").equals("SUCCESS")) {
                        failed(payJson.optString("return_msg"));
                        return;
                    }
                    // Copies each WeChat payment field from the server reply; getString throws if
                    // any field is missing, and that ends in the generic network-error toast.
                    PayReq req = new PayReq();
                    req.appId = payJson.getString("appid");
                    req.partnerId = payJson.getString("partnerid");
                    req.prepayId = payJson.getString("prepayid");
                    req.packageValue = payJson.getString("package");
                    req.nonceStr = payJson.getString("noncestr");
                    req.timeStamp = payJson.getString("timestamp");
                    req.sign = payJson.getString("sign");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            // A false result from sendReq is reported as WeChat not being
                            // installed.
                            if (!api.sendReq(req)) {
                                Toast.makeText(PayActivity.this, "未安装微信，无法支付", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    failed("网络错误，请稍后重试");
                }
            }
        }).start();
    }

    /**
     * Called from the worker thread, so it posts to the UI thread, where the dialog and toast must
     * be touched.
     */
    private void failed(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                Toast.makeText(PayActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void exit() {
        finish();
        // Replaces the default exit animation; it must follow finish to take effect.
        overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        exit();
    }
}
