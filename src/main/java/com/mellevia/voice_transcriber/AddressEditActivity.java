/*
 * Form for one mailing address: a region from a province/city/district picker, a detail line,
 * name, phone and a default checkbox. When opened with extras it prefills the fields for editing.
 * On save it checks that all four fields are filled, returns them with result code 0x7c and
 * finishes. If the default box is ticked, it also starts upload on a background thread, which
 * posts the address and then marks the returned address id as default on the server. Each outcome
 * is reported with a toast on the UI thread.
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
import com.lljjcoder.Interface.OnCityItemClickListener;
import com.lljjcoder.bean.CityBean;
import com.lljjcoder.bean.DistrictBean;
import com.lljjcoder.bean.ProvinceBean;
import com.lljjcoder.style.cityjd.JDCityConfig;
import com.lljjcoder.style.cityjd.JDCityPicker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class AddressEditActivity extends AppCompatActivity {

    private Button save;
    private TextView choice_btn;
    private EditText addr;
    private EditText name;
    private EditText tel;
    private CheckBox checkBox;
    /**
     * Mirrors the checkbox. It decides whether save also calls upload, and it is returned in the
     * "defaultSetting" extra.
     */
    private boolean defaultSetting;
    /**
     * List position of the entry being edited, echoed back in the "id" extra. It stays 0 when
     * adding.
     */
    private int id;
    private JDCityPicker cityPicker;
    private JDCityConfig jdCityConfig;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.second_actionbar);
            View customView = actionBar.getCustomView();
            TextView title = customView.findViewById(R.id.secBar_title);
            title.setText(R.string.address_info2);
            ImageView backBtn = customView.findViewById(R.id.secBar_backBtn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddressEditActivity.this.finish();
                    overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);
                }
            });
        }
        setContentView(R.layout.address_edit_layout);
        mContext = this;
        initUI();
        initDatas();
        choice_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new picker and config are built on each tap, set to show the province, city
                // and district levels.
                cityPicker = new JDCityPicker();
                jdCityConfig = new JDCityConfig.Builder().build();
                jdCityConfig.setShowType(JDCityConfig.ShowType.PRO_CITY_DIS);
                cityPicker.init(AddressEditActivity.this);
                cityPicker.setConfig(jdCityConfig);
                cityPicker.setOnCityItemClickListener(new OnCityItemClickListener() {
                    @Override
                    public void onSelected(ProvinceBean provinceBean, CityBean cityBean, DistrictBean districtBean) {
                        // The three names are joined into the region text, which replaces the
                        // placeholder prompt that the save check looks for.
                        choice_btn.setText(provinceBean.getName()+cityBean.getName()+districtBean.getName());
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                cityPicker.showCityPicker();

            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save is refused while the region still shows its placeholder prompt or while any
                // of address, name or phone is empty.
                if (choice_btn.getText().equals("省/市/区 (请点击选择)") || addr.getText().toString().equals("") || name.getText().toString().equals("") || tel.getText().toString().equals("")) {
                    Toast.makeText(AddressEditActivity.this, "请补充完整地址", Toast.LENGTH_SHORT).show();
                } else {
                    if (defaultSetting) {
                        // upload runs on its own thread and this activity finishes right away, so
                        // its toasts may appear after the list screen is back.
                        upload(choice_btn.getText() + addr.getText().toString(), name.getText().toString(), tel.getText().toString());
                    }
                    Intent intent = new Intent();
                    intent.putExtra("address1", choice_btn.getText().toString());
                    intent.putExtra("address2", addr.getText().toString());
                    intent.putExtra("name", name.getText().toString());
                    intent.putExtra("tel", tel.getText().toString());
                    intent.putExtra("defaultSetting", defaultSetting);
                    intent.putExtra("id", id);
                    // AddressActivity accepts only results that carry 0x7c.
                    setResult(0x7c, intent);
                    finish();
                }
            }
        });
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps defaultSetting equal to the box state.
                if (isChecked) defaultSetting = true;
                else defaultSetting = false;
            }
        });
    }

    public void initUI() {
        choice_btn = (TextView) findViewById(R.id.addressEdit_choice);
        addr = (EditText) findViewById(R.id.addressEdit_addr);
        name = (EditText) findViewById(R.id.addressEdit_name);
        tel = (EditText) findViewById(R.id.addressEdit_tel);
        checkBox = (CheckBox) findViewById(R.id.addressEditCheckBox);
        save = (Button) findViewById(R.id.addressEdit_save);
    }

    public void initDatas() {
        Intent intent = getIntent();
        // Only the edit path sends "address1"; for a new address every field keeps its layout
        // default.
        if (intent.hasExtra("address1")) {
            choice_btn.setText(intent.getStringExtra("address1"));
            addr.setText(intent.getStringExtra("address2"));
            name.setText(intent.getStringExtra("name"));
            tel.setText(intent.getStringExtra("tel"));
            if (intent.getBooleanExtra("defaultSetting", false)) {
                checkBox.setChecked(true);
                // The checkbox listener is attached after initDatas runs in onCreate, so
                // setChecked here does not update defaultSetting and it must be set directly.
                defaultSetting = true;
            }
            // Falls back to -1 only if the caller sent the address extras without "id".
            id = intent.getIntExtra("id", -1);
        }
    }

    /**
     * Sends the address to the server in two calls on a background thread. The first is a JSON
     * POST with name, address, phone and a fixed detail value. If the reply carries no ERROR
     * return_code, a GET with the returned addressid appended marks that address default. The
     * cookie is read from MemUtil first, on the calling thread.
     */
    public void upload(String address, String name, String tel) {
        final String cookie = MemUtil.getCookie(mContext);
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                Map<String, String> map = new HashMap<>();
                map.put("name", name);
                map.put("address", address);
                map.put("detail", "无");
                map.put("phone", tel);
                JSONObject jsonObject = new JSONObject(map);
                RequestBody body = RequestBody.create(JSON, jsonObject.toString());
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder()
                        .addHeader("cookie", cookie)
                        .post(body)
                        .url("http://api.example:8002/api/setaddress")
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        // The body is parsed as JSON; a parse failure or a missing key lands in
                        // the outer catch and shows the network-failure toast.
                        String responseBody = response.body().string();
                        JSONObject jsonObject1 = new JSONObject(responseBody);
                        if (jsonObject1.get("return_code").equals("ERROR")) {
                            String res = jsonObject1.get("return_msg").toString();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(AddressEditActivity.this, "提交失败:" + res, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // The addressid from the first reply selects the address that the
                            // second call makes default.
                            String url = "http://api.example:8002/api/setdefaddr/" + jsonObject1.get("addressid").toString();
                            Request request1 = new Request.Builder()
                                    .addHeader("cookie", cookie)
                                    .get()
                                    .url(url)
                                    .build();
                            try {
                                Response resp = client.newCall(request1).execute();
                                if (resp.isSuccessful()) {
                                    String responseBody1 = resp.body().string();
                                    JSONObject jsonObject2 = new JSONObject(responseBody1);
                                    if (jsonObject2.get("return_code").equals("ERROR")) {
                                        String res1 = jsonObject2.get("return_msg").toString();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(AddressEditActivity.this, "提交失败:" + res1, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(AddressEditActivity.this, "已成功设置为默认邮寄地址", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                } else {
                                    // A non-success status closes the response and throws, so the
                                    // inner catch shows the same failure toast as a network error.
                                    resp.close();
                                    throw new IOException("HTTP " + resp.code());
                                }
                            } catch (Exception e) {
                                // Errors from the second call stop here and never reach the outer
                                // catch, so only one toast is shown.
                                e.getStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(AddressEditActivity.this, "设置默认邮寄地址失败，请检查网络", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        response.close();
                        // As with the second call, a non-success status becomes an IOException
                        // handled just below.
                        throw new IOException("HTTP " + response.code());
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AddressEditActivity.this, "设置默认邮寄地址失败，请检查网络", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
