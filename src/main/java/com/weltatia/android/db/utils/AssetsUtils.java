/*
 * Loads the bundled asset doc/pin.txt into a map from each word line to the line after it, which
 * ContactModel uses to look up a pinyin key by a name's first character.
 */
package com.weltatia.android.db.utils;

import android.content.Context;

import com.weltatia.android.utils.UnicodeReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class AssetsUtils 
{
	public static Map<String, String> getPinyinMap(Context context) throws IOException
	{
		Map<String, String> pyMap = new HashMap<String, String>();
		 InputStream input = context.getAssets().open("doc/pin.txt");
		 BufferedReader reader = new BufferedReader(new UnicodeReader(input,Charset.defaultCharset().name()));
         String tempString = null;
         String wordString = null;
         String pyString = null;
         // the file holds alternating lines: a word, then its pinyin
         while ((tempString = reader.readLine()) != null) 
         {
        	 wordString = tempString;
        	 // If the file has an odd number of lines, the last word maps to null; if a word
        	 // repeats, it keeps the value from its last pair.
        	 tempString = reader.readLine();
        	 pyString = tempString;
        	 pyMap.put(wordString, pyString);
         }
         
         if (reader != null) 
         {
        	 reader.close();
         }
		return pyMap;
	}
}
