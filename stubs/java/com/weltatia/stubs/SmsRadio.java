package com.weltatia.stubs;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Stand-in for the sending side of the phone's SMS radio: Robolectric's SmsManager records sent
 * messages, but on SDK 35 it has no telephony service to split a long text, so this splits it
 * into 160-character parts (70 when it is not ASCII). Registered in robolectric.properties.
 */
@Implements(SmsManager.class)
public class SmsRadio extends ShadowSmsManager {

	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		int size = text.matches("\\p{ASCII}*") ? 160 : 70;
		ArrayList<String> parts = new ArrayList<String>();
		for (int i = 0; i < text.length(); i += size) {
			parts.add(text.substring(i, Math.min(text.length(), i + size)));
		}
		return parts;
	}
}
