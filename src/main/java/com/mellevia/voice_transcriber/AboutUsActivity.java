/*
 * Shows the about screen: a custom action bar with a back button, the app version, a link that
 * opens NoticeActivity, and a hidden gesture on one title. Tapping that title five times within
 * one second sets the stored "model" preference in "app_info_sf" to "beta" and shows a toast.
 * mHits keeps the uptime stamps of the last five taps for that check.
 */
package com.mellevia.voice_transcriber;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mellevia.voice_transcriber.utils.MemUtil;

public class AboutUsActivity extends AppCompatActivity {
    private TextView notice;
    private SharedPreferences mSpf;
    private String app_mode;
    private TextView version_name;
    private TextView title_test;

    /**
     * Holds the uptime timestamps of the latest COUNTS taps, oldest at index 0. It starts as all
     * zeros.
     */
    long[] mHits = new long[COUNTS];/**上一次点击的时间数据 */

    /**点击次数 */
    static final int COUNTS = 5;
    /**规定有效时间 */
    static final long DURATION = 1000;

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
            title.setText(R.string.nav3_info1);
            ImageView backBtn = customView.findViewById(R.id.secBar_backBtn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AboutUsActivity.this.finish();
                    overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);
                }
            });
        }
        setContentView(R.layout.about_us);
        mSpf = getSharedPreferences("app_info_sf", MODE_PRIVATE);
        // In-memory copy of the mode stored under key "model". continuousClick updates it along
        // with the preference.
        app_mode = MemUtil.readInfoBySharedPreference("model", mSpf);
        mContext = this;
        notice = (TextView) findViewById(R.id.privacy_protected);
        version_name = (TextView) findViewById(R.id.ab_version);
        version_name.setText(" v" + StartActivity.getVerName(this));
        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutUsActivity.this, NoticeActivity.class);
                startActivityForResult(intent, 36866);
                overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
            }
        });
        title_test = (TextView) findViewById(R.id.textView4);
        title_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continuousClick(COUNTS, DURATION);
            }
        });
    }

    // 在规定时间内连续点击COUNTS次后开启内测模式
    private void continuousClick(int count, long time){
        // Shifts every stamp one slot left, dropping the oldest, so the newest tap can go into the
        // last slot.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);//src、srcPos、dst、dstPos、length
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        // Index 0 now holds the tap made four taps before this one; if it is no older than
        // DURATION, five taps fell within one second. Example: taps at 10000, 10200, 10400, 10600
        // and 10800 ms give 10000 >= 10800 - 1000 = 9800, so it fires.
        if (mHits[0] >= (SystemClock.uptimeMillis() - DURATION)) {
            // Clearing the stamps means a sixth quick tap cannot fire again at once; five fresh
            // taps are needed.
            mHits = new long[COUNTS];
            Toast.makeText(mContext, mContext.getString(R.string.toast_opened_internal_test), Toast.LENGTH_SHORT).show();
            app_mode = "beta";
            MemUtil.writeInfoBySharedPreference("model", "beta", mSpf);
        }
    }

}
