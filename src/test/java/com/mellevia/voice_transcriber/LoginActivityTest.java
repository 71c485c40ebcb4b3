/*
 * Exercises the login screen under Robolectric: requesting a verification code, reading the
 * agreement through its link, logging in, and refusing bad input or failed and unreadable answers.
 * Each test opens the screen through open(), which makes sure the StandIns services are running
 * before the activity is built. Results are checked in the "user_info_sf" shared preferences, in
 * the backend's lastCode and in the activities started. Toasts that follow a network answer are
 * awaited, while toasts from local input checks are read at once.
 */
package com.mellevia.voice_transcriber;

import static com.mellevia.voice_transcriber.TestSupport.await;
import static com.mellevia.voice_transcriber.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mellevia.voice_transcriber.standins.StandIns;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static SharedPreferences prefs() {
        return TestSupport.app().getSharedPreferences("user_info_sf", Context.MODE_PRIVATE);
    }

    private static LoginActivity open() {
        // Runs before the screen is built, so routes taken away by an earlier test are back before
        // any request is made.
        StandIns.ensureStarted();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(LoginActivity a, String phone, String code) {
        ((EditText) a.findViewById(R.id.editText_name)).setText(phone);
        ((EditText) a.findViewById(R.id.editText_code)).setText(code);
    }

    private static void toast(String text) {
        // Polls because this toast follows a network answer that arrives on another thread.
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An 11-digit phone starts the countdown, asks for a code and stores the returned cookie. */
    @Test
    public void getCodeStartsCountdownAndStoresCookie() {
        LoginActivity login = open();
        type(login, "13900040101", "");
        Button getCode = login.findViewById(R.id.get_Vcode);
        getCode.performClick();
        toast("验证码已发送");
        // The backend issued a code for this phone and a cookie was stored. The button is disabled
        // and relabelled as a countdown starting with 重新获取(.
        assertTrue(StandIns.backend().lastCode("13900040101") != null);
        assertFalse(prefs().getString("cookie", "").isEmpty());
        assertFalse(getCode.isClickable());
        assertTrue(getCode.getText().toString().startsWith("重新获取("));
    }

    /** Code, agreement (read through its link), login: stored login, folders, main screen. */
    @Test
    public void loginStoresUserAndOpensMain() throws Exception {
        LoginActivity login = open();
        type(login, "13900040102", "");
        login.findViewById(R.id.get_Vcode).performClick();
        toast("验证码已发送");

        TextView link = login.findViewById(R.id.text_agreement);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        AgreementActivity agreement = next(login, AgreementActivity.class);
        // The agreement screen must show assets/agreement.txt exactly, decoded as UTF-8.
        try (InputStream in = TestSupport.app().getAssets().open("agreement.txt")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    ((TextView) agreement.findViewById(R.id.content)).getText().toString());
        }

        // Uses the code the backend last issued for this phone and ticks the agreement box, the
        // two conditions a valid phone still needs.
        type(login, "13900040102", StandIns.backend().lastCode("13900040102"));
        ((CheckBox) login.findViewById(R.id.checkbox_agree)).setChecked(true);
        login.findViewById(R.id.button_login).performClick();
        // Login answers asynchronously, so this waits until a start is queued. peek leaves it in
        // place for getNextStartedActivity.
        await("the login", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("13900040102", prefs().getString("phone", ""));
        assertFalse(prefs().getString("cookie", "").isEmpty());
        // The appkey passed to the main screen must equal the stored one.
        assertEquals(prefs().getString("appkey", null), main.getStringExtra("appkey"));
        assertEquals("13900040102", main.getStringExtra("phone"));
        // Logging in also creates the xiaoyu_record/wav folder under external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "xiaoyu_record/wav").isDirectory());
        assertTrue(login.isFinishing());
    }

    @Test
    public void badInputIsRefused() {
        LoginActivity login = open();
        // Ten digits fail the local phone check, so no request is sent and no code is issued.
        type(login, "1390004010", "");
        login.findViewById(R.id.get_Vcode).performClick();
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
        assertNull(StandIns.backend().lastCode("1390004010"));

        // The three cases are an empty phone, an empty code and a five-digit code. Each must give
        // the same toast.
        for (String[] input : new String[][]{{"", "123456"}, {"13900040103", ""}, {"13900040103", "12345"}}) {
            // Clears the previous toast so each pass checks only its own click.
            ShadowToast.reset();
            type(login, input[0], input[1]);
            login.findViewById(R.id.button_login).performClick();
            assertEquals("请输入正确的手机号和验证码", ShadowToast.getTextOfLatestToast());
        }
        // A valid phone and a six-digit code, but with the agreement box unticked, are refused and
        // nothing is started.
        type(login, "13900040103", "123456");
        login.findViewById(R.id.button_login).performClick();
        assertEquals("请阅读并同意《用户协议和隐私政策》", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void backendRefusalsRestoreTheButtons() {
        LoginActivity login = open();
        Button getCode = login.findViewById(R.id.get_Vcode);
        Button button = login.findViewById(R.id.button_login);
        // Eleven digits are sent to the backend, which refuses a number starting with 2. The
        // button must be clickable again afterwards.
        type(login, "23900040104", "");
        getCode.performClick();
        toast("验证码发送失败，请稍后重试");
        assertTrue(getCode.isClickable());

        type(login, "13900040104", "");
        getCode.performClick();
        toast("验证码已发送");
        String code = StandIns.backend().lastCode("13900040104");
        // Picks a code that surely differs from the issued one: 111111 if 000000 was issued,
        // otherwise 000000.
        type(login, "13900040104", code.equals("000000") ? "111111" : "000000");
        ((CheckBox) login.findViewById(R.id.checkbox_agree)).setChecked(true);
        button.performClick();
        // While the request is pending the button reads 登录中.... After the refusal it reads 登录
        // again, no phone is stored and nothing is started.
        assertEquals("登录中...", button.getText().toString());
        toast("验证码错误");
        assertEquals("登录", button.getText().toString());
        assertTrue(button.isClickable());
        assertEquals("", prefs().getString("phone", ""));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** A failed code request and answers without the expected fields are reported. */
    @Test
    public void unreadableAnswersAreReported() throws Throwable {
        LoginActivity login = open();
        Button getCode = login.findViewById(R.id.get_Vcode);
        Button button = login.findViewById(R.id.button_login);
        type(login, "13900040105", "123456");
        ((CheckBox) login.findViewById(R.id.checkbox_agree)).setChecked(true);
        // "x" is not JSON at all. The next block answers "{}", which is valid JSON lacking every
        // expected field.
        TestSupport.answering("api.voicehost.example:8002", "x", () -> {
            getCode.performClick();
            toast("验证码发送失败，请稍后重试");
        });
        // Without this reset, the first block's toast would already satisfy the identical wait in
        // the second block.
        ShadowToast.reset();
        TestSupport.answering("api.voicehost.example:8002", "{}", () -> {
            getCode.performClick();
            toast("验证码发送失败，请稍后重试");
            button.performClick();
            // A login answer without the expected fields gives the generic login error string.
            toast(login.getString(R.string.toast_login_error));
        });
    }
}
