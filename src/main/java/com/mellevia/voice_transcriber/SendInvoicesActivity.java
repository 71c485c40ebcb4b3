/*
 * Shows an invoice confirmation screen and, when the user taps send, asks the server to issue the
 * invoice. On create, the amount and the invoice id come from the launching intent, and the
 * default address and the default invoice title come from local storage. Submission sends a GET
 * request carrying the stored session cookie on a worker thread, then posts each result back to
 * the UI thread. On success it returns result code 301 with the launching intent and closes the
 * screen.
 */
package com.mellevia.voice_transcriber;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mellevia.voice_transcriber.utils.FileUtils;
import com.mellevia.voice_transcriber.utils.MemUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SendInvoicesActivity extends AppCompatActivity {
    private Context mContext;

    /**
     * Set only when a stored address has its default flag set; otherwise it stays null.
     */
    private AddressEntity entity_address;
    private InvoicesEntity entity_invoices;
    private TextView address;
    private TextView title;
    private TextView money;
    private Button send;
    /**
     * Taken from the "invoices" intent extra and appended to the request path in Submission.
     */
    private String invoices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* 添加actionbar */
        ActionBar actionBar = getSupportActionBar();
        // The custom title and back button are added only when the theme provides an action bar.
        if (actionBar != null) {
            // Showing only the custom flag replaces the standard title and home areas with the
            // custom view.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.second_actionbar);
            View rootView = actionBar.getCustomView();
            TextView tView = rootView.findViewById(R.id.secBar_title);
            tView.setText(R.string.invoice_info5);
            ImageView iView = rootView.findViewById(R.id.secBar_backBtn);
            iView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);
                }
            });
        }
        // The layout must be inflated before initUI, because findViewById only finds views in the
        // inflated layout.
        setContentView(R.layout.send_invoices_layout);

        mContext = this;

        // initDatas writes into the views that initUI looks up, so this order is required.
        initUI();
        initDatas();

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Submission();
            }
        });
    }
    public void initUI() {
        money = findViewById(R.id.send_money);
        title = findViewById(R.id.send_title);
        address = findViewById(R.id.send_address);
        send = findViewById(R.id.send_send);
    }

    public void initDatas() {
        Intent intent = getIntent();
        // The amount is an int extra that defaults to 0, so an extra of 25 shows "¥25" and a
        // missing one shows "¥0".
        money.setText("¥" + intent.getIntExtra("money", 0));
        invoices = intent.getStringExtra("invoices");

        ArrayList<AddressEntity> addresses = FileUtils.getAddress(this);
        ArrayList<InvoicesEntity> invoiceTitles = FileUtils.getInvoiceTitle(this);

        // The first entry flagged as default wins. If none is flagged, the text view keeps its
        // layout text.
        for (int i = 0; i < addresses.size(); i++) {
            AddressEntity entity = addresses.get(i);
            if (entity.getDefaultSetting()) {
                this.entity_address = entity;
                // address1 and address2 are joined with no separator, then the name and phone
                // follow, each after a space.
                address.setText(entity.getAddress1() + entity.getAddress2() + " " + entity.getName()
                        + " " + entity.getTel());
                break;
            }
        }

        for (int i = 0; i < invoiceTitles.size(); i++) {
            InvoicesEntity entity = invoiceTitles.get(i);
            if (entity.getDefaultSetting()) {
                this.entity_invoices = entity;
                title.setText(entity.getTitle());
                break;
            }
        }
    }

    public void Submission() {
        // The cookie is read on the UI thread before the worker starts, and the worker captures
        // it.
        String cookie = MemUtil.getCookie(mContext);
        // Android does not allow network calls on the main thread, so the blocking request runs on
        // its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new client is built for each submission, with 10-second connect and read
                // timeouts.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();

                String url = "http://transcriber-server.example:8002/api/invoice/" + invoices;
                Request.Builder builder = new Request.Builder()
                        .addHeader("cookie", cookie);
                Request request = builder
                        .get()
                        .url(url)
                        .build();
                Response response = null;
                try {
                    response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String json = response.body().string();
                        JSONObject jsonObject = new JSONObject(json);
                        // If return_code is missing, get throws and the catch below shows the
                        // network message. Any value other than "ERROR" is treated as success.
                        String return_code = jsonObject.get("return_code").toString();
                        if (return_code.equals("ERROR")) {
                            String res = jsonObject.get("return_msg").toString();
                            // Toasts, setResult and finish touch the activity, so they are posted
                            // to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SendInvoicesActivity.this, "开票失败:" + res, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SendInvoicesActivity.this, "开票成功", Toast.LENGTH_SHORT).show();
                                    Intent i = getIntent();
                                    setResult(301, i);
                                    finish();
                                    overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_left);
                                }
                            });

                        }
                    } else {
                        // A non-2xx status is turned into an exception so it reaches the same
                        // catch and the same failure message.
                        response.close();
                        throw new IOException("HTTP " + response.code());
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SendInvoicesActivity.this, "开票失败，请检查网络", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
