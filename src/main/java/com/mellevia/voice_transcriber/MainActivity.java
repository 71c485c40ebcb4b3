/*
 * Hosts the main screen: a custom action bar whose icon opens AboutUsActivity, and a bottom
 * navigation bar bound to a navigation controller with three top-level destinations. On start it
 * takes the phone extra from the launching intent and, when one is present, creates that user's
 * folders through FileUtils. Storage access is requested in two stages. requestStoragePermissions
 * asks only for the read and write permissions not yet granted. Either straight away or after the
 * permission result, it calls checkAndroid11StorageAndProceed, which on Android 11 and later sends
 * the user to the all-files access settings if that access is missing.
 */
package com.mellevia.voice_transcriber;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mellevia.voice_transcriber.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so each new MainActivity overwrites it with the phone from its own intent, which may
     * be null.
     */
    private static String phone;//用户手机号
    private static String cookie;
    /**
     * Public and static, so it holds the title view from the custom action bar of the most
     * recently created instance.
     */
    public static TextView bar_title;
    public static final int PERMISSION_REQUEST_CODE = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Showing only the custom view replaces the default title and home layout with
            // main_actionbar.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.main_actionbar);
            View customView = actionBar.getCustomView();
            bar_title = customView.findViewById(R.id.actionBarTitle);
            ImageView actionbarUp = customView.findViewById(R.id.actionBarUp);
            actionbarUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, AboutUsActivity.class);
                    // Opened for a result; the new screen slides in while this one stays still.
                    MainActivity.this.startActivityForResult(intent, 36866);
                    overridePendingTransition(R.anim.slide_in_right,R.anim.do_not_move);
                }
            });

        }
        setContentView(R.layout.activity_main);

        //从Intent中获取手机号
        phone = getIntent().getStringExtra("phone");
        // Skips folder setup when the activity was started without a phone extra.
        if (phone!=null){
            //创建相关文件夹
            FileUtils.initUserDirectory(phone);
        }
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_1, R.id.navigation_2, R.id.navigation_3)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        // Tapping a bottom item navigates to it, and the selected item follows the current
        // destination.
        NavigationUI.setupWithNavController(navView, navController);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 2000);
    }

    // 请求权限方法
    public void requestStoragePermissions() {
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Collects only permissions not yet granted, so an empty list means both are held and the
        // system dialog is skipped.
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            // The answer arrives in onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        } else {
            checkAndroid11StorageAndProceed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Proceeds whether the user granted or denied, since grantResults is not inspected.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            checkAndroid11StorageAndProceed();
        }
    }

    private void checkAndroid11StorageAndProceed() {
        // Below Android 11 nothing more is done here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Toast.makeText(this, "请开启所有文件访问权限", Toast.LENGTH_SHORT).show();
                // The package URI opens the settings page for this app alone.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
    }

}
