/*
 * Computes the MD5 digest of a string's UTF-8 bytes and writes it as 32 lowercase hex digits; a
 * null text throws NullPointerException.
 */
package com.telralor.game.chongnengbase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 请求签名用的摘要：UTF-8 字节的 MD5，小写十六进制
 */
public class HashUtil {

	public static String hash(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking with 0xff stops negative bytes from printing as negative numbers; each
				// byte becomes exactly two digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Wrapped as unchecked, since the Java platform is required to provide MD5.
			throw new IllegalStateException(e);
		}
	}
}
