/*
 * Serves as the invoice menu, with four entries: issue an electronic invoice, view invoice
 * records, set invoice headers and set mailing addresses. onCreate sets up the custom action bar,
 * inflates the layout, looks up the entries and attaches a click handler to each. Three handlers
 * just open their screen with a slide-in animation. The issue handler first reads saved headers
 * and addresses through FileUtils, and opens the form only when both lists hold an item flagged as
 * default. Otherwise a dialog sends the user to the matching setup screen.
 */
package com.mellevia.voice_transcriber;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mellevia.voice_transcriber.utils.FileUtils;

import java.util.ArrayList;

public class InvoiecesActivity extends AppCompatActivity {
    private ImageButton back;
    /**
     * These TextViews act as buttons; initUI assigns them after the layout is set.
     */
    private TextView btn1;   //普通电子开发票
    private TextView btn2;   //开票纪录
    private TextView btn3;   //开票抬头设置
    private TextView btn4;  //邮寫地址設置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 实现自定义ActionBar的方法
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //设置自定义ActionBar
            actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.second_actionbar);
            View customView = actionBar.getCustomView();
            //修改标题
            TextView title = (TextView) customView.findViewById(R.id.secBar_title);
            title.setText(R.string.invoice_info4);
            //绑定key按钮
            ImageView key = (ImageView)customView.findViewById(R.id.secBar_backBtn);
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);
                }
            });
        }

        // The layout must be set before initUI, and initUI must run before the listeners below, or
        // the button fields are null.
        setContentView(R.layout.ivoices_layout);

        initUI();

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both lists are reloaded on every tap, so defaults set in the setup screens are
                // seen when the user comes back.
                ArrayList<InvoicesEntity> titles = FileUtils.getInvoiceTitle(getBaseContext());
                ArrayList<AddressEntity >addrs = FileUtils.getAddress(getBaseContext());

                boolean defaultTitleSetting = false;
                boolean defaultAddressSetting = false;

                // Stops at the first default: for flags [false, true, false] the loop sets true on
                // the second item.
                for (int i = 0;i < titles.size(); i++) {
                    if (titles.get(i).getDefaultSetting()) {
                        defaultTitleSetting = true;
                        break;
                    }
                }

                for (int i = 0;i < addrs.size(); i++) {
                    if (addrs.get(i).getDefaultSetting()) {
                        defaultAddressSetting = true;
                        break;
                    }
                }

                // Headers are checked before addresses, so a user missing both sees only the
                // header dialog first, and the handler returns.
                if (!defaultTitleSetting) {
                    //弹出对话框提示用户写入发票抬头
                    AlertDialog.Builder dialog = new AlertDialog.Builder(InvoiecesActivity.this);
                    dialog.setTitle("请先设置默认发票抬头");
                    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent invoiceSettingIntent = new Intent(InvoiecesActivity.this, InvoiceTitleActivity.class);
                            // Every screen this activity opens uses the same request code, 36866.
                            startActivityForResult(invoiceSettingIntent, 36866);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
                        }
                    });
                    dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });

                    final AlertDialog alertdialog = dialog.create();
                    // Button colors are set in onShow, because the dialog's buttons are available
                    // only once it is shown.
                    alertdialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            Button btnpositive = alertdialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            Button btnnegative = alertdialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            btnpositive.setTextColor(Color.BLACK);
                            btnnegative.setTextColor(Color.BLACK);

                        }
                    });

                    alertdialog.show();
                    return;
                }

                // Reached only when a default header exists; the buttons in this dialog keep their
                // default colors.
                if (!defaultAddressSetting) {
                    //弹出对话框提示用户写入发票邮寄地址
                    AlertDialog.Builder dialog = new AlertDialog.Builder(InvoiecesActivity.this);
                    dialog.setTitle("请先设置默认邮寄地址");
                    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent addressSettingIntent = new Intent(InvoiecesActivity.this, AddressActivity.class);
                            startActivityForResult(addressSettingIntent, 36866);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
                        }
                    });
                    dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });

                    AlertDialog alertdialog = dialog.create();
                    alertdialog.show();
                    return;
                }

                // Both defaults exist, so the invoice form opens.
                Intent intent = new Intent(InvoiecesActivity.this, WriteInvoicesActivity.class);
                startActivityForResult(intent, 36866);
                overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InvoiecesActivity.this, InvoicesRecordActivity.class);
                startActivityForResult(intent, 36866);
                overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);

            }
        });

        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InvoiecesActivity.this, InvoiceTitleActivity.class);
                startActivityForResult(intent, 36866);
                overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
            }
        });

        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InvoiecesActivity.this, AddressActivity.class);
                startActivityForResult(intent, 36866);
                overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
            }
        });
    }

    /**
     * Must run after setContentView, or every lookup returns null.
     */
    public void initUI() {
        btn1 = (TextView) findViewById(R.id.invoices_btn1);
        btn2 = (TextView) findViewById(R.id.invoices_btn2);
        btn3 = (TextView) findViewById(R.id.invoices_btn3);
        btn4 = (TextView) findViewById(R.id.invoices_btn4);
    }
}
