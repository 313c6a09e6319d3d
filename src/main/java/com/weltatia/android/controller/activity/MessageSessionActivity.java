/*
 * Builds one conversation from two sources and keeps it current. One source is the app's message3
 * rows for the members or thread; the other, only for thread 0, is the device's SMS for the
 * members' numbers. refreshMessages is the single reload path, reached from onCreate, the SMS
 * observer, the broadcast receiver, reply, delete and retry. Each reload rebuilds rowIds so
 * long-click actions reach every row behind a shown item. Changes are announced with
 * MESSAGE_SESSION_BROADCAST. Both adapters, the receiver and the observer are set up in onCreate
 * and released in onDestroy.
 */
package com.weltatia.android.controller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.weltatia.android.R;
import com.weltatia.android.controller.service.SendMessageService;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.db.adapter.ContactDBAdapter;
import com.weltatia.android.db.utils.SMSMessageUtils;
import com.weltatia.android.model.ContactModel;
import com.weltatia.android.model.MessageModel;
import com.weltatia.android.observer.SMSDateObserver;
import com.weltatia.android.po.MessageSessionListItem;
import com.weltatia.android.po.MyContactItem2;
import com.weltatia.android.po.MyMessageItem3;
import com.weltatia.android.po.SMSMessageItem;
import com.weltatia.android.service.MyMessageService;
import com.weltatia.android.service.SystemService;
import com.weltatia.android.service.UserService;
import com.weltatia.android.utils.FileDownloader;
import com.weltatia.android.utils.FileUtils;
import com.weltatia.android.utils.Log;
import com.weltatia.android.utils.PhoneNumberFormater;
import com.weltatia.android.view.MessageSessionListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversation screen: the messages of one address (with its SMS) or of one group thread,
 * a reply box, and long-click delete / retry. Opening it marks the messages read.
 */
public class MessageSessionActivity extends Activity {

	/**
	 * Action of the broadcast sent after this screen marks, queues, deletes or retries messages.
	 * Its des_addresses and thread_id extras name the session that changed.
	 */
	public static final String MESSAGE_SESSION_BROADCAST = "com.weltatia.android.controller.activity.MESSAGE_SESSION_BROADCAST";

	private TextView textTitle;
	private TextView textBack;
	private MessageSessionListView listView;
	private EditText contentEdit;
	private View replyButton;

	private MyMessageDataBaseAdapter mDataBaseAdapter;
	private ContactDBAdapter contactDBAdapter;
	private MessageModel messageModel;
	private ContactModel contactModel;

	/**
	 * Comes from the members_vector extra and must hold at least one number, since getTitleText
	 * reads members[0] without a check.
	 */
	private String[] members;
	/**
	 * Zero when no thread_id extra is given, and only then are SMS added to the list.
	 */
	private int threadId;

	// The message3 row ids behind each shown item: a group message has one row per member.
	private HashMap<MessageSessionListItem, ArrayList<Integer>> rowIds = new HashMap<MessageSessionListItem, ArrayList<Integer>>();

