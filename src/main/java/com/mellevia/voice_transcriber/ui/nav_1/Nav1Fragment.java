/*
 * Shows the home screen: a list of language choices for live transcription or translation, two
 * file buttons, and the saved recordings. onCreateView wires the views and starts a LanguageCode
 * request. Its language_code_result callback arrives on a worker thread, builds the choices and
 * per-language parameter maps there, then swaps them in on the UI thread. Until that happens
 * langParams is null, and languagesReady blocks every start action. Each start action packs the
 * parameters, as fastjson text or a HashMap, together with the urls JSON into an Intent.
 */
package com.mellevia.voice_transcriber.ui.nav_1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.mellevia.voice_transcriber.DisplayPageContinueActivity;
import com.mellevia.voice_transcriber.LanAdapter;
import com.mellevia.voice_transcriber.MainActivity;
import com.mellevia.voice_transcriber.R;
import com.mellevia.voice_transcriber.RecordingActivity;
import com.mellevia.voice_transcriber.VoicesAdapter;
import com.mellevia.voice_transcriber.VoicesEntity;
import com.mellevia.voice_transcriber.WavChooseActivity;
import com.mellevia.voice_transcriber.request.LanguageCode;
import com.mellevia.voice_transcriber.utils.FileUtils;
import com.mellevia.voice_transcriber.utils.MemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 首页：选择语言开始实时转写/翻译，文件转写/翻译入口，以及已保存的录音列表
 */
public class Nav1Fragment extends Fragment implements LanguageCode.ResultsCallback {

    // 语言参数在language_map列表中的顺序
    private static final String[] LANG_PARAM_KEYS = {"language", "nmt_code", "asr_code", "tts_code",
            "sound_male", "sound_female", "language2", "res", "yuntrans_asr_engine"};

    private Nav1View nav1View;
    private Context mContext;

    private ListView lanListView;
    private Button fileTransBtn;
    private Button fileTranslateBtn;
    private RecyclerView voicesView;

    /**
     * Display strings shown by LanAdapter: plain language names followed by "A→B" direction pairs.
     * It is changed only on the UI thread.
     */
    private ArrayList<String> lanList = new ArrayList<>();
    private LanAdapter lanAdapter;
    private ArrayList<VoicesEntity> voicesList = new ArrayList<>();
    private VoicesAdapter voicesAdapter;

    // 语言名 -> 该语言的参数
    private HashMap<String, Map<String, String>> langParams;
    /**
     * fastjson text of urls_map, passed to the next screen as the "urls" extra.
     */
    private String urlsJson;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        nav1View = ViewModelProviders.of(this).get(Nav1View.class);
        View root = inflater.inflate(R.layout.nav_1, container, false);

        InitUI(root);
        InitData();

