/*
 * Lets the user pick a local audio file, preview it, choose a language or language pair and hand
 * the file to TranscribeActivity. On creation it fetches the supported languages (kept in static
 * maps), asks the server for the remaining quota, gets storage access and then fills mDataArrays.
 * That list holds either the single file passed in the intent or every MediaStore audio row, read
 * on a worker thread. Tapping a row opens the dialog built by upload_wav, whose MediaPlayer, Timer
 * and SeekBar share the isPlay and play_continue flags and the formatted duration in time.
 * Confirming goes through CheckWavFile, which sends WAV files straight on and first converts other
 * formats to 16 kHz mono PCM WAV with FFmpeg; startTranscribe then opens the next screen and
 * finishes this one.
 */
package com.mellevia.voice_transcriber;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.mellevia.voice_transcriber.androidaudioconverter.AndroidAudioConverter;
import com.mellevia.voice_transcriber.androidaudioconverter.callback.ILoadCallback;
import com.mellevia.voice_transcriber.request.LanguageCode;
import com.mellevia.voice_transcriber.ui.LoadingDialog;
import com.mellevia.voice_transcriber.utils.FileUtils;
import com.mellevia.voice_transcriber.utils.MemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Receives the server's language list through language_code_result, called by LanguageCode after
 * initDatas starts the request.
 */
public class WavChooseActivity extends AppCompatActivity implements LanguageCode.ResultsCallback {

    /**
     * Rows shown in the ListView; the position passed to upload_wav indexes this list directly, so
     * it must stay in the same order as the adapter.
     */
    private List<wavsEntity> mDataArrays = new ArrayList<>();
    private ImageView back, back2;
    private ListView mListView;
    private wavsViewAdapter mAdapter;
    /**
     * True once playback has started and the seek-bar Timer exists for the current run; reset on
     * completion, back and upload so the next start creates a fresh Timer.
     */
    private boolean play_continue;
    /**
     * Track length in milliseconds from MediaPlayer.getDuration, also used as the SeekBar maximum.
     */
    private int duration;
    private TextView time_tick, lan, name, title_text;
    private boolean isPlay, isTrans;
    private TimerTask task;
    /**
     * Formatted track length (HH:MM:SS), set when a player is prepared; CheckWavFile reads its
     * hour digits and startTranscribe forwards it as wav_duration. It stays null until some player
     * has prepared.
     */
    private String time;
    private MediaPlayer mediaPlayer;
    /**
     * Both this Formatter and sFormatBuilder are created in upload_wav, so makeTimeString works
     * only after a dialog has been opened.
     */
    private Formatter sFormatter;
    private StringBuilder sFormatBuilder;
    private final Object[] sTimeArgs = new Object[3];
    private String urls;
    /**
     * Supported languages keyed by integers 1..size, each value a list read at indexes 0, 1 and 2;
     * static, so a later instance skips the fetch once it is set.
     */
    private static Map<Integer, List<String>> language_map;
    /**
     * Map received through the intent, looked up with the labels chosen in the spinner to build
     * lang_value and tgt_lang_value.
     */
    private static Map<String, String> Language_map;
    /**
     * Assigned together with language_map; initDatas refetches when either of the two is null.
     */
    private static Map<String, String> urls_map;
    private ArrayAdapter<String> adapter;
    private ArrayList<String> lan_List = new ArrayList<>();
    /**
     * Spinner label to value map; its insertion order becomes the spinner order, and putting a
     * label again replaces the value without moving its position.
     */
    private LinkedHashMap<String, String> lan_index = new LinkedHashMap<>();
    private Spinner spinner;
    private static final int PERMISSION_STORAGE_CODE = 1003;
    private Button upload;
    /**
     * Selection state written by SpinnerSelectedListener and sent as extras by startTranscribe;
     * tgt_lang_value is set only for a pair label containing an arrow.
     */
    private String lang_key, lang_value, tgt_lang_value, upload_name, upload_name2;
    private String file_upload_path;
    private String lan_code;
    private SeekBar seekBar;
    private Timer timer;
    private ImageButton play;
    /**
     * Static context assigned in onCreate before initDatas, because getSurplus reads the cookie
     * through it and ConvertAudio shows its toasts with it.
     */
    private static Context mContext;
    private ArrayList<VoicesEntity> voices_list;
    private VoicesEntity voicesEntity;
    private LoadingDialog loadingDialog;

