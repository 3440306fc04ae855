/*
 * Reversibly encodes a saved password: each UTF-8 byte is XORed with a repeating fixed key and the
 * result is Base64 encoded without line breaks. decrypt undoes this, because XORing with the same
 * key byte gives the original byte back.
 */
package com.zalvitro.sdk.Util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 本地保存密码的可逆编码（API 23 以下使用）：按字节异或密钥后 Base64
 */
public class YYEncryptDecrypt {
    private static final byte[] KEY = "zalvitro_sdk".getBytes(StandardCharsets.UTF_8);

    private static byte[] xor(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // i % KEY.length cycles the key over inputs longer than the key.
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }

    public static String encrypt(String src) {
        return Base64.encodeToString(xor(src.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decrypt(String src) {
        try {
            return new String(xor(Base64.decode(src, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
