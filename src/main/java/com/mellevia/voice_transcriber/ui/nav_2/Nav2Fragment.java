/*
 * Shows the user's traffic packages in a LoadListView with pull-to-refresh, a total-traffic label
 * and a free-offer badge, and receives MainRequests results. InitData attaches an empty adapter,
 * so the list's end condition holds at once; onLoading sees no rows and queues handler message 1
 * from a short-lived thread. A swipe, or a return from either traffic screen, queues message 0 the
 * same way. Both messages request the packages and the free info with the stored cookie. The
 * callbacks rebuild mDatas and post view changes to the UI thread only while the fragment still
 * has its view.
 */
package com.mellevia.voice_transcriber.ui.nav_2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mellevia.voice_transcriber.MainActivity;
import com.mellevia.voice_transcriber.NetworkFreeTrafficActivity;
import com.mellevia.voice_transcriber.NetworkTrafficActivity;
import com.mellevia.voice_transcriber.R;
import com.mellevia.voice_transcriber.request.MainRequests;
import com.mellevia.voice_transcriber.trafficEntity2;
import com.mellevia.voice_transcriber.trafficMainAdapter;
import com.mellevia.voice_transcriber.ui.LoadListView;
import com.mellevia.voice_transcriber.utils.MemUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Nav2Fragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,MainRequests.TrafficCallback {

    private Nav2View nav2View;

    private Context mContext;

    /**
     * Session cookie read once in InitData and sent with every MainRequests call.
     */
    private String cookie;
    private TextView free_btn;
    private ImageView get_free;
    private Button traffic_get;
    /**
     * Same list instance the adapter holds; it is cleared and refilled in place, so
     * notifyDataSetChanged sees the new rows.
     */
    private ArrayList<trafficEntity2> mDatas = null;
    private trafficMainAdapter mAdapter;

    private TextView totalTraffic;

    private Handler mHandler;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadListView mListView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        nav2View = ViewModelProviders.of(this).get(Nav2View.class);
        View root = inflater.inflate(R.layout.nav_2, container, false);

        // InitUI must run first, because InitData sets the adapter on the mListView that InitUI
        // looks up.
        InitUI(root);
        InitData();


        swipeRefreshLayout.setColorSchemeColors(Color.DKGRAY);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Built without a Looper argument, so it runs on the thread that runs onCreateView; both
        // worker threads post here, and the requests start from that thread.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                switch (message.what){
                    case 0:
                        MainRequests.getTrafficPackages(cookie,Nav2Fragment.this);
                        MainRequests.getFreeInfo(cookie,Nav2Fragment.this);
                        // Message 0 comes from onRefresh, so it also stops the swipe spinner; the
                        // spinner clears as soon as the requests are sent, not when they finish.
                        swipeRefreshLayout.setRefreshing(false);
                        break;
                    case 1:
                        MainRequests.getTrafficPackages(cookie,Nav2Fragment.this);
                        MainRequests.getFreeInfo(cookie,Nav2Fragment.this);
                        break;
                }
                // Returning false lets Handler.handleMessage run as well, which does nothing by
                // default.
                return false;
            }
        });
        mListView.setOnLoadlistener(new LoadListView.OnLoadListener() {
            @Override
            public void onLoading() {
                // Only an empty list loads; once packages are shown, reaching the bottom requests
                // nothing.
                if (mDatas.isEmpty()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The 100 ms sleep only delays the post; the handler then makes
                                // the requests.
                                Thread.sleep(100);
                                mHandler.sendEmptyMessage(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });


        free_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, NetworkFreeTrafficActivity.class);
                // Request code 1101 is one of the two codes onActivityResult reacts to.
                startActivityForResult(intent, 1101);
                requireActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
            }
        });

        this.traffic_get.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, NetworkTrafficActivity.class);
                // 1102 is the second request code that onActivityResult refreshes on.
                startActivityForResult(intent, 1102);
                requireActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
            }
        });
        return root;
    }

    private void InitUI(View root){
        this.mListView = root.findViewById(R.id.nav2_listView);
        this.swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        this.traffic_get = root.findViewById(R.id.traffic_get);
        this.free_btn = root.findViewById(R.id.traffic_free);
        this.totalTraffic = root.findViewById(R.id.totalTraffic);
        this.get_free = root.findViewById(R.id.get_free_img);
        this.get_free.setVisibility(View.INVISIBLE);
    }

    /**
     * Requests only the free info directly; the packages arrive through the list's load trigger.
     */
    private void InitData() {
        mContext = requireContext();
        // Sets the title through a static view field on MainActivity.
        MainActivity.bar_title.setText(R.string.nav_2);
        this.cookie  = MemUtil.getCookie(mContext);
        this.mDatas = new ArrayList<>();
        this.mAdapter = new trafficMainAdapter(mContext,mDatas);
        this.mListView.setAdapter(mAdapter);
        MainRequests.getFreeInfo(cookie,Nav2Fragment.this);
    }

    @Override
    public void onRefresh() {
            // Each refresh starts its own thread, which posts message 0 after 100 ms, so quick
            // repeats each trigger a request pair.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                        mHandler.sendEmptyMessage(0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
    }

    /**
     * 从流量界面返回后刷新
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1101 || requestCode == 1102)
            onRefresh();
    }

    @Override
    public void getTrafficPackagesSuccessed(String allTraffic, JSONArray data) {
        // Old rows are dropped before parsing. A JSONException part-way keeps only the rows added
        // before the failing item.
        mDatas.clear();
        try {
            for (int i=0;i<data.length();i++) {
                JSONObject trafficItem = (JSONObject) data.get(i);
                trafficEntity2 entity = new trafficEntity2();
                entity.setID("流量包ID:" + trafficItem.get("user_package_id"));
                entity.setDueTime("到期时间:" + trafficItem.get("end_time"));
                entity.setResidue("已用流量:" + trafficItem.get("use_status"));
                entity.setStatus(trafficItem.get("package_status").toString());
                // A package_name containing the literal in this test gets the first type label;
                // any other name gets the second.
                if (trafficItem.get("package_name").toString().contains("免费"))
                    entity.setType("赠送");
                else
                    entity.setType("付费");
                mDatas.add(entity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Also for an empty list. Skips UI work once the fragment is detached or its view is destroyed.
        if (isAdded() && getView() != null){
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter redraws from the rebuilt mDatas, then setLoadComplete hides the
                    // footer.
                    mAdapter.notifyDataSetChanged();
                    mListView.setLoadComplete();
                }
            });
        }

        if (isAdded() && getView() != null){
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // String.valueOf turns a null allTraffic into the text "null" rather than
                    // throwing.
                    totalTraffic.setText(String.valueOf(allTraffic));
                }
            });
        }
    }

    @Override
    public void getTrafficPackagesFailed(String msg) {
        // Hides the footer and shows the given message; mDatas keeps its previous rows.
        if (isAdded() && getView() != null){
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListView.setLoadComplete();
                    showToast(msg);
                }
            });
        }
    }

    @Override
    public void getTrafficPackagesError() {
        // Same as the failure path, but with a fixed resource message.
        if (isAdded() && getView() != null){
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListView.setLoadComplete();
                    showToast(getString(R.string.toast_get_traffic_pkg_error));
                }
            });
        }
    }

    @Override
    public void getFreeInfoExist() {
        // The free-info callbacks only toggle the badge. InitUI starts it as INVISIBLE, which
        // keeps its layout space either way.
        if (isAdded() && getView() != null){
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    get_free.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void getFreeInfoNotExist() {
        if (isAdded() && getView() != null){
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    get_free.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    private void showToast(String msg){
        Toast toast = Toast.makeText(mContext,msg,Toast.LENGTH_SHORT);
        toast.show();
    }
}
