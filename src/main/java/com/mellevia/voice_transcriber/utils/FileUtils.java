/*
 * Resolves and creates the recording folders on external storage, writes text files there, and
 * persists three lists as Java-serialized files in the app's private files directory. Every path
 * getter goes through getDirPath, which creates its folder on demand, so the getters work even
 * before initUserDirectory runs. The list getters and setters are synchronized on the class, so
 * reads and writes of all three list files are serialized against one another. Each save replaces
 * the whole file with the given list.
 */
package com.mellevia.voice_transcriber.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.mellevia.voice_transcriber.AddressEntity;
import com.mellevia.voice_transcriber.InvoicesEntity;
import com.mellevia.voice_transcriber.VoicesEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * 文件工具
 * 录音目录: 外部存储/xiaoyu_record/{pcm,wav,txt}
 * 列表数据: 应用私有目录下的序列化文件（清除录音目录后仍保留）
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    private static final String ROOT_DIR_NAME = "xiaoyu_record";
    private static final String PCM_DIR_NAME = "pcm";
    private static final String WAV_DIR_NAME = "wav";
    private static final String TXT_DIR_NAME = "txt";

    private static final String WAV_LIST_FILE = "wav_list.dat";
    private static final String ADDRESS_FILE = "address_list.dat";
    private static final String INVOICE_TITLE_FILE = "invoice_title_list.dat";

    private static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ROOT_DIR_NAME;
    }

    // 返回子目录路径（以分隔符结尾），不存在则创建
    private static String getDirPath(String name) {
        File dir = new File(getRootPath(), name);
        if (!dir.exists()) {
            // Creation is attempted on every call, and the returned path is the same whether or
            // not mkdirs succeeded.
            dir.mkdirs();
        }
        // The trailing separator lets callers append a file name directly, as the getters below
        // do.
        return dir.getAbsolutePath() + File.separator;
    }

    // 创建录音相关文件夹
    public static void initUserDirectory(String phone) {
        getDirPath(PCM_DIR_NAME);
        getDirPath(WAV_DIR_NAME);
        getDirPath(TXT_DIR_NAME);
        Log.i(TAG, "initUserDirectory: " + getRootPath());
    }

    public static String getPcmFileAbsolutePath(String id) {
        return getDirPath(PCM_DIR_NAME) + id + ".pcm";
    }

    public static String getWavFileAbsolutePath(String id) {
        return getDirPath(WAV_DIR_NAME) + id + ".wav";
    }

    // 导出的文本（原文+译文）
    public static String getTxtFileAbsolutePath(String id) {
        return getDirPath(TXT_DIR_NAME) + id + ".txt";
    }

    // source: true 原文，false 译文
    public static String getTxtFileAbsolutePath(String id, boolean source) {
        // Example: id "a1" with source true gives <root>/txt/a1_src.txt and with false gives
        // a1_tgt.txt, both beside the combined a1.txt.
        return getDirPath(TXT_DIR_NAME) + id + (source ? "_src.txt" : "_tgt.txt");
    }

    public static void writeTxtToFile(String path, String content) {
        // The success flag from writeTxtToFileB is discarded; call that method instead when the
        // caller must know the outcome.
        writeTxtToFileB(path, content);
    }

    // 覆盖写入文本，返回是否成功
    public static boolean writeTxtToFileB(String path, String content) {
        Writer writer = null;
        try {
            // FileOutputStream truncates an existing file, and UTF-8 is set explicitly rather than
            // left to the platform default.
            writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8);
            writer.write(content);
            writer.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeTxtToFile failed: " + e.getMessage());
            return false;
        } finally {
            // Closing in finally releases the file handle even when write throws. writer stays
            // null if the stream could not be opened.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 删除文件夹及其中所有内容，返回是否删除
    public static boolean deleteDirWihtFile(File dir, Context context) {
        if (!dir.exists()) {
            return false;
        }
        // Children are removed first because File.delete fails on a non-empty directory.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Results for the children are ignored; if any child remains, the final delete
                    // of this directory returns false.
                    deleteDirWihtFile(file, context);
                }
            }
        }
        // For a plain file this deletes it directly. The return value reports only on this top
        // entry.
        return dir.delete();
    }

    // ---------------- 录音列表 ----------------

    public static synchronized ArrayList<VoicesEntity> getWavList(Context context) {
        return readList(context, WAV_LIST_FILE);
    }

    public static synchronized void saveWavList(ArrayList<VoicesEntity> list, Context context) {
        writeList(context, WAV_LIST_FILE, list);
    }

    // ---------------- 收件地址 ----------------

    public static synchronized ArrayList<AddressEntity> getAddress(Context context) {
        return readList(context, ADDRESS_FILE);
    }

    public static synchronized void saveAddress(ArrayList<AddressEntity> list, Context context) {
        writeList(context, ADDRESS_FILE, list);
    }

    // ---------------- 发票抬头 ----------------

    public static synchronized ArrayList<InvoicesEntity> getInvoiceTitle(Context context) {
        return readList(context, INVOICE_TITLE_FILE);
    }

    public static synchronized void saveInvoiceTitle(ArrayList<InvoicesEntity> list, Context context) {
        writeList(context, INVOICE_TITLE_FILE, list);
    }

    // 读取序列化的列表，没有时返回空列表
    @SuppressWarnings("unchecked")
    private static <T> ArrayList<T> readList(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            return new ArrayList<>();
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            // The cast is unchecked and element types are not verified here, so a mismatched
            // element fails only when the caller reads it as T.
            return (ArrayList<T>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Log.e(TAG, "read " + fileName + " failed: " + e.getMessage());
            return new ArrayList<>();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void writeList(Context context, String fileName, ArrayList<?> list) {
        ObjectOutputStream out = null;
        try {
            // Opening the stream truncates the old file first. Elements must be Serializable or
            // writeObject throws, and that error is only logged.
            out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), fileName)));
            out.writeObject(list);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "write " + fileName + " failed: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
