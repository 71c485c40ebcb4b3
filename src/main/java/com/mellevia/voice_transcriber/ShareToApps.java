/*
 * Shows a bottom sheet dialog for sharing a piece of text to WeChat chats, WeChat Moments or QQ.
 * The class extends Activity, but it is built through its constructor with a caller's context, and
 * every Android call goes through that stored context. Like the file-sharing dialog, the
 * constructor builds and shows the dialog at once. ButtonListener routes buttons 1 and 2 to
 * shareTextToWx with different scenes, button 3 to shareToQQ, and button 0 to dismiss.
 * shareUrlToWx builds a webpage card instead of plain text, and onActivityResult forwards results
 * to the QQ SDK.
 */
package com.mellevia.voice_transcriber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;

public class ShareToApps extends Activity {
    private AlertDialog dialog;
    private Context mContext;
    private TextView shareText1;
    private TextView shareText2;
    private TextView shareText3;
    private ImageButton shareButton1;
    private ImageButton shareButton2;
    private ImageButton shareButton3;
    private Button shareButton0;
    private IWXAPI weChatApi;
    private String text;
    private Tencent mTencent;
    private Bundle params;
    private MyIUiListener mIUiListener;

    /**
     * The view must contain the three share texts and share buttons 0 to 3.
     */
    ShareToApps(Context context, View view, String text) {
        this.mContext = context;

        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
        // mContext is assigned first because regToWeiXin reads the app ID string through it.
        regToWeiXin();

        this.text = text;
        shareText1 = view.findViewById(R.id.shareText1);
        shareText2 = view.findViewById(R.id.shareText2);
        shareText3 = view.findViewById(R.id.shareText3);
        shareButton1 = view.findViewById(R.id.shareButton1);
        shareButton2 = view.findViewById(R.id.shareButton2);
        shareButton3 = view.findViewById(R.id.shareButton3);
        shareButton0 = view.findViewById(R.id.shareButton0);

        dialog = new AlertDialog.Builder(mContext)
                .setView(view)
                .create();

        ButtonListener listener = new ButtonListener();
        shareButton0.setOnClickListener(listener);
        shareButton1.setOnClickListener(listener);
        shareButton2.setOnClickListener(listener);
        shareButton3.setOnClickListener(listener);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWindowAnimations(R.style.DialogBottom);

        dialog.show();
    }

    public void regToWeiXin() {
        String APP_ID = mContext.getString(R.string.we_chat_AppID);

        weChatApi = WXAPIFactory.createWXAPI(mContext, APP_ID, true);
        weChatApi.registerApp(APP_ID);
    }

    public void shareTextToWx(String text, int scene) {
        // A null or empty string returns without sending anything.
        if (text == null || text.length() == 0) {
            return;
        }

        // 初始化一个WXTextObject对象，填写分享的文本内容
        WXTextObject wxTextObject = new WXTextObject();
        wxTextObject.text = text;

        // 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage wxMediaMessage = new WXMediaMessage(wxTextObject);
        wxMediaMessage.description = text;

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        // transaction字段用于唯一标识一个请求
        req.message = wxMediaMessage;
        // The scene chooses the destination; ButtonListener passes WXSceneSession for a chat and
        // WXSceneTimeline for Moments.
        req.scene = scene;
        // 调用api接口，发送数据到微信
        weChatApi.sendReq(req);
    }

    /**
     * Sends a link card to the fixed server address, titled with the app name. The text only
     * appears in the description, after a fixed prefix.
     */
    public void shareUrlToWx(String text, int scene) {
        String url = "http://transcriber-server.example:8002";
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = mContext.getString(R.string.app_name);
        msg.description = "这是我分享给您的一句翻译：" + text;
        Bitmap thumb = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.yuntrans_title);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect; the encoded bytes become
        // the card's thumbnail.
        thumb.compress(Bitmap.CompressFormat.PNG, 100, bos);
        msg.thumbData = bos.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        // userOpenId is filled from the same string resource as the WeChat app ID.
        req.userOpenId = mContext.getString(R.string.we_chat_AppID); // 第三方应用的appid

        weChatApi.sendReq(req);
    }

    private class ButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.shareButton1:
                    shareTextToWx(text, SendMessageToWX.Req.WXSceneSession);
                    break;
                case R.id.shareButton2:
                    shareTextToWx(text, SendMessageToWX.Req.WXSceneTimeline);
                    break;
                case R.id.shareButton3:
                    shareToQQ();
                    break;
                case R.id.shareButton0:
                    dialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each callback is empty, so results reported through this listener are dropped.
     */
    class MyIUiListener implements IUiListener {

        @Override
        public void onComplete(Object o) {
        }

        @Override
        public void onError(UiError uiError) {
        }

        @Override
        public void onCancel() {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the QQ SDK first. Only the listed request and result code pairs are
        // also passed to handleResultData.
        Tencent.onActivityResultData(requestCode, resultCode, data, mIUiListener);
        // QQ SDK request code and result codes
        if (requestCode == 10100
                && (resultCode == 10103 || resultCode == 10104 || resultCode == 11103)) {
            Tencent.handleResultData(data, mIUiListener);
        }
    }

    private void shareToQQ() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        // NEW_TASK is required to start an activity from a context that may not be an Activity.
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An explicit component sends the text straight to that QQ activity instead of showing a
        // chooser.
        sharingIntent.setComponent(new ComponentName("com.tencent.mobileqq",
                "com.tencent.mobileqq.activity.JumpActivity"));
        mContext.startActivity(sharingIntent);
    }
}