        // The position indexes lanList, which holds the same strings the adapter shows.
        lanAdapter.setOnItemClickListener(new LanAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                startRecording(lanList.get(position));
            }
        });

        fileTransBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWavChoose(false);
            }
        });

        fileTranslateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWavChoose(true);
            }
        });

        voicesAdapter.setOnItemClickListener(new VoicesAdapter.OnItemClickListener() {
            @Override
            public void onClick(int pos) {
                openRecord(pos);
            }

            @Override
            public void onLongClick(int pos) {
            }
        });
        return root;
    }

    private void InitUI(View root) {
        lanListView = root.findViewById(R.id.nav1_lan_list);
        fileTransBtn = root.findViewById(R.id.nav1_file_trans);
        fileTranslateBtn = root.findViewById(R.id.nav1_file_translate);
        voicesView = root.findViewById(R.id.nav1_records);
    }

    private void InitData() {
        mContext = requireContext();
        // Sets the title through a static view held by MainActivity.
        MainActivity.bar_title.setText(R.string.nav_1);

        lanAdapter = new LanAdapter(mContext, lanList);
        lanListView.setAdapter(lanAdapter);

        voicesAdapter = new VoicesAdapter(mContext, voicesList, new VoicesAdapter.MyClickListener() {
            @Override
            public void myOnClick(int position, View v) {
                openRecord(position);
            }
        });
        voicesView.setLayoutManager(new LinearLayoutManager(mContext));
        voicesView.setAdapter(voicesAdapter);

        // 获取服务器支持的语言和服务地址，结果在language_code_result中返回
        LanguageCode languageCode = new LanguageCode(this, mContext, MemUtil.getAPPMode(mContext));
        // A new request is made each time the fragment's view is created.
        languageCode.get_language();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 回到首页时刷新录音列表
        voicesList.clear();
        // The list is rebuilt from storage on every resume, so recordings saved on other screens
        // show up here.
        voicesList.addAll(FileUtils.getWavList(mContext));
        voicesAdapter.notifyDataSetChanged();
    }

    /**
     * 在工作线程中返回
     */
    @Override
    public void language_code_result(Map<Integer, List<String>> language_map, Map<String, String> urls_map, String msg) {
        Activity activity = getActivity();
        // The fragment may have been detached before the worker thread replied; the result is then
        // dropped.
        if (activity == null) {
            return;
        }
        if (msg.contains("ERROR")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread, because the fragment can be detached between
                    // posting and running.
                    if (isAdded()) {
                        Toast.makeText(mContext, getString(R.string.network_check), Toast.LENGTH_LONG).show();
                    }
                }
            });
            return;
        }

        // 按order排序，第一个为源语言（中文）
        List<List<String>> languages = new ArrayList<>(new TreeMap<>(language_map).values());
        HashMap<String, Map<String, String>> params = new HashMap<>();
        ArrayList<String> choices = new ArrayList<>();
        for (List<String> lang : languages) {
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            // Each language list must hold at least nine entries, mapped by position to
            // LANG_PARAM_KEYS; index 0 is the display name used as the key.
            for (int k = 0; k < LANG_PARAM_KEYS.length; k++) {
                map.put(LANG_PARAM_KEYS[k], lang.get(k));
            }
            // Duplicate names overwrite each other in params but still appear twice in choices.
            params.put(lang.get(0), map);
            choices.add(lang.get(0));
        }
        // 第一个语言与其他语言互译
        for (int i = 1; i < languages.size(); i++) {
            String first = languages.get(0).get(0);
            String other = languages.get(i).get(0);
            choices.add(first + "→" + other);
            choices.add(other + "→" + first);
        }
        String urls = JSONObject.toJSONString(urls_map);

        // Everything is built off-thread, and only the field and list swap runs on the UI thread,
        // so LanAdapter's list is never changed concurrently.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                langParams = params;
                urlsJson = urls;
                lanList.clear();
                lanList.addAll(choices);
                lanAdapter.notifyDataSetChanged();
            }
        });
    }

    // 语言信息未返回时提示
    private boolean languagesReady() {
        // Stays null until the first successful language result has been applied on the UI thread.
        if (langParams == null) {
            Toast.makeText(mContext, "正在获取语言信息，请稍后再试", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // 实时转写/翻译
    private void startRecording(String langKey) {
        if (!languagesReady()) {
            return;
        }
        ((MainActivity) requireActivity()).requestStoragePermissions();
        Intent intent = new Intent(mContext, RecordingActivity.class);
        intent.putExtra("lang_key", langKey);
        if (langKey.contains("→")) {
            // pair[0] is the source and pair[1] the target; each side sends its own parameter map
            // as fastjson text.
            String[] pair = langKey.split("→");
            intent.putExtra("lang_value", JSONObject.toJSONString(langParams.get(pair[0])));
            intent.putExtra("tgt_lang_value", JSONObject.toJSONString(langParams.get(pair[1])));
        } else {
            intent.putExtra("lang_value", JSONObject.toJSONString(langParams.get(langKey)));
        }
        intent.putExtra("urls", urlsJson);
        startActivity(intent);
        requireActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.do_not_move);
    }

    // 文件转写(trans为false)/文件翻译(trans为true)
    private void startWavChoose(boolean trans) {
        if (!languagesReady()) {
            return;
        }
        ((MainActivity) requireActivity()).requestStoragePermissions();
        Intent intent = new Intent(mContext, WavChooseActivity.class);
        intent.putExtra("trans", trans);
        // Passes the literal string "null" as the path.
        intent.putExtra("path", "null");
        intent.putExtra("urls", urlsJson);
        // Sent as a Serializable HashMap whose values are LinkedHashMaps, rather than as JSON
        // text.
        intent.putExtra("language_map", langParams);
        startActivity(intent);
        requireActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.do_not_move);
    }

    // 打开已保存的录音
    private void openRecord(int position) {
        Intent intent = new Intent(mContext, DisplayPageContinueActivity.class);
        // Only the index into voicesList is passed, not the recording itself.
        intent.putExtra("position", position);
        startActivity(intent);
        requireActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.do_not_move);
    }
}
