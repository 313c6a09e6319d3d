/*
 * Hashes a string with MD5 and returns the digest as uppercase hex, or null for null input or on
 * failure.
 */
package com.weltatia.android.utils;

import java.security.MessageDigest;

public class MD5Encoder {
	public static String encode(String s){
		if(s == null){
			return null;
		}
		String out = null;
		try{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so the digest of non-ASCII text
			// depends on that charset.
			md.update(s.getBytes());
			byte[] b = md.digest();
			int size = b.length;

			StringBuilder buffer = new StringBuilder();
			for(int i=0; i<size; i++){
				// Masking with 255 makes the byte unsigned; 0x0A gives "a", padded to "0a", so the
				// 16-byte digest always yields 32 characters.
				StringBuilder tem = new StringBuilder(Integer.toHexString(b[i] & 255));
				buffer.append(tem.length() > 1 ? tem : tem.insert(0, "0"));
			}
			out = buffer.toString().toUpperCase();
		}catch(Exception e){
			e.printStackTrace();
		}
		return out;
	}
}