    // 对话框中按返回键时退出当前界面
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Reacts only to the first back key event (repeat count 0), so holding the key does
            // not call exit repeatedly; returning true consumes the event.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                exit();
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //TODO 提前转换软件
        Log.e("TAG", "-------2.1-----onCreate---WavChooseActivity: ");
        // Loads the audio converter early; both callbacks are empty, so a load failure does not
        // stop this screen.
        AndroidAudioConverter.load(WavChooseActivity.this, new ILoadCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Exception error) {
            }
        });
        setContentView(R.layout.wav_choose_layout);
        Objects.requireNonNull(getSupportActionBar()).hide();
        // Must come before initDatas, which calls getSurplus, and that reads mContext.
        mContext = WavChooseActivity.this;
        initUI();
        initDatas();
        // 注册ListView item Click观察者
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 调用AlertDialog上传音频
                upload_wav(position);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
    }

    public void initUI() {
        mListView = findViewById(R.id.wav_list);
        back = findViewById(R.id.wavChoose_back_btn);
        title_text = findViewById(R.id.wav_title);
    }

    public void initDatas() {
        // The language list is requested only when no earlier instance stored it. The answer
        // arrives later in language_code_result, which is why upload_wav checks language_map for
        // null.
        if (language_map == null || urls_map == null) {
            // 获取服务器中支持的语言信息
            LanguageCode languageCode = new LanguageCode(WavChooseActivity.this, WavChooseActivity.this, "listener");
            languageCode.get_language();
        }
        // 获取本地音频文件
        voices_list = FileUtils.getWavList(WavChooseActivity.this);
        Intent intent = getIntent();
        // trans switches the spinner to language-pair labels and sets the title. path is either
        // one file to show alone or the literal string "null", which makes loadAudioFiles scan the
        // whole device.
        isTrans = intent.getBooleanExtra("trans", false);
        file_upload_path = intent.getStringExtra("path");
        urls = intent.getStringExtra("urls");
        Log.i(TAG, "urls: " + urls);
        Language_map = (Map<String, String>) intent.getExtras().getSerializable("language_map");
        Log.i(TAG, "Language_map: " + Language_map);
        if (isTrans) {
            title_text.setText(R.string.wavChoose_info4);
        } else {
            title_text.setText(R.string.wavChoose_info3);
        }
        // The quota check runs on its own thread, alongside the permission flow below.
        getSurplus();
        //加载本地音频文件
        checkStoragePermissionAndProceed();
    }

    /**
     * On Android 11 and later all-files access is needed and is granted on a system settings
     * screen, whose outcome comes back through onActivityResult. Earlier versions request only the
     * missing read and write permissions at runtime and get the answer in
     * onRequestPermissionsResult. Either way loadAudioFiles runs only once access is present.
     */
    private void checkStoragePermissionAndProceed() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Toast.makeText(this, "请授权所有文件访问权限，以便扫描本地音频", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, PERMISSION_STORAGE_CODE);
            } else {
                // 有权限，继续加载
                loadAudioFiles();
            }
        } else {
            String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            List<String> permissionsToRequest = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permission);
                }
            }
            if (!permissionsToRequest.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), PERMISSION_STORAGE_CODE);
            } else {
                loadAudioFiles();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array leaves allGranted true, so the files are still loaded.
        if (requestCode == PERMISSION_STORAGE_CODE) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                loadAudioFiles();
            } else {
                Toast.makeText(this, "需要存储权限才能读取本地音频", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 处理 Android 11+ MANAGE_ALL_FILES_ACCESS_PERMISSION 授权结果
        if (requestCode == PERMISSION_STORAGE_CODE) {
            // resultCode is not consulted; access is read again from
            // Environment.isExternalStorageManager.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    loadAudioFiles();
                } else {
                    Toast.makeText(this, "需要所有文件访问权限才能读取本地音频", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void loadAudioFiles() {
        // file_upload_path must not be null here; the literal "null" means no file was passed.
        // Example: a passed path /sdcard/a.wav gives one row with its name, modification time and
        // size, and no scan runs.
        if (!file_upload_path.equals("null")) {
            File file = new File(file_upload_path);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = dateFormat.format(new Date(file.lastModified()));
            wavsEntity entity = new wavsEntity();
            entity.setName(file.getName());
            entity.setDate(date);
            entity.setSize(getFileSize(file));
            entity.setPath(file_upload_path);
            mDataArrays.add(entity);
            mAdapter = new wavsViewAdapter(WavChooseActivity.this, mDataArrays);
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        } else {
            // 显示提示框
            loadingDialog = new LoadingDialog(WavChooseActivity.this, R.style.CustomDialog);
            loadingDialog.setMessage("正在搜索音频文件，请稍后...");
            loadingDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        searchType(getBaseContext());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter = new wavsViewAdapter(WavChooseActivity.this, mDataArrays);
                                mListView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();
                                loadingDialog.dismiss();
                            }
                        });
                    } catch (Exception e) {
                        // If anything escapes searchType, the dialog is still closed and no
                        // adapter is attached.
                        e.getStackTrace();
                        runOnUiThread(() -> {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * 根据后缀找到对应文件夹,装入mDataArrays
     *
     * @param strPath 本身路径
     * @param str     需要查询的文件类型如：.wav
     * @param flag    是否子文件需要遍历
     */
    public void GetWavFiles(String strPath, String str, boolean flag) {
        File dir = new File(strPath);
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                String strFilePath = files[i].getPath();
                // Compares the last str.length() characters of the path, case-sensitively: with
                // str ".wav", /x/a.wav matches and /x/a.WAV does not.
                if (strFilePath.substring(strFilePath.length() - str.length()).equals(str)) {
                    // 获取文件的属性
                    wavsEntity entity = new wavsEntity();
                    entity.setName(files[i].getName());
                    entity.setDate(getLastModifiedData(files[i]));
                    entity.setSize(getFileSize(files[i]));
                    entity.setPath(files[i].getPath());
                    mDataArrays.add(entity);
                }
                // With flag false the loop in each directory stops at the first plain file it
                // visits, whether or not it matched.
                if (!flag)
                    break;
            } else if (files[i].isDirectory()) {
                String filePath = files[i].getPath();
                // Hidden directories (a path segment starting with a dot), folders named exactly
                // record and any folder whose name contains DCIM are not searched.
                if (filePath.contains("/."))
                    continue;
                if (files[i].getName().equals("record"))
                    continue;
                if (files[i].getName().contains("DCIM"))
                    continue;
                // Recursion is depth first, so matches are appended in the order listFiles returns
                // them, directory by directory.
                GetWavFiles(filePath, str, flag);
            }
        }
    }

    /**
     * 获得文件的最后修改日期
     *
     * @param f 文件
     */
    public String getLastModifiedData(File f) {
        // Formats File.lastModified in the default time zone. A file that does not exist reports
        // 0, which prints as the epoch instant in local time.
        String date = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        long time = f.lastModified();//获取最后修改时间戳。
        cal.setTimeInMillis(time);
        //将时间戳转换成字符串。
        date = sdf.format(cal.getTime());
        return date;
    }

    /**
     * 获得文件大小
     *
     * @param file 文件
     */
    private String getFileSize(File file) {
        // Size comes from FileInputStream.available, which for a regular local file is its byte
        // count; a missing or unreadable file keeps size 0 and prints as 0B.
        long size = 0;
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                size = fis.available();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String fileSizeString = "";
        // Thresholds are powers of 1024, and "#.00" always prints two decimals: 1536 bytes gives
        // 1.50KB, 500 bytes gives 500.00B, 3,145,728 bytes gives 3.00MB.
        DecimalFormat df = new DecimalFormat("#.00");
        if (size == 0) {
            fileSizeString = "0B";
        } else if (size < 1024) {
            fileSizeString = df.format((double) size) + "B";
        } else if (size < 1048576) {
            fileSizeString = df.format((double) size / 1024) + "KB";
        } else if (size < 1073741824) {
            fileSizeString = df.format((double) size / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) size / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    /**
     * Same scale as getFileSize, for a size already known, here MediaStore's SIZE column. There is
     * no zero case, so 0 prints as .00B because the pattern has no required integer digit.
     */
    public String ShowLongFileSzie(long size) {
        String fileSizeString = "";
        DecimalFormat df = new DecimalFormat("#.00");
        if (size < 1024) {
            fileSizeString = df.format((double) size) + "B";
        } else if (size < 1048576) {
            fileSizeString = df.format((double) size / 1024) + "KB";
        } else if (size < 1073741824) {
            fileSizeString = df.format((double) size / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) size / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    /**
     * 采用AlertDialog方式提示是否上传音频文件
     *
     * @param position ListView索引位置
     */
    public void upload_wav(final int position) {
        Log.e("TAG", "---3--upload_wav: ");
        // 语言信息未返回时提示
        if (language_map == null) {
            Toast.makeText(WavChooseActivity.this, "正在获取语言信息，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(WavChooseActivity.this).create();
        // The custom layout is set on the window after show(), and every view lookup below depends
        // on that layout, so this order must be kept.
        alertDialog.show();
        alertDialog.getWindow().setContentView(R.layout.wav_file_upload);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets views in the custom layout bring up the soft
        // keyboard.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Outside touches and the back key do not close it; only the back and upload buttons do,
        // and both release the player first.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        back2 = alertDialog.findViewById(R.id.upload_back_btn);
        upload = alertDialog.findViewById(R.id.upload_upload_btn);
        spinner = alertDialog.findViewById(R.id.upload_choose_lan);
        play = alertDialog.findViewById(R.id.upload_play_btn);
        name = alertDialog.findViewById(R.id.upload_name);
        // Names longer than ten characters are cut to ten plus an ellipsis: meeting_recording.mp3
        // shows as meeting_re... This local hides the upload_name field.
        String upload_name = mDataArrays.get(position).getName();
        if (upload_name.length() > 10) {
            upload_name = upload_name.substring(0, 10) + "...";
        }
        name.setText(upload_name);

        // A fresh builder and Formatter for each dialog; makeTimeString reuses them by clearing
        // the builder on each call.
        sFormatBuilder = new StringBuilder();
        sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
        time_tick = alertDialog.findViewById(R.id.upload_timetick);
        seekBar = alertDialog.findViewById(R.id.upload_seekBar);

        lan = alertDialog.findViewById(R.id.upload_current_lan);
        setSeekBarChange();

        //初始化语言选择器
        lan_List.clear();
        // Without trans, every entry i gives label get(0) and value get(2), and the last entry is
        // added after the loop. With trans, entry 1 is paired with each other entry in both
        // directions, giving labels such as A→B and B→A and values joined with arrows from fields
        // 2 and 1. Example with size 3: plain labels 1, 2, 3; pair labels 1→2, 2→1, 1→3, 3→1.
        for (int i = 1; i < language_map.size(); i++) {
            if (isTrans) {
                lan_index.put(language_map.get(1).get(0) + "→" + language_map.get(i + 1).get(0), language_map.get(1).get(2) + "→" + language_map.get(1).get(1) + "→" + language_map.get(i + 1).get(1));
                lan_index.put(language_map.get(i + 1).get(0) + "→" + language_map.get(1).get(0), language_map.get(i + 1).get(2) + "→" + language_map.get(i + 1).get(1) + "→" + language_map.get(1).get(1));
            }
            if (!isTrans) {
                lan_index.put(language_map.get(i).get(0), language_map.get(i).get(2));
            }
        }
        // In the trans branch the pair with the last entry was already added inside the loop, so
        // these two puts overwrite the same keys and keep their positions. In the other branch
        // this adds the last entry, which the loop stops short of.
        if (isTrans) {
            lan_index.put(language_map.get(1).get(0) + "→" + language_map.get(language_map.size()).get(0), language_map.get(1).get(2) + "→" + language_map.get(1).get(1) + "→" + language_map.get(language_map.size()).get(1));
            lan_index.put(language_map.get(language_map.size()).get(0) + "→" + language_map.get(1).get(0), language_map.get(language_map.size()).get(2) + "→" + language_map.get(language_map.size()).get(1) + "→" + language_map.get(1).get(1));
        } else {
            lan_index.put(language_map.get(language_map.size()).get(0), language_map.get(language_map.size()).get(2));
        }
        // lan_index is not cleared, so opening the dialog again puts the same labels back and the
        // order stays the same.
        lan_List = new ArrayList<String>(lan_index.keySet());
        adapter = new ArrayAdapter<String>(WavChooseActivity.this, android.R.layout.simple_spinner_item, lan_List);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Setting the adapter makes the spinner select position 0, so the listener runs once
        // without user input and lang_key starts as the first label.
        spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
        spinner.setVisibility(View.VISIBLE);

        // A new player for each dialog; the play button is made visible only in onPrepared, so it
        // cannot be pressed before preparation finishes.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(mDataArrays.get(position).getPath());
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Duration sets the SeekBar maximum and time, and the label starts as
                    // 00:00:00/HH:MM:SS.
                    duration = mediaPlayer.getDuration();
                    seekBar.setMax(duration);
                    time = makeTimeString(duration);
                    time_tick.setText("00:00:00" + "/" + time);
                    play.setVisibility(View.VISIBLE);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        back2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Timer is stopped first so its task stops reading the player. The player is
                // then released and nulled, and both flags are reset so the next dialog starts
                // clean.
                if (timer != null) {
                    timer.cancel();
                    task.cancel();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    play_continue = false;
                    isPlay = false;
                }
                alertDialog.dismiss();
            }
        });

        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("TAG", "-----3.1------onClick: ");
                if (timer != null) {
                    timer.cancel();
                    task.cancel();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    play_continue = false;
                    isPlay = false;
                }
                // 选择音频文件后处理逻辑
                CheckWavFile(alertDialog, mDataArrays.get(position).getName(), time, mDataArrays.get(position).getPath());
                alertDialog.dismiss();
            }
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPlay is the button state. play_continue says whether this run already has a
                // Timer, so resuming after a pause only calls start() and creates no second Timer.
                if (!isPlay) {
                    play.setBackgroundResource(R.drawable.ic_pause_black_24dp);
                    play.setScaleX((float) 0.7);
                    play.setScaleY((float) 0.7);
                    isPlay = true;
                    if (!play_continue) {
                        play_continue = true;
                        mediaPlayer.start();
                        updateSeekBar();
                    } else {
                        mediaPlayer.start();
                    }
                } else {
                    play.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
                    play.setScaleX(1);
                    play.setScaleY(1);
                    mediaPlayer.pause();
                    isPlay = false;
                }
            }
        });
    }

    private void updateSeekBar() {
        // Each call creates a new Timer; callers invoke it only while play_continue is false, so
        // one Timer runs per playback run. The task first fires after 100 ms and then every
        // second, copying the player position into the SeekBar, which updates the time label
        // through onProgressChanged.
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                int curr_position = 0;
                if (mediaPlayer != null) {
                    curr_position = mediaPlayer.getCurrentPosition();
                }
                seekBar.setMax(duration);
                seekBar.setProgress(curr_position);
            }
        };
        timer.schedule(task, 100, 1000);
        // At the end of the track the Timer is cancelled and the player is stopped, then prepared
        // again so the same instance can replay. Both flags are reset so the next start builds a
        // new Timer.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.pause();
                mediaPlayer.stop();
                timer.cancel();
                task.cancel();
                play.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
                play.setScaleX(1);
                play.setScaleY(1);
                mediaPlayer.prepareAsync();
                play_continue = false;
                isPlay = false;
                // Setting progress to 0 also resets the label to 00:00:00 through
                // onProgressChanged.
                seekBar.setProgress(0);
            }
        });
    }

    /**
     * Releasing the SeekBar always resumes playback at the chosen position. If playback had not
     * started in this run, this also sets play_continue and starts the Timer; otherwise the
     * running Timer keeps updating.
     */
    public void seekTo(int progress) {
        if (play_continue) {
            play.setBackgroundResource(R.drawable.ic_pause_black_24dp);
            play.setScaleX((float) 0.7);
            play.setScaleY((float) 0.7);
            isPlay = true;
            mediaPlayer.start();
            mediaPlayer.seekTo(progress);
        } else {
            isPlay = true;
            play.setBackgroundResource(R.drawable.ic_pause_black_24dp);
            play.setScaleX((float) 0.7);
            play.setScaleY((float) 0.7);
            play_continue = true;
            mediaPlayer.start();
            mediaPlayer.seekTo(progress);
            updateSeekBar();
        }
    }

    private void setSeekBarChange() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for both user drags and the Timer's setProgress, so the label follows
                // playback and dragging. Example: progress 65,000 ms with time 00:03:00 shows
                // 00:01:05/00:03:00.
                time_tick.setText(makeTimeString(progress) + "/" + time);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
            }

        });
    }

    //格式化时间
    private String makeTimeString(int duration) {

        // The shared builder is emptied first because the Formatter appends to it. Milliseconds
        // are dropped: 3,725,400 ms gives 3725 s, which is 1 h, 2 min, 5 s, printed as 01:02:05.
        // Hours are not wrapped, so 100 hours prints as 100:00:00.
        sFormatBuilder.setLength(0);
        final int totalSeconds = duration / 1000;
        final int seconds = totalSeconds % 60;
        final int minutes = (totalSeconds / 60) % 60;
        final int hours = totalSeconds / 3600;

        sTimeArgs[0] = hours;
        sTimeArgs[1] = minutes;
        sTimeArgs[2] = seconds % 60;
        return sFormatter.format("%1$02d:%2$02d:%3$02d", sTimeArgs).toString().trim();
    }

    @Override
    public void onBackPressed() {
        // exit stops playback, sets result code 281 and finishes before the default back handling
        // runs.
        exit();
        super.onBackPressed();
    }

    public void exit() {
        // Timer and task are cancelled before the player is released, so no later tick reads a
        // released player; the result intent carries no extras.
        if (timer != null) {
            timer.cancel();
            task.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        //当前界面关闭，返回结果码281
        Intent intent = new Intent();
        setResult(281, intent);
        finish();
        // 结束时动画
        overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_top);
    }

    @Override
    public void language_code_result(Map<Integer, List<String>> maps, Map<String, String> urls_maps, String result) {
        // Any result containing ERROR shows a network toast on the UI thread and closes the
        // screen. Otherwise both maps go into static fields, where upload_wav and later instances
        // find them.
        if (result.contains("ERROR")) {
            // 运行在UI线程
            WavChooseActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), getString(R.string.network_check), Toast.LENGTH_LONG).show();
                }
            });
            // 执行关闭
            finish();
        } else {
            language_map = maps;
            urls_map = urls_maps;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Labels without an arrow are single languages, looked up directly in Language_map. Arrow
     * labels such as A→B look up A as the source and B as the target. Each looked-up value is
     * serialized to a JSON string with fastjson.
     */
    class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {
            lan.setText(lan_List.get(pos));
            lang_key = lan_List.get(pos);
            if (!lang_key.contains("→")) {
                lang_value = com.alibaba.fastjson.JSONObject.toJSONString(Language_map.get(lang_key));
            } else {
                lang_value = com.alibaba.fastjson.JSONObject.toJSONString(Language_map.get(lang_key.split("→")[0]));
                tgt_lang_value = com.alibaba.fastjson.JSONObject.toJSONString(Language_map.get(lang_key.split("→")[1]));
            }

            // The closed spinner always shows the fixed text 语言选择 in white at 14sp, while the
            // chosen label is written to lan.
            TextView tv = (TextView) view;
            tv.setTextColor(getResources().getColor(R.color.white));    //设置颜色
            tv.setTextSize(14.0f);    //设置大小
            tv.setText("语言选择");
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    // 本地搜索音频文件
    public void searchType(Context context) {
        // Asks the media scanner to rescan the storage root without waiting for it, then reads
        // every row of the external audio table as it stands now. Rows whose path has no dot or no
        // separator are skipped. The name is the text after the last separator, the size comes
        // from MediaStore's SIZE column and the date from the file's own modification time. A
        // missing column or a null cursor ends in the catch, keeping the rows already added.
        Cursor cursor = null;
        MediaScannerConnection.scanFile(this,
                new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()},
                null,
                null);
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            int id = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            int mimeTypeId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
            int pathId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            int sizeId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
            int timeId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED);
            while (cursor.moveToNext()) {
                String pathStr = cursor.getString(pathId);
                String typeStr = cursor.getString(mimeTypeId);
                if (pathStr.lastIndexOf(".") == -1)
                    continue;
                int index = pathStr.lastIndexOf(File.separator);
                if (index == -1)
                    continue;
                String nameStr = pathStr.substring(index + 1, pathStr.length());
                long size = cursor.getLong(sizeId);
                long time = cursor.getLong(timeId);
                File file = new File(pathStr);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String date = dateFormat.format(new Date(file.lastModified()));
                wavsEntity entity = new wavsEntity();
                entity.setName(nameStr);
                entity.setDate(date);
                entity.setSize(ShowLongFileSzie(size));
                entity.setPath(pathStr);
                mDataArrays.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // 处理AlertDialog选定的音频文件
    public void CheckWavFile(AlertDialog alertDialog, String
            wav_name, String wav_duration, String wav_path) {
        Log.e("TAG", "-------4----CheckWavFile: ");
        File file = new File(wav_path);
        String date_get;
        try {
            voicesEntity = new VoicesEntity();
            date_get = getLastModifiedData(file);
            voicesEntity.setDuration(wav_duration);
            voicesEntity.setDate(date_get);
            voicesEntity.setID(wav_name);
            voicesEntity.setPath(wav_path);
            voicesEntity.setType("文件");
            // The last three characters of the name pick the route: song.flac gives lac and
            // talk.m4a gives m4a. Matching is case-sensitive, so A.MP3 falls to the default toast.
            String fileType = wav_name.substring(wav_name.length() - 3);
            // wav_duration is HH:MM:SS, so its first two characters are the hours: 00:45:10 passes
            // and 01:02:05 is refused with choose_file4. If no duration has been set yet,
            // substring throws and the catch shows choose_file9.
            String duration = wav_duration.substring(0, 2);
            if (Integer.parseInt(duration) < 1) {
                switch (fileType) {
                    case "amr":
                    case "lac":
                    case "aac":
                    case "acc":
                    case "m4a":
                    case "mp3":
                    case "wma": {
                        alertDialog.dismiss();

                        // The loading dialog stays up until ConvertAudio closes it: on reusing an
                        // existing file, on success, or on a return code other than 0 and 255.
                        loadingDialog = new LoadingDialog(WavChooseActivity.this, R.style.CustomDialog);
                        loadingDialog.setMessage("正在转换音频文件，请稍后...");
                        loadingDialog.show();

                        ConvertAudio(wav_path);
                        break;
                    }
                    // WAV files skip conversion and go on unchanged.
                    case "wav": {
                        alertDialog.dismiss();
                        // 导航到转写页面
                        startTranscribe("使用原始音频文件", wav_path);
                        break;
                    }
                    default: {
                        Toast.makeText(WavChooseActivity.this, R.string.choose_file5, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            } else {
                Toast.makeText(WavChooseActivity.this, R.string.choose_file4, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(WavChooseActivity.this, R.string.choose_file9, Toast.LENGTH_SHORT).show();
        }
    }

    public void ConvertAudio(String source_path) {
        File source_file = new File(source_path);
        Log.i(TAG, "ConvertAudio_source_path: " + source_path);
        // Everything after the last dot is replaced with wav: /sdcard/a/talk.m4a becomes
        // /sdcard/a/talk.wav. An existing file at that path is reused without converting again.
        String target_path = source_path.substring(0, source_path.lastIndexOf(".") + 1).concat("wav");
        File target_file = new File(target_path);
        if (target_file.exists()) {
            loadingDialog.dismiss();
            startTranscribe("使用已经转换后的音频文件", target_path);
        } else {
            // 在工作线程中转换，结果回到UI线程处理
            new Thread(() -> {
                try {
                    // FFmpeg decodes the source and writes 16-bit little-endian PCM at 16000 Hz,
                    // one channel, to the target path. The call blocks, so it runs on this thread
                    // and the result is handled on the UI thread.
                    String[] command = {"-i", source_path, "-acodec", "pcm_s16le", "-ar", "16000", "-ac", "1", target_path};
                    int returnCode = FFmpeg.execute(command); //同步执行，返回执行命令返回值，0：表示成功，255：用户中止，其它：失败
                    runOnUiThread(() -> {
                        if (returnCode == 0) {
                            Log.i(TAG, "文件转换成功");
                            loadingDialog.dismiss();
                            startTranscribe("使用第一次转换的音频文件", target_path);
                        } else if (returnCode == 255) {
                            Log.i(TAG, "用户已中止音频转换");
                        } else {
                            loadingDialog.dismiss();
                            Log.i(TAG, "----------音频转换失败---------");
                            Toast.makeText(mContext, R.string.audio_format_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(mContext, R.string.audio_convert_fail, Toast.LENGTH_SHORT).show());
                }
            }).start();
        }
    }

    /**
     * All choices travel as extras: lang_key, the JSON lang_value and tgt_lang_value, the urls
     * extra this activity received, the chosen path and the formatted duration. This activity
     * finishes after starting the next one, so going back from there does not return here.
     */
    public void startTranscribe(String info, String wav_path) {
        Log.i(TAG, "-----------------WavChooseActivity------------------");
        Log.i(TAG, info);
        Log.i(TAG, "lang_key: " + lang_key);
        Log.i(TAG, "lang_value: " + lang_value);
        Log.i(TAG, "tgt_lang_value: " + tgt_lang_value);
        Log.i(TAG, "urls: " + urls);
        Log.i("TAG", "wav_path: " + wav_path);
        Log.i("TAG", "time: " + time);
        Log.i(TAG, "-----------------WavChooseActivity------------------");
        // 跳转到本地识别页面
        Intent intent = new Intent(WavChooseActivity.this, TranscribeActivity.class);
        intent.putExtra("lang_key", lang_key);
        intent.putExtra("lang_value", lang_value);
        intent.putExtra("tgt_lang_value", tgt_lang_value);
        intent.putExtra("urls", urls);
        intent.putExtra("wav_path", wav_path);
        intent.putExtra("wav_duration", time);
        startActivity(intent);
        // 开始时动画
        overridePendingTransition(R.anim.slide_in_top, R.anim.do_not_move);
        finish();
    }

    /**
     * Reads the session cookie on the calling thread, then sends a blocking GET with 10 s connect
     * and read timeouts on a worker thread. A return_code of SUCCESS makes it parse available as a
     * float and show available / 200 in a dialog; a separate check on return_msg shows the
     * no-quota dialog. Network, parse and missing-key errors all end in the catch, and then no
     * dialog appears.
     */
    public void getSurplus() {
        String cookie = MemUtil.getCookie(mContext);
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS).build();
                Request request = new Request.Builder()
                        .addHeader("cookie", cookie)
                        .get().url("http://transcribe-service.example:8002/api/getuserpkg").build();
                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getString("return_code").equals("SUCCESS")) {
                            float surplus = Float.parseFloat(jsonObject.getString("available"));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(WavChooseActivity.this);
                                    // Float division, so the quotient is 0 only when available is
                                    // 0. That case shows a non-cancelable dialog whose button
                                    // calls exit. Otherwise, for example, 1000 available shows 5.0
                                    // in the message and the button only closes the dialog.
                                    if (surplus / 200 == 0) {
                                        builder.setTitle("注意").setMessage(getString(R.string.rec_info1))
                                                .setCancelable(false)
                                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                        exit();
                                                    }
                                                });
                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                            @Override
                                            public void onShow(DialogInterface dialogInterface) {
                                                // The positive button exists only once the dialog is
                                                // shown, so its text colour is set in the show
                                                // listener.
                                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                                            }
                                        });
                                        alertDialog.show();
                                    } else {
                                        builder.setTitle("注意").setMessage(getString(R.string.rec_info2) + surplus / 200 + getString(R.string.rec_info3))
                                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                });
                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                            @Override
                                            public void onShow(DialogInterface dialogInterface) {
                                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                                            }
                                        });
                                        alertDialog.show();
                                    }
                                }
                            });
                        }
                        // Checked separately from return_code, so one reply can raise both
                        // dialogs. This one stays cancelable, but its button calls exit.
                        if (jsonObject.getString("return_msg").contains("无流量包信息")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(WavChooseActivity.this);
                                    builder.setTitle("注意").setMessage(getString(R.string.rec_info1))
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    exit();
                                                }
                                            });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface dialogInterface) {
                                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                                        }
                                    });
                                    alertDialog.show();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }).start();
    }
}
