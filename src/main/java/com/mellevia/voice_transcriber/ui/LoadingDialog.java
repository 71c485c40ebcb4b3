/*
 * Shows a modal dialog built from the loading_dialog layout with a progress spinner and a message
 * line. The constructor inflates the layout and caches the message area and text view, so
 * setMessage and setTextBg can change them later.
 */
package com.mellevia.voice_transcriber.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mellevia.voice_transcriber.R;

/**
 * 进度提示框：转圈的进度条加一行提示文字
 */
public class LoadingDialog extends Dialog {

    private View messageArea;
    private TextView messageText;

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.loading_dialog);
        // Touching outside does not dismiss the dialog; cancelability by the back key is left at
        // the Dialog default.
        setCanceledOnTouchOutside(false);
        messageArea = findViewById(R.id.loading_area);
        messageText = findViewById(R.id.loading_message);
    }

    //设置提示文字
    public void setMessage(String message) {
        messageText.setText(message);
    }

    //设置提示区域的背景色
    public void setTextBg(int color) {
        messageArea.setBackgroundColor(color);
    }
}
