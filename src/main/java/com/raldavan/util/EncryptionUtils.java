/*
 * Turns a Base64 string back into UTF-8 text by XOR-ing each decoded byte with a repeating key.
 */
package com.raldavan.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 配置值的解密：Base64 解码后与固定密钥逐字节异或（加密为其逆过程）
 */
public class EncryptionUtils {
    private static final byte[] KEY = {'r', 'a', 'l', 'd', 'a', 'v', 'a', 'n'};

    public static String decrypt(String text) {
        byte[] data = Base64.decode(text, Base64.NO_WRAP);
        for (int i = 0; i < data.length; i++) {
            // The key repeats every KEY.length bytes, so byte 9 uses key byte 1.
            data[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
