/*
 * Shows the user agreement and privacy policy text in a TextView. The text is read from the
 * "agreement.txt" asset, under a custom action bar whose back button finishes with a slide-out
 * animation.
 */
package com.mellevia.voice_transcriber;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;

public class AgreementActivity extends AppCompatActivity {

    private TextView contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.policy_actionbar);
            View customView = actionBar.getCustomView();
            TextView title = customView.findViewById(R.id.policyBar_title);
            title.setText("用户协议及隐私政策");
            ImageView backBtn = customView.findViewById(R.id.policyBar_backBtn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AgreementActivity.this.finish();
                    overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);
                }
            });
        }
        setContentView(R.layout.agreement);
        contentText = findViewById(R.id.content);
        contentText.setText(loadFromAssets("agreement.txt"));
    }

    /**
     * Reads the whole asset into a byte array sized by available() with a single read, then
     * decodes it as UTF-8. If opening, reading or decoding throws, it returns a fixed fallback
     * message shown in place of the text.
     */
    private String loadFromAssets(String fileName) {
        try {
            InputStream is = getAssets().open(fileName);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "内容加载失败";
        }
    }
}
