/*
 * Drives the launch flow one stage at a time. Each stage polls with TestSupport.await until the
 * current activity has started the next one, takes that activity with next, and saves a screenshot
 * through capture. Fixed waits in settle give background work time to fill screens that offer no
 * signal of their own.
 */
package com.mellevia.voice_transcriber;

import static com.mellevia.voice_transcriber.TestSupport.await;
import static com.mellevia.voice_transcriber.TestSupport.next;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mellevia.voice_transcriber.standins.StandIns;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app on the Robolectric host: the server stand-ins and the gateway, then the manifest's MAIN/LAUNCHER
 * activity; agrees to the privacy notice, logs in with the code the backend stand-in issued, reaches the main
 * screen and opens each tab, writing a PNG of each screen under target/screens/. Not part of `mvn test`
 * (no Test in its name); run:
 *   mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    /**
     * The same number is used to request the code and to look it up afterwards in
     * StandIns.backend().
     */
    private static final String PHONE = "13800000000";

    @Test
    public void start() throws Exception {
        // The servers must be running before the launcher activity is created, because the flow
        // below talks to them from the first screen on.
        StandIns.ensureStarted();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        // The launcher is looked up from the manifest's MAIN/LAUNCHER entry, so the test follows
        // whatever activity the app declares. get(0) throws if there is none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        System.out.println("launching " + cls.getName());
        // The explicit class name makes Robolectric build exactly that activity. setup takes it
        // through create, start, resume and visible before the first capture.
        Activity start = Robolectric.buildActivity(cls, new Intent(main).setClassName(pkg, cls.getName())).setup().get();
        capture(start.getWindow().getDecorView(), "1_start");

        // The privacy notice is expected to be the latest dialog right after setup. The cast fails
        // if a non-appcompat dialog is shown instead.
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        capture(privacy.getWindow().getDecorView(), "2_privacy");
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Agreeing leads to a session check. The test waits until the start activity has actually
        // started its next screen.
        await("the session check", () -> shadowOf(start).peekNextStartedActivity() != null);
        LoginActivity login = next(start, LoginActivity.class);
        capture(login.getWindow().getDecorView(), "3_login");

        ((EditText) login.findViewById(R.id.editText_name)).setText(PHONE);
        login.findViewById(R.id.get_Vcode).performClick();
        // The code is read from the backend's record for this number instead of from an SMS. The
        // wait ends once the request has reached the backend.
        await("the SMS code", () -> StandIns.backend().lastCode(PHONE) != null);
        String code = StandIns.backend().lastCode(PHONE);
        System.out.println("SMS code from the backend stand-in: " + code);
        ((EditText) login.findViewById(R.id.editText_code)).setText(code);
        ((CheckBox) login.findViewById(R.id.checkbox_agree)).setChecked(true);
        login.findViewById(R.id.button_login).performClick();
        await("the login", () -> shadowOf(login).peekNextStartedActivity() != null);

        MainActivity home = next(login, MainActivity.class);
        settle(3000);   // languages and saved records
        capture(home.getWindow().getDecorView(), "4_home");
        BottomNavigationView tabs = home.findViewById(R.id.nav_view);
        tabs.setSelectedItemId(R.id.navigation_2);
        settle(2000);   // the user's packages
        capture(home.getWindow().getDecorView(), "5_traffic");
        tabs.setSelectedItemId(R.id.navigation_3);
        settle(500);
        capture(home.getWindow().getDecorView(), "6_settings");
        Dialog open = ShadowDialog.getLatestDialog();
        // The settings tab may leave a dialog up. It is captured only if one is still showing.
        if (open != null && open.isShowing()) capture(open.getWindow().getDecorView(), "7_dialog");
    }

    /** Lets the app's worker threads post back for a while. */
    private static void settle(long millis) {
        // The deadline is fixed once, and await re-checks the clock until it passes. For example,
        // settle(2000) returns on the first check made at least 2000 ms after the call.
        long end = System.currentTimeMillis() + millis;
        await("time to pass", () -> System.currentTimeMillis() >= end);
    }

    private static void capture(View view, String name) throws Exception {
        // The bitmap takes the view's laid-out size, so the view must already be measured. A width
        // or height of zero makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative, so screens land under target/screens in the working directory.
        // mkdirs creates that folder on first use, and a rerun overwrites files with the same
        // names.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getPath());
    }
}
