/*
 * Builds an alert dialog with a fixed title and one positive button, and returns it without
 * showing it. The caller shows it, and a show hook then recolors that button.
 */
package com.mellevia.voice_transcriber.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

public class DialogUtil {
    /**
     * 流量提示框，只创建不显示，由调用者 show()
     */
    public static AlertDialog trafficTipDialog(Context context, String message, String buttonText,
                                               boolean cancelable, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("注意")
                .setMessage(message)
                .setPositiveButton(buttonText, listener)
                .setCancelable(cancelable);
        final AlertDialog alertDialog = builder.create();
        // The button is recolored inside the show listener because AlertDialog creates its buttons
        // only when shown, so getButton would return null right after create().
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            }
        });
        return alertDialog;
    }
}
