/*
 * Hashes a string's bytes in the given charset with MD5 and writes the 16-byte digest as lowercase
 * hex.
 */
package cn.telneno.common.util;

import java.security.MessageDigest;

public class MD5 {

	/**
	 * 32位小写的MD5，失败时返回""
	 */
	public static String getMD532Low(String text, String charsetName) {
		StringBuffer hexString = new StringBuffer();
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = md5.digest(text.getBytes(charsetName));
			for (int i = 0; i < buffer.length; i++) {
				// Masking with 0xff keeps a negative byte such as -1 as ff instead of ffffffff.
				hexString.append(String.format("%02x", 0xff & buffer[i]));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return hexString.toString();
	}
}
