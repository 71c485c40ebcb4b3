/*
 * Checks the main screen's bottom tabs and logout under Robolectric. open() logs in, sets the app
 * mode the start screen would set, and launches MainActivity with the phone and the stored appkey
 * as extras. tab() selects a bottom-navigation item and idles the main looper, so the tab switch
 * and the title update have run before asserting. After logout, StartActivity is launched to
 * confirm that a cleared login sends the next launch to the login screen.
 */
package com.mellevia.voice_transcriber;

import static com.mellevia.voice_transcriber.TestSupport.await;
import static com.mellevia.voice_transcriber.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mellevia.voice_transcriber.utils.MemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static SharedPreferences prefs() {
        return TestSupport.app().getSharedPreferences("user_info_sf", Context.MODE_PRIVATE);
    }

    private static MainActivity open(String phone) throws Exception {
        TestSupport.login(phone);
        MemUtil.setBlankAPPMode(TestSupport.app());   // as the start screen does
        Intent intent = new Intent(TestSupport.app(), MainActivity.class)
                .putExtra("phone", phone).putExtra("appkey", prefs().getString("appkey", ""));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void tab(MainActivity main, int id) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each tab sets the title of the custom action bar; its about icon opens AboutUsActivity. */
    @Test
    public void tabsSetTitleAndAboutIconOpensAbout() throws Exception {
        MainActivity main = open("13900040201");
        // One title view in the custom action bar serves every tab, so the same reference is
        // checked after each switch.
        TextView title = main.getSupportActionBar().getCustomView().findViewById(R.id.actionBarTitle);
        assertEquals("首页", title.getText().toString());
        tab(main, R.id.navigation_2);
        assertEquals("流量", title.getText().toString());
        tab(main, R.id.navigation_3);
        assertEquals("我的", title.getText().toString());
        // The third tab shows the logged-in phone.
        assertEquals("13900040201", ((TextView) main.findViewById(R.id.nav3_user_info)).getText().toString());
        tab(main, R.id.navigation_1);
        assertEquals("首页", title.getText().toString());
        main.getSupportActionBar().getCustomView().findViewById(R.id.actionBarUp).performClick();
        assertEquals(AboutUsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** 注销 clears the stored login, opens login, closes the main screen; the next launch goes to login. */
    @Test
    public void logoutClearsLoginAndNextLaunchGoesToLogin() throws Exception {
        MainActivity main = open("13900040202");
        tab(main, R.id.navigation_3);
        // The logout button asks for confirmation first. The positive button and a looper idle
        // carry out the logout.
        main.findViewById(R.id.nav3_btn6).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("账号已注销", ShadowToast.getTextOfLatestToast());
        // A null default means each key must still be present and hold an empty string, not be
        // removed.
        for (String key : new String[]{"phone", "appkey", "cookie"}) assertEquals("", prefs().getString(key, null));
        next(main, LoginActivity.class);
        assertTrue(main.isFinishing());

        // Sets the privacy-agreed flag so the start screen's session check is the step under test.
        // That check finishes asynchronously, hence the wait.
        prefs().edit().putBoolean("is_privacy_agreed", true).apply();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        await("the session check", () -> shadowOf(start).peekNextStartedActivity() != null);
        next(start, LoginActivity.class);
    }
}
