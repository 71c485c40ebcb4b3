/*
 * Wraps raw PCM in a 44-byte WAV header to make a playable file, either from one recording or from
 * several joined in list order. Both entry points go through writeWav. It first checks every input
 * and sums their lengths, then writes the header followed by the raw bytes unchanged.
 */
package com.mellevia.voice_transcriber.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

/**
 * PCM(16kHz, 单声道, 16bit 小端) 转 WAV
 */
public class PcmToWav {
    private static final String TAG = "PcmToWav";
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int BUFFER_SIZE = 8192;

    /**
     * 单个 pcm 文件转为 wav
     *
     * @param deletePcmFile 转换成功后是否删除 pcm 文件
     */
    public static boolean makePCMFileToWAVFile(String pcmPath, String wavPath, boolean deletePcmFile) {
        // The PCM file is deleted only after a successful write, and the result of the delete is
        // not checked.
        if (!writeWav(Collections.singletonList(pcmPath), wavPath)) {
            return false;
        }
        if (deletePcmFile) {
            new File(pcmPath).delete();
        }
        return true;
    }

    /**
     * 多个 pcm 文件按顺序拼接为一个 wav，保留原 pcm 文件
     */
    public static boolean mergePCMFilesToWAVFile(List<String> pcmPaths, String wavPath) {
        return writeWav(pcmPaths, wavPath);
    }

    private static boolean writeWav(List<String> pcmPaths, String wavPath) {
        long dataSize = 0;
        // All inputs are checked before the output is opened, so a missing file fails without
        // creating or truncating wavPath. An empty list yields a header-only file.
        for (String path : pcmPaths) {
            File file = new File(path);
            if (!file.isFile()) {
                Log.e(TAG, "pcm file not found: " + path);
                return false;
            }
            dataSize += file.length();
        }

        OutputStream out = null;
        try {
            out = new FileOutputStream(wavPath);
            out.write(wavHeader(dataSize));
            byte[] buffer = new byte[BUFFER_SIZE];
            for (String path : pcmPaths) {
                InputStream in = new FileInputStream(path);
                try {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    // Each input is closed before the next one opens, even if a read or write
                    // throws.
                    in.close();
                }
            }
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write wav failed: " + e.getMessage());
            return false;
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

    // 44 字节 RIFF/WAVE 头
    private static byte[] wavHeader(long dataSize) {
        // 16000 samples/s x 1 channel x 2 bytes = 32000 bytes per second. blockAlign is 2 bytes
        // per sample frame.
        int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        short blockAlign = (short) (CHANNELS * BITS_PER_SAMPLE / 8);
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[]{'R', 'I', 'F', 'F'});
        // The RIFF size counts everything after these first 8 bytes: 36 header bytes plus the
        // data. For example, one second of audio gives 32036. The WAV size fields are 32-bit, so
        // the long is cast to int.
        header.putInt((int) (dataSize + 36));
        header.put(new byte[]{'W', 'A', 'V', 'E'});
        header.put(new byte[]{'f', 'm', 't', ' '});
        header.putInt(16);                      // fmt 块大小
        header.putShort((short) 1);             // PCM 格式
        header.putShort((short) CHANNELS);
        header.putInt(SAMPLE_RATE);
        header.putInt(byteRate);
        header.putShort(blockAlign);
        header.putShort((short) BITS_PER_SAMPLE);
        header.put(new byte[]{'d', 'a', 't', 'a'});
        header.putInt((int) dataSize);
        return header.array();
    }
}
