/*
 * Logs each send whole in sent; divideMessage cuts 160- or 70-character pieces, while the platform
 * keeps room for the concatenation header, giving 153 or 67 per part.
 */
package com.weltatia.stubs;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Stand-in for the sending side of the phone's SMS radio: Robolectric's SmsManager records sent
 * messages, but on SDK 35 it has no telephony service to split a long text, so this splits it
 * into 160-character parts (70 when it is not ASCII). It also keeps every text the radio accepts,
 * a multipart one joined whole (Robolectric keeps the last one only). Registered in
 * robolectric.properties.
 */
@Implements(SmsManager.class)
public class SmsRadio extends ShadowSmsManager {

	/** Every text sent, as "to:text", since a test last cleared it. */
	public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

	@Implementation
	@Override
	protected void sendTextMessage(String to, String sc, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
		super.sendTextMessage(to, sc, text, sentIntent, deliveryIntent);
		sent.add(to + ":" + text);
	}

	@Implementation
	@Override
	protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
		super.sendMultipartTextMessage(to, sc, parts, sentIntents, deliveryIntents);
		sent.add(to + ":" + String.join("", parts));
	}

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
