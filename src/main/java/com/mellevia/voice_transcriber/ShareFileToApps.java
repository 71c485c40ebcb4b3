/*
 * Shows a bottom sheet dialog for sending one local file to WeChat or QQ. The constructor both
 * builds and shows the dialog, so creating an instance is all a caller does. Each button goes
 * through ButtonListener. If the target app is missing, a toast appears and its download page
 * opens in the browser. Otherwise an ACTION_SEND intent with a FileProvider content URI is sent to
 * that app's package. getFileName derives a display name from the same stored path.
 */
package com.mellevia.voice_transcriber;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShareFileToApps {
    private AlertDialog dialog;
    private Button cancel;
    private ImageButton wx_button;
    private ImageButton qq_button;
    private TextView share_wx;
    private TextView share_qq;
    private Context mContext;
    private IWXAPI weChatApi;
    private String file_path;
    private Tencent mTencent;

    /**
     * The view must contain shareText1, shareText3, shareButton1, shareButton3 and shareButton0.
     */
    ShareFileToApps(Context context, View view, String path) {
        this.mContext = context;

        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
        // regToWeiXin reads resources through mContext, so mContext must be assigned first.
        regToWeiXin();

        this.file_path = path;
        share_wx = view.findViewById(R.id.shareText1);
        share_qq = view.findViewById(R.id.shareText3);
        wx_button = view.findViewById(R.id.shareButton1);
        qq_button = view.findViewById(R.id.shareButton3);
        cancel = view.findViewById(R.id.shareButton0);

        dialog = new AlertDialog.Builder(mContext)
                .setView(view)
                .create();

        ButtonListener listener = new ButtonListener();
        cancel.setOnClickListener(listener);
        wx_button.setOnClickListener(listener);
        qq_button.setOnClickListener(listener);

        // The window exists once the dialog is created. Gravity, background and animation are set
        // before show so the first display uses them.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        // A transparent window background lets only the supplied layout's own background show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWindowAnimations(R.style.DialogBottom);

        dialog.show();
    }

    public void regToWeiXin() {
        String APP_ID = mContext.getString(R.string.we_chat_AppID);

        // The third argument turns on the SDK's signature check for this app ID.
        weChatApi = WXAPIFactory.createWXAPI(mContext, APP_ID, true);
        weChatApi.registerApp(APP_ID);
    }

    public void shareFileToWX() {
        File fileRes = new File(file_path);
        //intent相当于打电话的动作，分享相当于打电话 setType相当于选择通话方案，setPackage相当于选择通话方式
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream");
        // getUriForFile needs the path to lie inside a directory declared for this provider
        // authority, otherwise it throws.
        Uri uriForFile = FileProvider.getUriForFile(mContext, "voice_transcriber.fileprovider", fileRes);
        intent.putExtra(Intent.EXTRA_STREAM, uriForFile);
        // Restricting the intent to one package makes startActivity throw when that app cannot
        // take it, which the catch turns into the share_failed toast.
        intent.setPackage("com.tencent.mm");
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(mContext, R.string.share_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void shareFileToQQ() {
        File fileRes = new File(file_path);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream");
        Uri uriForFile = FileProvider.getUriForFile(mContext, "voice_transcriber.fileprovider", fileRes);
        intent.putExtra(Intent.EXTRA_STREAM, uriForFile);
        intent.setPackage("com.tencent.mobileqq");
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(mContext, R.string.share_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * URL-encodes the whole path and turns "+" into "%20", so getPath decodes it back. For example
     * "/sdcard/my file.doc" becomes "%2Fsdcard%2Fmy%20file.doc", decodes to "/sdcard/my file.doc",
     * and yields "my file.doc". The app name is the fallback when encoding fails or no path is
     * parsed.
     */
    public String getFileName() {
        // 编码
        String encodePath;
        try {
            encodePath = URLEncoder.encode(file_path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return mContext.getString(R.string.app_name);
        }
        // Uri（path是编码后的，不处理会出现空格或中文）
        String realPath = Uri.parse(encodePath.replace("+", "%20")).getPath();
        // 最后http://www.xxx.com/下载.doc  >>  下载.doc
        if (realPath != null) {
            return new File(realPath).getName();
        } else {
            return mContext.getString(R.string.app_name);
        }
    }

    public boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that is
            // the only signal used.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch(PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private class ButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.shareButton1:
                    // WeChat's presence is checked through the SDK, while QQ's is checked through
                    // the package manager below.
                    if (!weChatApi.isWXAppInstalled()) {
                        Toast.makeText(mContext, R.string.install_WeChat, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://weixin.qq.com/"));
                        mContext.startActivity(intent);
                    } else {
                        shareFileToWX();
                    }
                    break;
                case R.id.shareButton3:
                    if (!isAppInstalled(mContext, "com.tencent.mobileqq")) {
                        Toast.makeText(mContext, R.string.install_QQ, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://im.qq.com/"));
                        mContext.startActivity(intent);
                    } else {
                        shareFileToQQ();
                    }
                    break;
                case R.id.shareButton0:
                    // Only cancel dismisses the dialog; the share buttons leave it open.
                    dialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    }
}
