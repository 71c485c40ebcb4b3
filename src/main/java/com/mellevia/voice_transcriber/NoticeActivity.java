/*
 * Shows the privacy notice from notice_layout under a custom action bar titled with the privacy
 * string. The back icon closes the screen with a slide-out animation. The notice text view gets a
 * ScrollingMovementMethod so its text can scroll when it is longer than the view.
 */
package com.mellevia.voice_transcriber;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class NoticeActivity extends AppCompatActivity {
    private TextView text;//隐私政策
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.second_actionbar);
            View customView = actionBar.getCustomView();
            TextView bar_title = customView.findViewById(R.id.secBar_title);
            bar_title.setText(R.string.privacy);
            ImageView backBtn = customView.findViewById(R.id.secBar_backBtn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No result is set; this screen only closes.
                    finish();
                    overridePendingTransition(R.anim.do_not_move,R.anim.slide_out_right);
                }
            });

        }
        setContentView(R.layout.notice_layout);

        text=findViewById(R.id.textView4) ;
        // Without a movement method, a plain TextView does not scroll its text on drag.
        text.setMovementMethod(new ScrollingMovementMethod());

    }
}
