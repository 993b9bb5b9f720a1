/*
 * Hashes strings with MD5 and decrypts server payloads with AES under a key made from an MD5
 * digest. Both methods use md5, which hashes the string's UTF-8 bytes.
 */
package com.common.sdk.base.util;

import android.util.Base64;

import com.common.sdk.base.BuildConfig;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 签名与服务器数据解密
 */
public class EncryptUtils {

    /**
     * @return 小写十六进制的 MD5
     */
    public static String MD5Encode(String origin) {
        StringBuilder result = new StringBuilder();
        try {
            for (byte b : md5(origin)) {
                // Masking with 0xff turns a negative byte into 0..255, so -1 prints as "ff". The
                // 16 digest bytes give 32 characters. If md5 throws, for instance on a null input,
                // the result stays empty.
                result.append(String.format("%02x", b & 0xff));
            }
        } catch (Exception e) {
        }
        return result.toString();
    }

    /**
     * 解密服务器的 data: Base64(AES/ECB/PKCS5Padding)，密钥为 MD5_KEY 的 MD5；不是这样加密的文本抛出异常
     */
    public static String decrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The 16-byte MD5 digest serves as an AES-128 key.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5(BuildConfig.MD5_KEY), "AES"));
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
    }

    private static byte[] md5(String origin) throws Exception {
        return MessageDigest.getInstance("MD5").digest(origin.getBytes("UTF-8"));
    }
}
