/*
 * Edits one invoice title (name, tax number, bank, account, phone and address) and returns it to
 * the calling screen with result code 134. initUI binds the views, and initDatas fills them from
 * the launching Intent when an existing entry is being edited. The save handler validates the
 * fields, optionally uploads them, then packs every field into a result Intent and finishes. The
 * defaultSetting flag follows the check box and decides whether upload runs. upload posts the
 * title to the backend and, on success, sends a second request that marks the returned title id as
 * the default, all on a worker thread that reports through toasts posted with runOnUiThread.
 */
package com.mellevia.voice_transcriber;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mellevia.voice_transcriber.utils.MemUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class InvoiceEditActivity extends AppCompatActivity {
    private EditText editText1, editText2, editText3, editText4, editText5, editText6;
    private CheckBox checkBox;
    private Button save;
    /**
     * Mirrors the check box. initDatas and the change listener both set it, and it decides both
     * whether upload runs and which default flag is returned to the caller.
     */
    private boolean defaultSetting;
    private Context mContext;
    /**
     * The list position sent by the caller when editing. It stays 0 when the screen is opened
     * without a "title" extra, and becomes -1 only if "title" is present but "id" is not.
     */
    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            /*
             * 添加二级标题
             */
            actionBar.setCustomView(R.layout.second_actionbar);
            View customView = actionBar.getCustomView();

            //Change the TitleName
            TextView titName = customView.findViewById(R.id.secBar_title);
            titName.setText(R.string.invoice_info1);

            //backBtn
            ImageView backBtn = customView.findViewById(R.id.secBar_backBtn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);
                }
            });
        }

        setContentView(R.layout.invoice_edit_layout);
        mContext = InvoiceEditActivity.this;

        // initUI must run first because initDatas writes into the views it looks up, and both must
        // run before the listeners below are attached to save and checkBox.
        initUI();
        initDatas();
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first five fields must be non-empty and the sixth (address) must differ from
                // its placeholder prompt text. Nothing is trimmed, so a field holding only spaces
                // passes.
                if (!editText1.getText().toString().equals("") && !editText2.getText().toString().equals("") &&
                        !editText3.getText().toString().equals("") && !editText4.getText().toString().equals("") &&
                        !editText5.getText().toString().equals("") && !editText6.getText().toString().equals("请点击进行设置")) {
                	
                	// Only titles marked as default are sent to the server; others go back to the
                	// caller alone, which stores them locally.
                	if(defaultSetting) {
                        upload(editText1.getText().toString(), editText2.getText().toString(),
                                editText3.getText().toString(), editText4.getText().toString(),
                                editText5.getText().toString(), editText6.getText().toString());
                	}

                    // The result goes back at once; an upload, if one started, keeps running on
                    // its own thread and posts its toasts independently.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("defaultSetting", defaultSetting);
                    resultIntent.putExtra("title", editText1.getText().toString());
                    resultIntent.putExtra("taxNum", editText2.getText().toString());
                    resultIntent.putExtra("bank", editText3.getText().toString());
                    resultIntent.putExtra("bankNum", editText4.getText().toString());
                    // The address comes from the sixth field and the phone from the fifth, the
                    // same pairing used for upload's phone and address arguments.
                    resultIntent.putExtra("address", editText6.getText().toString());
                    resultIntent.putExtra("tel", editText5.getText().toString());
                    // The caller uses id as the list index to replace when an existing entry was
                    // edited.
                    resultIntent.putExtra("id", id);
                    // The same flag is sent under both "defaultSetting" and "default";
                    // InvoiceTitleActivity reads "defaultSetting".
                    resultIntent.putExtra("default", defaultSetting);
                    // 134 is the result code the caller checks together with its own request code
                    // 132 or 133.
                    setResult(134, resultIntent);
                    finish();
                } else {
                    Toast.makeText(InvoiceEditActivity.this, "请补充完整必填项", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Registered after initDatas, so the setChecked call made there does not reach this
        // listener; later taps by the user do.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    defaultSetting = true;
                } else {
                    defaultSetting = false;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles request code 132 with result code 134 by refilling the fields from the returned
        // extras and restoring the check box. The check box's listener then updates
        // defaultSetting, while the address field keeps its current text.
        if (requestCode == 132 && resultCode == 134) {
            editText1.setText(data.getStringExtra("title"));
            editText2.setText(data.getStringExtra("texNum"));
            editText3.setText(data.getStringExtra("bank"));
            editText4.setText(data.getStringExtra("bankNum"));
            editText5.setText(data.getStringExtra("tel"));
            checkBox.setChecked(data.getBooleanExtra("defaultSetting", false));
        }
    }

    public void initUI() {
        editText1 = findViewById(R.id.invoice_Edit1);
        editText2 = findViewById(R.id.invoice_Edit2);
        editText3 = findViewById(R.id.invoice_Edit3);
        editText4 = findViewById(R.id.invoice_Edit4);
        editText5 = findViewById(R.id.invoice_Edit5);
        editText6 = findViewById(R.id.invoice_Edit6);
        checkBox = findViewById(R.id.invoice_Edit_CheckBox);
        save = findViewById(R.id.invoice_Edit_save);
    }

    public void initDatas() {
        Intent intent = getIntent();
        // The presence of "title" separates editing from adding. The add path sends no extras,
        // which leaves the fields empty, defaultSetting false and id 0.
        if (intent.hasExtra("title")) {
            editText1.setText(intent.getStringExtra("title"));
            editText2.setText(intent.getStringExtra("taxNum"));
            editText3.setText(intent.getStringExtra("bank"));
            editText4.setText(intent.getStringExtra("bankNum"));
            editText5.setText(intent.getStringExtra("tel"));
            editText6.setText(intent.getStringExtra("address"));
            // The check box listener is not attached yet, so defaultSetting has to be set directly
            // in addition to checking the box.
            if (intent.getBooleanExtra("defaultSetting", false)) {
                checkBox.setChecked(true);
                defaultSetting = true;
            }
            id = intent.getIntExtra("id", -1);
        }
    }
    
    /**
     * The arguments come from the form in field order, except that phone is the fifth field and
     * address the sixth.
     */
    public void upload(String title, String taxnum, String bank, String acount, String phone, String address) {
        String cookie = MemUtil.getCookie(mContext);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                HashMap<String, String> map = new HashMap<>();
                map.put("title", title);
                map.put("taxnum", taxnum);
                map.put("bank", bank);
                map.put("acount", acount);
                map.put("address", address);
                // The JSON keys "taxnum", "acount" and "phone" differ from the Intent extra names
                // "taxNum", "bankNum" and "tel".
                map.put("phone", phone);

                RequestBody body = RequestBody.create(JSON, new JSONObject(map).toString());
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder()
                        .addHeader("cookie", cookie)
                        .post(body)
                        .url("http://backend.example:8002/api/settitle")
                        .build();
                try {
                    Response response = okHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        JSONObject jo = new JSONObject(result);

                        // An "ERROR" return_code ends the work with a toast showing return_msg;
                        // any other code goes on to the default-marking request.
                        if (jo.get("return_code").equals("ERROR")) {
                            //error
                            final String error = jo.get("return_msg").toString();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(InvoiceEditActivity.this, "提交失败:"+error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                        	
                            // The title id from the first reply is appended to the path, so a
                            // titleid of 42 ends in "/setdeftitle/42". A missing titleid throws
                            // here, outside the inner try, and the outer catch handles it.
                            String subUrl="http://backend.example:8002/api/setdeftitle/"+jo.get("titleid").toString();
                            
                            // Reuses the same client and cookie and sends a body-less GET.
                            Request request2 = new Request.Builder()
                                    .addHeader("cookie", cookie)
                                    .get()
                                    .url(subUrl)
                                    .build();
                            // The inner try keeps failures of the second request apart from the
                            // first, although both catches show the same toast text.
                            try {
                                Response response2 = okHttpClient.newCall(request2).execute();
                                if (response2.isSuccessful()) {
                                    String result2 = response2.body().string();
                                    JSONObject jo2 = new JSONObject(result2);

                                    if (jo2.get("return_code").equals("ERROR")) {
                                        //error
                                        final String error = jo2.get("return_msg").toString();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(InvoiceEditActivity.this, "提交失败:"+error, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        //success
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(InvoiceEditActivity.this, "已成功设置为默认发票抬头", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                } else {
                                    // A non-2xx reply to the second request is closed and rethrown
                                    // into the inner catch.
                                    response2.close();
                                    throw new IOException("HTTP " + response2.code());
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(InvoiceEditActivity.this, "设置默认发票抬头失败，请检查网络", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                    } else {
                        // A non-2xx reply to the first request is closed and rethrown into the
                        // outer catch, so the second request never runs.
                        response.close();
                        throw new IOException("HTTP " + response.code());
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(InvoiceEditActivity.this, "设置默认发票抬头失败，请检查网络", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
        thread.start();
    }
}
