/*
 * Computes two digests over the UTF-8 bytes of a string: a lowercase MD5 hex string and a Base64
 * HMAC-SHA1 signature. Both are stateless static calls.
 */
package com.mellevia.voice_transcriber.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {
    private static final String HMAC_SHA1 = "HmacSHA1";

    // MD5，小写十六进制；失败返回 null
    public static String MD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Each byte is masked to 0..255 so negative bytes still print as two hex digits, e.g.
            // byte -1 gives "ff". A 16-byte digest becomes 32 characters.
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    // HmacSHA1 签名，结果 Base64 编码（不换行）
    public static String HmacSHA1Encrypt(String data, String key) throws SignatureException {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA1);
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(keySpec);
            byte[] raw = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(raw, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new SignatureException("HmacSHA1 failed: " + e.getMessage());
        }
    }
}
