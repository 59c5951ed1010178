/*
 * Computes the MD5 digest of a string's UTF-8 bytes and writes the 16 digest bytes as 32 lowercase
 * hex characters, high nibble first.
 */
package com.starnetgps.gis.android.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要工具：求文本（UTF-8编码）的MD5摘要，以32位小写十六进制文本表示
 */
public class MD5 {

	/**
	 * 求文本的MD5摘要描述
	 * 
	 * @param text ：文本
	 * @return 32位小写十六进制的摘要
	 */
	public String hashToDigestDes(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] digest = md.digest(text.getBytes("UTF-8"));
		StringBuilder des = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// Masking after the shift drops sign extension: byte 0xff shifts to -1, and -1 & 0x0f
			// gives 15, written as 'f'.
			des.append(Character.forDigit((b >> 4) & 0x0f, 16));
			des.append(Character.forDigit(b & 0x0f, 16));
		}
		return des.toString();
	}
}