	private SessionReceiver sessionReceiver;
	private SMSDateObserver smsObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.messagesession);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.back_title);

		// Runs before openAttachment can call UserService.getMobilePhone.
		UserService.init(this);

		mDataBaseAdapter = new MyMessageDataBaseAdapter(this);
		mDataBaseAdapter.open();
		contactDBAdapter = new ContactDBAdapter(this);
		contactDBAdapter.open();
		messageModel = new MessageModel(this);
		messageModel.init(mDataBaseAdapter);
		contactModel = new ContactModel(this);
		contactModel.init(contactDBAdapter);

		members = getIntent().getStringArrayExtra("members_vector");
		threadId = getIntent().getIntExtra("thread_id", 0);

		textTitle = (TextView) findViewById(R.id.back_title_text);
		textTitle.setText(getTitleText());
		textBack = (TextView) findViewById(R.id.back_title_back);
		textBack.setOnClickListener(textBackButtonClicked);

		listView = (MessageSessionListView) findViewById(R.id.mymessagesessionlist);
		listView.init(onItemClicked);
		contentEdit = (EditText) findViewById(R.id.ms_content);
		replyButton = findViewById(R.id.ms_reply);
		replyButton.setOnClickListener(replyListener);

		// Text passed as edit_message, as the plugin screen does, prefills the reply box. Without
		// it the box starts empty.
		String editMessage = getIntent().getStringExtra("edit_message");
		if (editMessage != null) {
			contentEdit.setText(editMessage);
		}

		sessionReceiver = new SessionReceiver();
		// The receiver takes both new-message broadcasts and SendMessageService results, and both
		// just reload the list.
		IntentFilter filter = new IntentFilter("com.weltatia.android.NEWS_BROADCAST");
		filter.addAction(SendMessageService.SEND_MESSAGE_SERVICE_BROADCAST);
		registerReceiver(sessionReceiver, filter);
		smsObserver = new SMSDateObserver(this, smsHandler);
		getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsObserver);

		// This first load may already mark messages read and broadcast. broadcast_require then
		// adds a second broadcast.
		refreshMessages();

		if (getIntent().getBooleanExtra("broadcast_require", false)) {
			sendMessageSessionBroadcast();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(sessionReceiver);
		getContentResolver().unregisterContentObserver(smsObserver);
		mDataBaseAdapter.close();
		contactDBAdapter.close();
		super.onDestroy();
	}

	/**
	 * The first member's contact name (or number), with the count of the others for a group.
	 */
	private String getTitleText() {
		// The name is looked up by formatted number, and the number shown through
		// PhoneNumberFormater.forshow is used when no contact matches. With three members, the
		// format gets the first name and 2.
		String name = contactModel.getContactNameByFormattedNumber(members[0], null);
		if (name == null) {
			name = PhoneNumberFormater.forshow(members[0]);
		}
		if (members.length == 1) {
			return name;
		}
		return String.format(getResources().getString(R.string.message_session_title_format_more), name, members.length - 1);
	}

	/**
	 * Reloads the list: the message3 rows of the session and, for a one-to-one session, the SMS
	 * under any raw form of the members' numbers. Unread ones are marked read on the way; when
	 * any was, the main screen is told.
	 */
	private void refreshMessages() {
		boolean markedRead = false;
		ArrayList<MessageSessionListItem> items = new ArrayList<MessageSessionListItem>();
		// rowIds is rebuilt alongside the items because its keys are the item objects created in
		// this load.
		rowIds.clear();

		// The rows of one sent group message share sid and type, so they show as one item.
		HashMap<String, MessageSessionListItem> itemsByKey = new HashMap<String, MessageSessionListItem>();
		for (MyMessageItem3 message : messageModel.getSessionMessages(members, threadId, null)) {
			// Each unread row is written back as read one by one, inside the same loop that builds
			// the list.
			if (!message.isRead()) {
				ContentValues values = new ContentValues();
				values.put("read", 1);
				messageModel.updateMessage(message.get_id(), values, null);
				markedRead = true;
			}
			// Two rows with sid abc and the same type, one per member, give the same key, so the
			// second row only adds its _id to the first item's list. The first row seen supplies
			// the item's id, address and content.
			String key = message.getSid() + ":" + message.getType();
			MessageSessionListItem item = itemsByKey.get(key);
			if (item == null) {
				item = new MessageSessionListItem(message.get_id(), message.getAddress(), message.getContent(),
						message.getSid(), message.getAttachments(), message.getDate(),
						MessageSessionListItem.MESSAGE_TYPE_YX, message.getType());
				itemsByKey.put(key, item);
				rowIds.put(item, new ArrayList<Integer>());
				items.add(item);
			}
			rowIds.get(item).add(message.get_id());
		}

		// Each member expands to the raw numbers mapped to its formatted value plus the member
		// itself, so SMS stored under any of these forms are found. Duplicates are passed on as
		// they are.
		if (threadId == 0) {
			ArrayList<String> numbers = new ArrayList<String>();
			for (String member : members) {
				numbers.addAll(mDataBaseAdapter.getNumbersByMapForFormatValue(member));
				numbers.add(member);
			}
			for (SMSMessageItem sms : SMSMessageUtils.getSMSMessagesByNumbers(this, numbers)) {
				if (sms.getRead() == 0) {
					ContentValues values = new ContentValues();
					values.put("read", 1);
					SMSMessageUtils.updateSMSMessageById(this, sms.get_id(), values);
					markedRead = true;
				}
				// SMS items carry no sid or attachments and never enter rowIds. deleteItem uses
				// their own id instead.
				items.add(new MessageSessionListItem(sms.get_id(), PhoneNumberFormater.format(sms.getAddress(), this),
						sms.getBody(), null, null, sms.getDate(), MessageSessionListItem.MESSAGE_TYPE_SMS, sms.getType()));
			}
		}

		Log.i("YouX.in Messenger:MessageSessionActivity", "session messages:" + items.size());
		// Items are handed over with message3 rows first, then SMS, and the list is cleared before
		// each refill.
		listView.clearList();
		listView.addItems(items);
		listView.notifyDataSetChanged();
		listView.setStack();

		// The main screen is told only when this load changed a read flag, so a plain reload sends
		// nothing.
		if (markedRead) {
			sendMessageSessionBroadcast();
		}
	}

	private void sendMessageSessionBroadcast() {
		Intent intent = new Intent(MESSAGE_SESSION_BROADCAST);
		intent.putExtra("des_addresses", members);
		intent.putExtra("thread_id", threadId);
		sendBroadcast(intent);
	}

	private View.OnClickListener textBackButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener replyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendReply();
		}
	};

	/**
	 * Queues the reply for every member (type 6, in this session's thread) and starts
	 * SendMessageService, as CreateMessageActivity2 does for a new message.
	 */
	private void sendReply() {
		String content = contentEdit.getText().toString();
		// Empty text and text of 255 characters or more are refused with a toast, so 254
		// characters is the longest reply accepted.
		if (content.length() == 0) {
			Toast.makeText(this, getResources().getString(R.string.toast_input_content), Toast.LENGTH_SHORT).show();
			return;
		} else if (content.length() >= 255) {
			Toast.makeText(this, getResources().getString(R.string.toast_content_too_long), Toast.LENGTH_SHORT).show();
			return;
		}

		// One sid and one timestamp are shared by all member rows, which lets refreshMessages fold
		// them into one item.
		String sid = UUID.randomUUID().toString().replaceAll("-", "");
		long date = new Date().getTime();
		JSONObject attachments = new JSONObject();
		try {
			attachments.put("attachments", new JSONArray());
			attachments.put("numCount", 0);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		ArrayList<ContentValues> messages = new ArrayList<ContentValues>();
		// Each member gets its own row. Its contact name is the display name of the first contact
		// found for its formatted number, or empty when there is none.
		for (String member : members) {
			ArrayList<MyContactItem2> contacts = contactDBAdapter.getContactByFormattedNumber(member);
			String contactName;
			if (contacts.size() == 0) {
				contactName = "";
			} else {
				contactName = contacts.get(0).getDisplayName();
			}
			messages.add(messageModel.getContentValues(sid, threadId, member, contactName, date, "", content,
					attachments, true, messageModel.getQueuedType()));
		}
		// A negative result leaves the typed text in the box and starts nothing.
		if (messageModel.insertMessages(messages, null) < 0) {
			return;
		}

		// The box is cleared only after the rows are stored. Then the service is started and the
		// list is reloaded to show the queued rows.
		contentEdit.setText("");
		startService(new Intent(this, SendMessageService.class));
		refreshMessages();
		sendMessageSessionBroadcast();
	}

	private MessageSessionListView.IClickItem onItemClicked = new MessageSessionListView.IClickItem() {

		@Override
		public void onAttachmentClicked(Object object) {
			openAttachment((JSONObject) object);
		}

		@Override
		public void onClicked(int position, Object itemObject) {
		}

		@Override
		public void onLongClicked(int position, Object itemObject) {
			final MessageSessionListItem item = (MessageSessionListItem) itemObject;
			// A failed message (type 5) offers retry then delete; any other only delete.
			if (item.getType() == MessageSessionListItem.TYPE_FAILED) {
				new AlertDialog.Builder(MessageSessionActivity.this)
				.setTitle(R.string.mymessagesession_longclickdialog_title)
				.setItems(R.array.longclick_failed_messagesessionitem, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// The option index follows the order of the string array resource,
							// with retry first and delete second.
							retryItem(item);
							break;
						case 1:
							deleteItem(item);
							break;
						}
					}
				}).create().show();
			} else {
				new AlertDialog.Builder(MessageSessionActivity.this)
				.setTitle(R.string.mymessagesession_longclickdialog_title)
				.setItems(R.array.longclick_messagesessionitem, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							deleteItem(item);
							break;
						}
					}
				}).create().show();
			}
		}
	};

	private void deleteItem(MessageSessionListItem item) {
		// An SMS item is deleted from the SMS store by its own id. A message3 item deletes every
		// row id gathered for it, so a group message goes for all members at once.
		if (item.getMessageType() == MessageSessionListItem.MESSAGE_TYPE_SMS) {
			SMSMessageUtils.deleteSMSMessageById(this, item.get_id());
		} else {
			for (int _id : rowIds.get(item)) {
				messageModel.deleteMessage(_id, null);
			}
		}
		refreshMessages();
		sendMessageSessionBroadcast();
	}

	/**
	 * A failed message goes back to the queue (type 6) and SendMessageService is started again.
	 */
	private void retryItem(MessageSessionListItem item) {
		// Every row behind the item is set back to the queued type, so all members are retried
		// together before the service is started again.
		for (int _id : rowIds.get(item)) {
			ContentValues values = new ContentValues();
			values.put("type", messageModel.getQueuedType());
			messageModel.updateMessage(_id, values, null);
		}
		startService(new Intent(this, SendMessageService.class));
		refreshMessages();
		sendMessageSessionBroadcast();
	}

	/**
	 * A map opens its URL; a file is fetched through a signed URL when it is not stored yet, then
	 * opened, as the download list of the main screen does.
	 */
	private void openAttachment(final JSONObject attachment) {
		try {
			// An attachment with openUrlStr is opened directly and never downloaded.
			if (attachment.has("openUrlStr")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(attachment.getString("openUrlStr")));
				startActivity(intent);
				return;
			}
			// A missing filePath throws JSONException, which is caught below, so nothing opens and
			// no dialog appears.
			final String path = attachment.getString("filePath");
			// Without objectKey, the url value behind the @[url] prefix is what gets signed.
			// optString avoids an exception when url is absent.
			final String objectKey = attachment.has("objectKey") ? attachment.getString("objectKey") : "@[url]" + attachment.optString("url");

			final ProgressDialog dialog = new ProgressDialog(this);
			// The spinner cannot be cancelled and stays until the worker thread posts back to
			// handler.
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(getResources().getString(R.string.fetching_attachment));
			dialog.show();

			new Thread(new Runnable() {
				@Override
				public void run() {
					// Downloads only when no file exists at path. The access key is derived from
					// the stored phone number and the lastCheckUpdate time, which is 0 when unset.
					// If the key or the signed URL is null, no download is tried.
					if (!new File(path).exists()) {
						String attachmentUrl = null;
						String mobilePhone = UserService.getMobilePhone(MessageSessionActivity.this);
						long lastTime = getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).getLong("lastCheckUpdate", 0l);
						String ak = SystemService.getAccessKey(mobilePhone, new Date(lastTime));
						if (ak != null) {
							attachmentUrl = MyMessageService.getSignedUrl(objectKey, ak);
						}
						if (attachmentUrl != null) {
							FileDownloader fd = new FileDownloader();
							fd.downloadFile(attachmentUrl, path);
						}
					}
					// The dialog is dismissed and the path opened on the main thread in every
					// case, even when nothing was downloaded.
					handler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							FileUtils.open(MessageSessionActivity.this, path);
						}
					});
				}
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created with the activity on the main thread, so Runnables posted from the download thread
	 * run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Every message from SMSDateObserver reloads the whole list and may mark new SMS read.
	 */
	private Handler smsHandler = new Handler() {
		public void handleMessage(Message msg) {
			refreshMessages();
		}
	};

	/**
	 * New messages (NEWS_BROADCAST) and send results (SEND_MESSAGE_SERVICE_BROADCAST) reload the
	 * list.
	 */
	private class SessionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("YouX.in Messenger:MessageSessionActivity", "receiver:" + intent.getAction());
			refreshMessages();
		}
	}
}
