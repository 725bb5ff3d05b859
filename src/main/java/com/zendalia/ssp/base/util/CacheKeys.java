package com.zendalia.ssp.base.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys and signatures (MD5, lower-case hex) and the AES/CBC/PKCS5Padding encryption of ids and ad
 * requests.
 */
public final class CacheKeys {

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * MD5 of the text's UTF-8 bytes; the key of a URL in the caches.
     */
    public static String toKey(String text) {
        return sign(text.getBytes(StandardCharsets.UTF_8), false);
    }

    public static String generateHash(String text) {
        return toKey(text);
    }

    public static String encode(String text) {
        return toKey(text);
    }

    public static String sign(byte[] data, boolean upperCase) {
        try {
            String hex = bytesToHexString(MessageDigest.getInstance("MD5").digest(data));
            return upperCase ? hex.toUpperCase() : hex;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] encrypt(String key, String iv, byte[] data) throws Exception {
        return aes(Cipher.ENCRYPT_MODE, key, iv, data);
    }

    public static byte[] decrypt(String key, String iv, byte[] data) throws Exception {
        return aes(Cipher.DECRYPT_MODE, key, iv, data);
    }

    /**
     * Base64 of the text encrypted with key and IV both from the key's first 16 bytes.
     */
    public static String encrypt(String key, String text) throws Exception {
        return Base64Codec.encode(encrypt(key, key, text.getBytes(StandardCharsets.UTF_8)), "UTF-8");
    }

    private static byte[] aes(int mode, String key, String iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(first16(key), "AES"), new IvParameterSpec(first16(iv)));
        return cipher.doFinal(data);
    }

    private static byte[] first16(String text) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), 16);
    }
}
