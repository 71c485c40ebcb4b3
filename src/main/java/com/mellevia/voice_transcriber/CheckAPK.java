/*
 * Checks a server for a newer app build and, if one exists, offers to download and install it. The
 * constructor starts the check at once on a background thread, which compares the server's apkcode
 * with the installed version code. When the server's code is larger, a dialog is shown on the UI
 * thread. Accepting it downloads the package to external storage on another thread, then hands the
 * file to the system installer through a FileProvider URI. userAsked decides whether an up-to-date
 * result or a failed check is reported with a toast; otherwise those outcomes stay silent.
 */
package com.mellevia.voice_transcriber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.mellevia.voice_transcriber.request.RequestConstants;
import com.mellevia.voice_transcriber.ui.LoadingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 检查新版本：服务器版本号比当前版本号新时提示更新，下载安装包并交给系统安装
 * userAsked为true表示用户主动检查，此时已是最新版本或网络出错也会提示
 */
public class CheckAPK {
    /**
     * The download is written under this name, and each download overwrites the previous file in
     * the same folder.
     */
    private static final String APK_NAME = "update.apk";

    private Activity activity;
    private boolean userAsked;
    /**
     * Created in downloadApk before the download thread starts; downloadFailed and the success
     * path both dismiss it, so both rely on downloadApk having run first.
     */
    private LoadingDialog loadingDialog;

    public CheckAPK(Activity activity, boolean userAsked) {
        this.activity = activity;
        this.userAsked = userAsked;
        // The check starts inside the constructor, so creating an instance is enough and nothing
        // else needs to be called.
        checkVersion();
    }

    /**
     * The connect timeout is fixed at 10 s while the read timeout varies: 10 s for the version
     * query and 60 s for the package download.
     */
    private OkHttpClient newClient(int readSeconds) {
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(readSeconds, TimeUnit.SECONDS)
                .build();
    }

    //当前安装的版本号
    private long getLocalVersionCode() {
        try {
            return PackageInfoCompat.getLongVersionCode(
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Returning 0 makes any positive server version count as newer, so a failed lookup
            // leads to offering the update.
            return 0;
        }
    }

    /**
     * Runs the network call off the UI thread; UI work is posted back with runOnUiThread or
     * through showToast.
     */
    private void checkVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .get()
                        .url(RequestConstants.CHECK_APK_VERSION_URL)
                        .build();
                try {
                    Response response = newClient(10).newCall(request).execute();
                    // A non-2xx status, a return_code other than SUCCESS, and any parse or I/O
                    // exception all end in checkFailed.
                    if (!response.isSuccessful()) {
                        checkFailed();
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (!jsonObject.getString("return_code").equals("SUCCESS")) {
                        checkFailed();
                        return;
                    }
                    long serverCode = jsonObject.getLong("apkcode");
                    // Only a strictly larger server code prompts; for example, server 12 against
                    // local 12 falls through to the up-to-date branch.
                    if (serverCode > getLocalVersionCode()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showUpdateDialog();
                            }
                        });
                    } else if (userAsked) {
                        showToast("已是最新版本");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    checkFailed();
                }
            }
        }).start();
    }

    private void checkFailed() {
        if (userAsked) {
            showToast("检查更新失败，请检查网络");
        }
    }

    private void showUpdateDialog() {
        // The result arrives asynchronously, so the activity may already be finishing; the early
        // return avoids showing a dialog on it.
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("发现新版本")
                .setMessage("检测到新版本，是否立即更新？")
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        downloadApk();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // Button colors are set after show() because AlertDialog creates its buttons only then,
        // and getButton returns null before that.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.dark));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.dark));
    }

    private void downloadApk() {
        // Shown before the thread starts so progress is visible for the whole download; this runs
        // on the UI thread from the dialog click.
        loadingDialog = new LoadingDialog(activity, R.style.CustomDialog);
        loadingDialog.setMessage("正在下载新版本，请稍后...");
        loadingDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file must sit where the app's FileProvider configuration can expose it, or
                // getUriForFile in installApk throws.
                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xiaoyu_record/");
                File apkFile = new File(dir, APK_NAME);
                Request request = new Request.Builder()
                        .get()
                        .url(RequestConstants.DOWNLOAD_APK_URL)
                        .build();
                try {
                    Response response = newClient(60).newCall(request).execute();
                    if (!response.isSuccessful()) {
                        downloadFailed();
                        return;
                    }
                    // The folder is created only after a successful response, just before the file
                    // stream opens.
                    dir.mkdirs();
                    InputStream is = response.body().byteStream();
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    byte[] buffer = new byte[8192];
                    int len;
                    // Copies the body in 8 KB chunks until read returns -1; writing only len bytes
                    // keeps a short final read from adding stale buffer bytes.
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                    // The file is flushed and closed before the install step is posted, so the
                    // installer reads a complete package.
                    fos.close();
                    is.close();
                    // Dismissing the dialog and starting the installer both touch the activity, so
                    // they are posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            installApk(apkFile);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    downloadFailed();
                }
            }
        }).start();
    }

    /**
     * Called from the download thread, so it posts to the UI thread to dismiss the progress dialog
     * and show the error.
     */
    private void downloadFailed() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                Toast.makeText(activity, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //交给系统安装器
    private void installApk(File apkFile) {
        // The authority string must match a provider declared for this app; the installer is
        // allowed to read the returned content URI.
        Uri uri = FileProvider.getUriForFile(activity, "voice_transcriber.fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Grants the installer read access to the URI; NEW_TASK starts the installer as its own
        // task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Can be called from any thread, because the toast is always posted to the UI thread.
     */
    private void showToast(String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
