/*
 * Runs the splash screen: full screen, the app version, and a privacy consent gate before any
 * session check. Consent is stored under a flag in the "user_info_sf" preferences. Once the flag
 * is true, StartRequests.getSession checks the stored session and reports back through the three
 * SessionCallback methods. On failure the app goes to login after two seconds. On success it goes
 * to the main screen, passing the stored appkey and phone, also after two seconds. On a network
 * error it shows a toast and retries every five seconds, with no limit.
 */
package com.mellevia.voice_transcriber;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mellevia.voice_transcriber.request.StartRequests;
import com.mellevia.voice_transcriber.utils.MemUtil;

import java.util.Objects;

public class StartActivity extends AppCompatActivity implements StartRequests.SessionCallback {
    /**
     * Only NEED_LOGIN_CODE is compared in skipActivity_main; any other status leads to the main
     * screen.
     */
    public static final int NEED_LOGIN_CODE = 100;
    public static final int NOT_NEED_LOGIN_CODE = 200;
    /**
     * A missing key reads as false, so the consent dialog appears on first launch.
     */
    private static final String IS_PRIVACY_AGREED_KEY = "is_privacy_agreed";

    private TextView version;
    private Context context;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireNonNull throws if the theme supplies no action bar to hide.
        Objects.requireNonNull(getSupportActionBar()).hide();//隐藏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
        setContentView(R.layout.start_layout);

        version = findViewById(R.id.version_show);
        // When the version lookup fails, getVerName returns an empty string and the label shows
        // just "v".
        version.setText("v" + getVerName(this));

        context = this;
        sharedPreferences = getSharedPreferences("user_info_sf", MODE_PRIVATE);

        MemUtil.setBlankAPPMode(context);

        checkPrivacy();
    }

    private void checkPrivacy() {
        boolean isPrivacyAgreed = sharedPreferences.getBoolean(IS_PRIVACY_AGREED_KEY, false);
        if (isPrivacyAgreed) {
            // The activity is passed both as the context and as the callback that receives the
            // session result.
            StartRequests.getSession(this, sharedPreferences, this);
        } else {
            showPrivacyDialog();
        }
    }

    private void showPrivacyDialog() {
        TextView messageTextView = new TextView(this);
        messageTextView.setText(Html.fromHtml(
                "请您在使用本应用前仔细阅读" +
                "<a href='https://app-vendor.example/privacy-policy.html'>《隐私政策》</a>。" +
                "<br><br>" +
                "为了提供语音转写服务，我们会在您实际使用相关功能时向您申请存储等必要权限。"
        ));
        // LinkMovementMethod makes the policy link in the HTML text clickable.
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        messageTextView.setTextColor(Color.BLACK);
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageTextView.setGravity(Gravity.CENTER_VERTICAL);
        // Converts 24dp to pixels for the current density. At density 2.0 this gives 48 px of
        // horizontal padding and 24 px of vertical padding.
        int paddingH = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()
        );
        int paddingV = paddingH / 2;
        messageTextView.setPadding(paddingH, paddingV, paddingH, paddingV);

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("隐私政策")
                .setView(messageTextView)
                .setCancelable(false)
                .setPositiveButton("同意并继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The flag is saved before the session request, so the dialog is skipped
                        // on later launches.
                        sharedPreferences.edit().putBoolean(IS_PRIVACY_AGREED_KEY, true).apply();
                        StartRequests.getSession(StartActivity.this, sharedPreferences, StartActivity.this);
                    }
                })
                .setNegativeButton("拒绝并退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Refusing closes the screen without saving the flag, so the dialog
                        // returns on the next launch.
                        finish();
                    }
                })
                .show();
    }

    private void skipActivity_main(int status) {
        // The no-argument Handler binds to the calling thread's Looper, so this has to run on a
        // thread that has one.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Intent intent;
                if (status == NEED_LOGIN_CODE) {
                    intent = new Intent(getApplicationContext(), LoginActivity.class);
                } else {
                    String appkey = MemUtil.readInfoBySharedPreference("appkey", sharedPreferences);
                    String phone = MemUtil.readInfoBySharedPreference("phone", sharedPreferences);
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("appkey", appkey);
                    intent.putExtra("phone", phone);
                    setResult(2, intent);
                }
                startActivity(intent);
                // Finishing the splash keeps back navigation from the next screen from returning
                // to it.
                finish();
            }
        }, 2000);
    }

    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    @Override
    public void getSessionFailed() {
        skipActivity_main(NEED_LOGIN_CODE);
    }

    @Override
    public void getSessionSuccessed() {
        skipActivity_main(NOT_NEED_LOGIN_CODE);
    }

    @Override
    public void getSessionError() {
        Toast.makeText(this, "网络连接失败，正尝试重新连接", Toast.LENGTH_LONG).show();
        // Each error schedules one more request five seconds later, so retries continue until a
        // success or failure callback arrives.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                StartRequests.getSession(StartActivity.this, sharedPreferences, StartActivity.this);
            }
        }, 5000);
    }
}
