/*
 * Builds the account and settings page: clickable rows open other activities, run an update check,
 * clear recorded audio, log out or switch to the traffic tab. onCreateView reads the preferences
 * file and looks up the rows. It fills the phone number into the header text, and only then
 * attaches the click handlers. The clear-data and log-off rows ask for confirmation in an
 * AlertDialog first. phone and cookie are static, so every instance of the fragment shares the
 * values read last.
 */
package com.mellevia.voice_transcriber.ui.nav_3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;

import com.mellevia.voice_transcriber.AboutUsActivity;
import com.mellevia.voice_transcriber.CheckAPK;
import com.mellevia.voice_transcriber.FeedbackActivity;
import com.mellevia.voice_transcriber.InvoiecesActivity;
import com.mellevia.voice_transcriber.KeywordManageActivity;
import com.mellevia.voice_transcriber.LoginActivity;
import com.mellevia.voice_transcriber.MainActivity;
import com.mellevia.voice_transcriber.R;
import com.mellevia.voice_transcriber.request.MainRequests;
import com.mellevia.voice_transcriber.utils.FileUtils;
import com.mellevia.voice_transcriber.utils.MemUtil;

import java.io.File;

public class Nav3Fragment extends Fragment implements MainRequests.HomeCallback {

    private Nav3View nav3View;

    private LinearLayout btnAbout;
    private LinearLayout btnInvoices;
    private LinearLayout btnCheckUpdate;
    private LinearLayout btnFeedback;
    private LinearLayout btnClearData;
    private LinearLayout btnLogoff;
    private LinearLayout btnTraffic;
    private LinearLayout btnKeywords;

    private Context mContext;

    /**
     * Handle to the same preferences file InitData reads; kept so the log-off dialog can pass it
     * to MainRequests.logout.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Static: overwritten by each onCreateView, so all instances see the most recently read value.
     */
    private static String phone;
    private TextView user_name;

    private static String cookie;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be attached here, because the next line uses mContext without a null
        // check.
        mContext = getContext();
        sharedPreferences = mContext.getSharedPreferences("user_info_sf", Context.MODE_PRIVATE);
        nav3View = ViewModelProviders.of(this).get(Nav3View.class);
        View root = inflater.inflate(R.layout.nav_3, container, false);

        InitUI(root);

        // Runs after InitUI because it writes into user_name.
        InitData();

        this.btnKeywords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, KeywordManageActivity.class);
                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
            }
        });

        this.btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(requireActivity(), AboutUsActivity.class);
                // Started from the fragment, so the result would come to this fragment's
                // onActivityResult, which this class does not override.
                startActivityForResult(intent, 36866);
                requireActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
            }
        });

        this.btnInvoices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), InvoiecesActivity.class);
                // Started through the activity, so the result goes to the activity's
                // onActivityResult rather than to this fragment.
                requireActivity().startActivityForResult(intent, 36866);
                requireActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
            }
        });

        this.btnCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The CheckAPK instance is not kept; the click relies on its constructor alone.
                new CheckAPK(requireActivity(),true);
            }
        });

        this.btnFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, FeedbackActivity.class);
                requireActivity().startActivityForResult(intent, 36866);
                requireActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
            }
        });

        this.btnClearData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("确定清除数据?")
                        .setMessage("清除后，所有已录制的音频文件将被删除！")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletes the recordings directory under external storage; the
                                // returned boolean picks the success or failure toast.
                                if(FileUtils.deleteDirWihtFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xiaoyu_record"), requireContext())) {
                                    showToast(getString(R.string.toast_clear_data_finished));
                                }
                                else {
                                    showToast(getString(R.string.toast_clear_data_failed));
                                }
                                // cancel dismisses the dialog and would also run a cancel
                                // listener; none is set here.
                                dialogInterface.cancel();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                //设置按钮文字颜色
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                positiveButton.setTextColor(getResources().getColor(R.color.dark));
                negativeButton.setTextColor(getResources().getColor(R.color.dark));
            }
        });


        this.btnLogoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("确定注销账号?")
                        .setMessage("注销后,将重新验证手机号")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Logs out with the saved preferences, then opens LoginActivity
                                // and finishes the host activity, so Back cannot return to the
                                // signed-in screens.
                                MainRequests.logout(sharedPreferences);
                                showToast(getString(R.string.toast_logoff));
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                startActivity(intent);
                                requireActivity().finish();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                //设置按钮文字颜色
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                positiveButton.setTextColor(getResources().getColor(R.color.dark));
                negativeButton.setTextColor(getResources().getColor(R.color.dark));

            }
        });


        this.btnTraffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches tabs through the NavController of nav_host_fragment rather than
                // starting an activity.
                Navigation.findNavController(requireActivity(),R.id.nav_host_fragment).navigate(R.id.navigation_2);

            }
        });

        return root;
    }

    private void InitUI(View root){
        this.btnKeywords = root.findViewById(R.id.nav3_btn_keywords);
        this.btnAbout = root.findViewById(R.id.nav3_btn1);
        this.btnInvoices = root.findViewById(R.id.nav3_btn2);
        this.btnCheckUpdate = root.findViewById(R.id.nav3_btn3);
        this.btnFeedback = root.findViewById(R.id.nav3_btn4);
        this.btnClearData = root.findViewById(R.id.nav3_btn5);
        this.btnLogoff = root.findViewById(R.id.nav3_btn6);
        this.btnTraffic = root.findViewById(R.id.nav3_btn7);
        this.user_name = root.findViewById(R.id.nav3_user_info);
    }

    private void InitData(){
        MainActivity.bar_title.setText(R.string.nav_3);
        // A local handle to the same file, shadowing the field of the same name.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("user_info_sf", Context.MODE_PRIVATE);
        phone = MemUtil.readInfoBySharedPreference("phone", sharedPreferences);
        cookie = MemUtil.readInfoBySharedPreference("cookie", sharedPreferences);
        // Shows the stored phone number as read, with no formatting.
        user_name.setText(phone);
    }

    private void showToast(String msg) {
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void logoutSuccessed() {
        showToast(getString(R.string.toast_logout));
    }

    @Override
    public void logoutError() {
        showToast(getString(R.string.toast_logout_failed));
    }
}
