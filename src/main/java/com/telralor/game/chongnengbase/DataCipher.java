package com.telralor.game.chongnengbase;

/**
 * 图片附加记录的加密：每个字节与 KEY 异或(与 ImageUtils 中用户 id 的掩码相同)，再做一次即可还原。
 */
public class DataCipher {

	private static final byte KEY = 18;

	/** 返回 data[offset, offset + length) 加密后的新数组，原数组不变 */
	public static byte[] encrypt(byte[] data, int offset, int length) {
		// offset + length must not exceed data.length; length 0 gives an empty array.
		byte[] result = new byte[length];
		for (int i = 0; i < length; i++) {
			result[i] = (byte) (data[offset + i] ^ KEY);
		}
		return result;
	}
}
