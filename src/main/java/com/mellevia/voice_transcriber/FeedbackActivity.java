/*
 * Collects a feedback title and body and posts them as JSON to the backend report endpoint on a
 * background thread. onCreate sets up a custom action bar with a back button and attaches a
 * TextWatcher to the title field. The watcher recolors the post button, and the click handler then
 * treats that color as the only record of whether the title holds text. postFeedback sends the
 * request with the stored session cookie and uses runOnUiThread for every toast and for closing
 * the screen on success.
 */
package com.mellevia.voice_transcriber;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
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

public class FeedbackActivity extends AppCompatActivity {
    private EditText title, text;
    private Button post;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getSupportActionBar returns null when the theme has no action bar, so the custom title
        // and back button are installed only when one exists.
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
            titName.setText(R.string.nav3_info4);

            //backBtn
            ImageView backBtn = customView.findViewById(R.id.secBar_backBtn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    // Called after finish so that this exit animation applies: this screen slides
                    // out to the right while the screen below it stays still.
                    overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);
                }
            });
        }

        setContentView(R.layout.feedback_layout);
        mContext = FeedbackActivity.this;
        title = findViewById(R.id.fb_text1);
        text = findViewById(R.id.fb_text2);
        post = findViewById(R.id.fb_post_bt);
        // Starts gray so the button reads as disabled, and because the click handler compares
        // colors, this starting color is what blocks submitting an empty title.
        post.setTextColor(Color.GRAY);
        // Only the title field is watched, so the body may be left empty and still be posted.
        title.addTextChangedListener(editting);
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text color doubles as the enabled flag: the dark primary color means the
                // title has at least one character. If the color set here and the one set in the
                // watcher stopped matching, every click would show the empty-content toast.
                if(post.getCurrentTextColor()==getColor(R.color.colorPrimaryDark)){
                    postFeedback(title.getText().toString(), text.getText().toString());
                }else{
                    Toast.makeText(FeedbackActivity.this, "您还未填写内容", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private TextWatcher editting = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit. Typing "a" gives length 1 and colors the button, and deleting it
            // gives length 0 and turns it gray again.
            if (s.length() > 0) {
                post.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            } else {
                post.setTextColor(Color.GRAY);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public void postFeedback(String title, String content) {
        // The cookie is read on the calling thread before the worker starts, and the runnable
        // captures it together with title and content.
        String cookie = MemUtil.getCookie(mContext);
        // execute() blocks until the server answers, so the request runs inside a new thread
        // rather than on the main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                HashMap<String, String> map = new HashMap<>();
                map.put("title", title);
                map.put("content", content);

                // Title "A" and content "B" produce an object with keys "title":"A" and
                // "content":"B"; the key order follows the HashMap.
                RequestBody body = RequestBody.create(JSON, new JSONObject(map).toString());
                // A new client is built for each submission. Its 10-second connect and read
                // timeouts mean an unreachable server reaches the catch block after about 10
                // seconds.
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder()
                        .addHeader("cookie", cookie)
                        .post(body)
                        .url("http://backend.example:8002/api/report")
                        .build();
                try {
                    Response response = okHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        JSONObject jo = new JSONObject(result);

                        // Failure can arrive inside a 2xx reply as return_code "ERROR", with
                        // return_msg appended to the toast. Any other return_code counts as
                        // success and closes the screen.
                        if (jo.get("return_code").equals("ERROR")) {
                            //error
                            final String error = jo.get("return_msg").toString();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(FeedbackActivity.this, "提交失败:"+error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            //success
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(FeedbackActivity.this, "我们已收到您的反馈意见，谢谢", Toast.LENGTH_SHORT).show();
                                    finish();
                                    overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);
                                }
                            });
                        }

                    } else {
                        // A non-2xx status, such as HTTP 500, closes the response and is rethrown
                        // so that the single catch below shows the network-failure toast.
                        response.close();
                        throw new IOException("HTTP " + response.code());
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeedbackActivity.this, "提交失败，请检查网络", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        thread.start();
    }
}
