/*
 * Loads a plugin's portal page in a PluginContainer and gives the page a PluginEngine that can
 * play media, open links, open a conversation, ask to add the plugin as a common contact, or queue
 * a message to it. onCreate opens both database adapters and initialises the two models before the
 * engine is attached, because every engine call that touches data goes through messageModel or
 * contactModel. onDestroy closes the adapters. Engine methods that show UI or start activities are
 * posted to handler. sendMessage and isFriend run directly on the calling thread.
 */
package com.weltatia.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.weltatia.android.R;
import com.weltatia.android.controller.activity.MessageSessionActivity;
import com.weltatia.android.controller.service.SendMessageService;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.db.adapter.ContactDBAdapter;
import com.weltatia.android.model.ContactModel;
import com.weltatia.android.model.MessageModel;
import com.weltatia.android.service.IPlugin;
import com.weltatia.android.utils.Log;

import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a plugin's portal page in a PluginContainer. The page reaches the app through the IPlugin
 * object named "engine"; the plugin's own address is "YX:" followed by its name.
 */
public class PluginViewActivity extends Activity {

	private TextView textTitle;
	private TextView textBack;
	private PluginContainer pluginContainer;

	private MyMessageDataBaseAdapter mDataBaseAdapter;
	private ContactDBAdapter contactDBAdapter;
	private MessageModel messageModel;
	private ContactModel contactModel;

	/**
	 * pluginName comes from the pluginName extra. pluginAddress is derived from it once in
	 * onCreate and is the key for both the contact lookup and the queued messages.
	 */
	private String pluginName;
	private String pluginAddress;

	// The page calls the engine on a WebView thread; dialogs and activities go through this.
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView and set with
		// setFeatureInt after it, or the back_title layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.plugincontainer);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.back_title);

		pluginName = getIntent().getStringExtra("pluginName");
		// If the extra is missing, string concatenation puts the literal text null after the
		// prefix, so the address is never a null reference.
		pluginAddress = "YX:" + pluginName;

		textTitle = (TextView) findViewById(R.id.back_title_text);
		textTitle.setText(pluginName);
		textBack = (TextView) findViewById(R.id.back_title_back);
		textBack.setOnClickListener(textBackButtonClicked);

		// Both adapters stay open for the activity's whole life, since the models hold them and
		// the page may call the engine at any time until onDestroy.
		mDataBaseAdapter = new MyMessageDataBaseAdapter(this);
		mDataBaseAdapter.open();
		contactDBAdapter = new ContactDBAdapter(this);
		contactDBAdapter.open();
		messageModel = new MessageModel(this);
		messageModel.init(mDataBaseAdapter);
		contactModel = new ContactModel(this);
		contactModel.init(contactDBAdapter);

		pluginContainer = (PluginContainer) findViewById(R.id.plugincontainer);
		// setInterface runs before loadUrl, so the engine and both clients are handed over before
		// the page is loaded.
		pluginContainer.setInterface(new PluginEngine(), new WebChromeClient(), new WebViewClient());
		pluginContainer.loadUrl(getIntent().getStringExtra("pluginPortalUrl"));
	}

	@Override
	protected void onDestroy() {
		mDataBaseAdapter.close();
		contactDBAdapter.close();
		super.onDestroy();
	}

	private View.OnClickListener textBackButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * What the portal page may ask of the app.
	 */
	public class PluginEngine implements IPlugin {

		/**
		 * Hands the media url to a player, by the MIME type of its extension.
		 */
		@JavascriptInterface
		public void play(final String url) {
			handler.post(new Runnable() {
				public void run() {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The type comes from the URL's extension, for example a.mp3 gives mp3 and
					// audio/mpeg. An unknown or missing extension gives a null type, and the
					// intent then carries only the data.
					intent.setDataAndType(Uri.parse(url), MimeTypeMap.getSingleton().getMimeTypeFromExtension(
							MimeTypeMap.getFileExtensionFromUrl(url)));
					startActivity(intent);
				}
			});
		}

		/**
		 * Asks the user to take the plugin as a friend (a common contact), unless it is one.
		 */
		@JavascriptInterface
		public void addFriend() {
			handler.post(new Runnable() {
				public void run() {
					// The friend check runs again here on the main thread. A plugin already among
					// the common contacts only gets a toast and no dialog.
					if (isFriend()) {
						Toast.makeText(PluginViewActivity.this, getResources().getString(R.string.plugin_view_already_friends), Toast.LENGTH_SHORT).show();
						return;
					}
					new AlertDialog.Builder(PluginViewActivity.this)
					.setTitle(getResources().getString(R.string.plugin_view_notification))
					.setMessage(getResources().getString(R.string.plugin_view_require_to_be_friends))
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The contact row is built only from the plugin's name and address,
							// with the other getContentValues fields null. It is inserted only
							// when the user presses OK, and Cancel stores nothing.
							contactModel.insertCommonContact(contactModel.getContentValues(null, null, pluginName,
									null, pluginAddress, null), null);
						}
					})
					.setNegativeButton(R.string.alert_dialog_cancel, null)
					.create().show();
				}
			});
		}

		@JavascriptInterface
		public boolean isFriend() {
			// A plugin counts as a friend when at least one common contact is stored under its
			// address. Zero matches gives false.
			return contactModel.getCommonContactByNumber(pluginAddress, null).size() > 0;
		}

		/**
		 * Opens the conversation with that number, the message already in the reply box.
		 */
		@JavascriptInterface
		public void requireSendMessage(final String number, final String message) {
			handler.post(new Runnable() {
				public void run() {
					Intent intent = new Intent(PluginViewActivity.this, MessageSessionActivity.class);
					// The number becomes a one-element members_vector and no thread_id is sent, so
					// MessageSessionActivity reads thread 0 and also lists the SMS of that number.
					intent.putExtra("members_vector", new String[] { number });
					intent.putExtra("edit_message", message);
					startActivity(intent);
				}
			});
		}

		/**
		 * Queues the message to the plugin's address and starts SendMessageService.
		 */
		@JavascriptInterface
		public void sendMessage(String message) {
			// The attachments object holds an empty list and a count of zero, the same shape
			// InviteActivity and sendReply build. If it cannot be built, nothing is queued.
			JSONObject attachments = new JSONObject();
			try {
				attachments.put("attachments", new JSONArray());
				attachments.put("numCount", 0);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			// The message gets a fresh 32-character sid (a UUID without its dashes), thread 0, the
			// current time in milliseconds, an empty subject and the queued type. This method only
			// stores the row; the service started below does the sending.
			messageModel.insertMessage(messageModel.getContentValues(UUID.randomUUID().toString().replaceAll("-", ""),
					0, pluginAddress, pluginName, new Date().getTime(), "", message, attachments, true,
					messageModel.getQueuedType()), null);
			Log.i("YouX.in Messenger:PluginViewActivity", "message queued to " + pluginAddress);
			startService(new Intent(PluginViewActivity.this, SendMessageService.class));
		}

		@JavascriptInterface
		public void openUrl(final String url) {
			handler.post(new Runnable() {
				public void run() {
					// The URL is parsed as given and no type is set, so the system chooses the
					// handler from the URL alone.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			});
		}
	}
}
