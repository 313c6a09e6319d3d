/*
 * Does its whole job inside onCreate and then finishes. It builds an empty attachments object,
 * stores one queued row addressed to the phone_number extra, and closes its adapter. It then
 * starts the sending service and opens MessageSessionActivity for that number. The adapter is
 * opened and closed within onCreate, so no database state outlives the call.
 */
package com.weltatia.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weltatia.android.R;
import com.weltatia.android.controller.service.SendMessageService;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.model.MessageModel;

import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invites the "phone_number" extra as the main screen's contact long-click does: queues the
 * invite_content text to it, starts SendMessageService and opens the conversation. It shows no
 * screen of its own.
 */
public class InviteActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String number = getIntent().getStringExtra("phone_number");

		JSONObject jAttachments = new JSONObject();
		try {
			jAttachments.put("numCount", 0);
			jAttachments.put("attachments", new JSONArray());
		} catch (JSONException e) {
			e.printStackTrace();
			// If the attachments object cannot be built, the activity ends without queuing
			// anything or opening the conversation.
			finish();
			return;
		}

		MyMessageDataBaseAdapter mDataBaseAdapter = new MyMessageDataBaseAdapter(this);
		mDataBaseAdapter.open();
		MessageModel messageModel = new MessageModel(this);
		messageModel.init(mDataBaseAdapter);
		// An already-read, address-keyed message of type 6 (queued).
		messageModel.insertMessage(messageModel.getContentValues(UUID.randomUUID().toString().replaceAll("-", ""),
				0, number, "", new Date().getTime(), "", getResources().getString(R.string.invite_content),
				jAttachments, true, messageModel.getQueuedType()), null);
		// The adapter is closed right after the insert, so the row is stored before the service is
		// started.
		mDataBaseAdapter.close();

		startService(new Intent(this, SendMessageService.class));

		Intent intent = new Intent(this, MessageSessionActivity.class);
		intent.putExtra("members_vector", new String[] { number });
		// broadcast_require makes MessageSessionActivity send MESSAGE_SESSION_BROADCAST once on
		// creation, even when no message was marked read.
		intent.putExtra("broadcast_require", true);
		startActivity(intent);

		// finish runs after startActivity, so going back from the conversation skips this
		// activity.
		finish();
	}
}
