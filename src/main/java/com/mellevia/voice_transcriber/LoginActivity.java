/*
 * Runs a phone-number and SMS-code sign-in screen. The code button checks for an 11-character
 * number, starts a 60-second countdown on itself and asks LoginRequests to send a code. The login
 * button checks for an 11-character number, a 6-character code and the ticked agreement box, then
 * hands phone and code to LoginRequests.login. The activity passes itself as the callback, so
 * results come back through loginSuccessed, loginFailed, loginError, sendSuccessed and sendFailed,
 * which restore the buttons or move on. On success it creates the user's folders, opens
 * MainActivity with the phone and appkey as extras and closes itself.
 */
package com.mellevia.voice_transcriber;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.mellevia.voice_transcriber.request.LoginRequests;
import com.mellevia.voice_transcriber.utils.FileUtils;

import java.util.Objects;

/**
 * 登录页面
 */
public class LoginActivity extends AppCompatActivity implements LoginRequests.LoginCallback,
        LoginRequests.VerficationCodeCallback {

    /**
     * Disabled during the 60-second countdown; onFinish, loginFailed and sendFailed re-enable it.
     */
    private Button get_Vcode;
    /**
     * Disabled and relabelled while a login request is in flight; loginFailed and loginError
     * restore it.
     */
    private Button loginApp;
    private EditText userTel;
    private EditText VCode;
    private LinearLayout userNumberLayout;
    private LinearLayout userCodeLayout;
    //允许接口请求数据的上下文对象
    private Context context;
    //用户信息存储对象
    private SharedPreferences sharedPreferences;
    /**
     * Must be ticked before the login button sends anything; the code button does not look at it.
     */
    private CheckBox checkboxAgree;
    private TextView textAgreement;

    /**
     * 初始化界面,处理登陆流程
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getSupportActionBar()).hide();
        setContentView(R.layout.login);

        context = this;
        // Private preference file handed to each LoginRequests call below.
        sharedPreferences = getSharedPreferences("user_info_sf", MODE_PRIVATE);

        //获取控件
        userTel = findViewById(R.id.editText_name);
        VCode = findViewById(R.id.editText_code);
        loginApp = findViewById(R.id.button_login);
        get_Vcode = findViewById(R.id.get_Vcode);
        // 获取checkboxAgree和textAgreement
        checkboxAgree = findViewById(R.id.checkbox_agree);
        textAgreement = findViewById(R.id.text_agreement);

        String fullText = "已阅读并同意《用户协议和隐私政策》";
        SpannableString spannableString = new SpannableString(fullText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#4A90E2")); // 链接文字使用蓝色
                ds.setUnderlineText(false);
            }
        };
        // 从第6个字符开始，到第17个字符结束（不包括），应用ClickableSpan
        spannableString.setSpan(clickableSpan, 6, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textAgreement.setText(spannableString);
        // LinkMovementMethod routes taps to the ClickableSpan; without it the link does not
        // respond. The transparent highlight stops a coloured box from flashing on tap.
        textAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        textAgreement.setHighlightColor(Color.TRANSPARENT);

        //监听登陆按钮
        loginApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = userTel.getText().toString();
                String code = VCode.getText().toString();
                //手机号或验证码输入有误时提示
                if (phone.equals("")||code.equals("")||phone.length()!=11||VCode.length()!=6){
                    showToast("请输入正确的手机号和验证码");
                } else if (!checkboxAgree.isChecked()) {
                    showToast("请阅读并同意《用户协议和隐私政策》");
                } else {
                    // Blocks repeat taps until a callback reports the outcome.
                    loginApp.setClickable(false);
                    loginApp.setText("登录中...");
                    LoginRequests.login(phone, code, context, LoginActivity.this,sharedPreferences);
                }

            }
        });

        //监听获取验证码按钮
        get_Vcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = userTel.getText().toString();
                // Only an 11-character number starts the countdown and the request; anything else
                // gets the error toast.
                if (phone==null||phone.length()==11){
                    v.setClickable(false);
                    // Counts down 60 seconds in 1-second steps and shows the seconds left, for
                    // example 59 after the first tick. The button stays disabled until onFinish.
                    new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            get_Vcode.setText(getString(R.string.get_verification_ing) + "(" + millisUntilFinished / 1000 + ")");
                        }
                        @Override
                        public void onFinish() {
                            v.setClickable(true);
                            get_Vcode.setText(getString(R.string.get_verification_code));
                        }
                    }.start();
                    //调用获取验证码的接口
                    LoginRequests.getVerificationCode(phone,LoginActivity.this,context,sharedPreferences);

                }else {
                    //显示电话号码输入有误的提示
                    showToast("请输入正确手机号");
                }


            }
        });
    }
    //在屏幕上显示提示信息
    public void showToast(String message) {
        // Uses the application context and centres the toast on the screen.
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 登录成功回调接口
     */
    @Override
    public void loginSuccessed(String cookie ,String phone,String appkey) {
        // 显示提示信息
        showToast(getString(R.string.toast_login_successed));
        //创建相关文件夹
        FileUtils.initUserDirectory(phone);
        //登录成功，跳转到MainActivity
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // MainActivity reads the phone extra when it starts.
        intent.putExtra("appkey",appkey);
        intent.putExtra("phone",phone);
        // Result code 2 and the same intent are set for any caller that started this screen for a
        // result, before MainActivity is launched and this screen closes.
        setResult(2,intent );
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so Back does not return to it.
        finish();

    }

    /**
     * 登录失败回调接口
     */
    @Override
    public void loginFailed(String errorMsg) {
        //显示错误提示信息
        showToast(errorMsg);

        // Resets both buttons so the user can request a new code and try again.
        get_Vcode.setClickable(true);
        get_Vcode.setText(getString(R.string.get_verification_code));
        loginApp.setClickable(true);
        loginApp.setText(getString(R.string.btn_login));
    }

    /**
     * 登录失败
     */
    @Override
    public void loginError(String errorMsg) {
        //显示错误提示信息
        showToast(getString(R.string.toast_login_error));

        // Only the login button is reset here; the code button keeps whatever state its countdown
        // left.
        loginApp.setClickable(true);
        loginApp.setText(getString(R.string.btn_login));
    }

    /**
     * 短信发送失败回调接口
     */
    @Override
    public void sendFailed() {
        showToast(getString(R.string.toast_verification_code_send_failed));
        // Re-enables the code button at once, so a retry does not have to wait out the countdown.
        get_Vcode.setClickable(true);
        get_Vcode.setText(getString(R.string.get_verification_code));
    }

    /**
     * 短信验证码发送成功回调接口
     */
    @Override
    public void sendSuccessed() {
        // Only notifies the user; the countdown keeps the button disabled until it ends.
        showToast(getString(R.string.toast_verification_code_sended));
    }
    /**
     * Same steps as the login button's final branch, without the input and agreement checks.
     */
    private void doLogin(String phone, String code) {
        loginApp.setClickable(false);
        loginApp.setText("登录中...");
        // 传递与登录相关的上下文和Sharedreferences引用
        LoginRequests.login(phone, code, context, this, sharedPreferences);
    }


}
