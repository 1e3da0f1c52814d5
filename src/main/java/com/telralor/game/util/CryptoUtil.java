/*
 * encrypt turns text into single-line Base64 of its UTF-8 bytes and decrypt reverses it, e.g. "hi"
 * becomes "aGk=" and back.
 */
package com.telralor.game.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * 账号、联系方式等字段与服务器之间的传输编码：UTF-8 字节的 Base64(不换行)。
 */
public class CryptoUtil {

    /** encrypt 的结果总是补齐到 4 的倍数长度 */
    private static final Pattern BASE64 = Pattern.compile("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$");

    public static String encrypt(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** 不是合法 Base64 的文本原样返回 */
    public static String decrypt(String text) {
        // Null or text that fails the pattern is returned unchanged; the catch covers anything the
        // decoder still rejects.
        if (text == null || !BASE64.matcher(text).matches()) {
            return text;
        }
        try {
            return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
