/*
 * Reports the distinct senders of SMS messages newer than a remembered date. The constructor takes
 * that date from the first message returned. Each change notification fetches messages after the
 * date and moves the date forward. It then formats and deduplicates their addresses and posts them
 * to the handler under the key "addresses".
 */
package com.weltatia.android.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.weltatia.android.db.utils.SMSMessageUtils;
import com.weltatia.android.po.SMSMessageItem;
import com.weltatia.android.utils.PhoneNumberFormater;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class SMSDateObserver extends ContentObserver {

	/**
	 * Query cut-off; 0 when no messages existed at construction.
	 */
	private long cachedDate = 0;
	private Handler handler = null;
	private Context context = null;

	public SMSDateObserver(Context context, Handler handler) {
		super(handler);
		this.context = context;
		this.handler = handler;
		ArrayList<SMSMessageItem> mlist = SMSMessageUtils.getSMSMessages(context);
		if (mlist.size() != 0) {
			cachedDate = mlist.get(0).getDate();
		} else {
			cachedDate = 0;
		}
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		ArrayList<SMSMessageItem> items = SMSMessageUtils.getSMSMessagesAfterDate(context, cachedDate);
		// Only advanced when items came back, so an empty result keeps the cut-off.
		if (items.size() != 0) {
			cachedDate = items.get(0).getDate();
		}

		// The set drops duplicates, so three messages from one number yield one address.
		HashSet<String> addressesSet = new HashSet<String>();
		for (SMSMessageItem item : items) {
			String address = PhoneNumberFormater.format(item.getAddress(), context);
			addressesSet.add(address);
		}

		ArrayList<String> addresses = new ArrayList<String>();
		Iterator<String> iterator = addressesSet.iterator();
		while (iterator.hasNext()) {
			addresses.add(iterator.next());
		}

		// The message is posted even when the address list is empty.
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("addresses", addresses);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
