/*
 * Builds an SMS-DELIVER PDU stamped with the local clock and a zero zone offset, with no check
 * that the body fits one message.
 */
package com.weltatia.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Stand-in for the phone's SMS radio on the receiving side: builds the GSM SMS-DELIVER PDU that
 * the radio would hand to an android.provider.Telephony.SMS_RECEIVED broadcast ("pdus" extra), so
 * that SmsMessage.createFromPdu in the app reads a real message. The body is UCS-2 (70 chars max).
 */
public class SmsPdu {

	public static byte[] deliver(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC
		pdu.write(0x04); // SMS-DELIVER, no more messages
		boolean international = from.startsWith("+");
		String digits = international ? from.substring(1) : from;
		pdu.write(digits.length());
		pdu.write(international ? 0x91 : 0x81);
		writeSemiOctets(pdu, digits.length() % 2 == 1 ? digits + "F" : digits);
		pdu.write(0x00); // protocol id
		pdu.write(0x08); // UCS-2
		Calendar now = Calendar.getInstance();
		writeSemiOctets(pdu, String.format("%02d%02d%02d%02d%02d%02d00", now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		return pdu.toByteArray();
	}

	private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
		for (int i = 0; i < digits.length(); i += 2) {
			out.write((Character.digit(digits.charAt(i + 1), 16) << 4) | Character.digit(digits.charAt(i), 16));
		}
	}
}
