/*
 * Uses android.util.Base64 with NO_WRAP, so no line breaks are added; encodeString("hi") gives
 * "aGk=".
 */
package com.weltatia.android.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 text of bytes or of a UTF-8 string, on one line.
 */
public class Base64Coder {

	public static char[] encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP).toCharArray();
	}

	public static String encodeString(String s) {
		return Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}

}
