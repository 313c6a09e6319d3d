/*
 * Runs the app's main tabbed screen, with tabs for conversations, contacts, downloads and a "more"
 * list. Only one tab's list view and title bar sit in their frames at a time. The conversation
 * list is built by merging the app's own stored messages with the device's SMS. App messages with
 * a positive thread id are grouped per thread, and the rest per address, with SMS joining the
 * address rows under their formatted number. onCreate registers four broadcast receivers and three
 * SMS content observers, opens three database adapters and schedules a repeating poll alarm.
 * onResume runs the first full list load once, and later receiver and observer events rebuild only
 * the affected address or thread rows. Slow work runs on plain threads that report back through
 * ActionHandler, which redraws the list and hides the shared progress dialog on the main thread.
 */
package com.weltatia.android.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltatia.android.R;
import com.weltatia.android.bgservice.CheckFreshNewsService;
import com.weltatia.android.controller.activity.MessageSessionActivity;
import com.weltatia.android.controller.service.SendMessageService;
import com.weltatia.android.controller.service.SystemTaskService;
import com.weltatia.android.db.MapForFormat;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.db.adapter.ContactDBAdapter;
import com.weltatia.android.db.adapter.SystemTaskDBAdapter;
import com.weltatia.android.db.utils.SMSMessageUtils;
import com.weltatia.android.observer.SMSDateObserver;
import com.weltatia.android.po.MainMessageListItem;
import com.weltatia.android.po.MapForFormatItem;
import com.weltatia.android.po.MyContactItem2;
import com.weltatia.android.po.MyDownloadItem;
import com.weltatia.android.po.MyMessageItem3;
import com.weltatia.android.po.SMSMessageItem;
import com.weltatia.android.po.SystemContactGroup;
import com.weltatia.android.receiver.YouXCheckFreshNewsReceiver;
import com.weltatia.android.service.ContactsService;
import com.weltatia.android.service.MyMessageService;
import com.weltatia.android.service.SystemService;
import com.weltatia.android.service.UserService;
import com.weltatia.android.utils.FileDownloader;
import com.weltatia.android.utils.FileUtils;
import com.weltatia.android.utils.GlobalSharePreference;
import com.weltatia.android.utils.Log;
import com.weltatia.android.utils.NotificationController;
import com.weltatia.android.utils.PhoneNumberFormater;
import com.weltatia.android.utils.SystemEnvironment;
import com.weltatia.android.view.MainMessageListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity3 extends Activity {
	/**
	 * Tab indexes stored in displayChildIndex; onPrepareOptionsMenu compares against them to
	 * decide which option-menu groups are visible.
	 */
	public static final int VIEW_INDEX_MYMESSAGE = 0;
	public static final int VIEW_INDEX_CONTACTS = 1;
	public static final int VIEW_INDEX_DOWNLOADLIST = 2;
	public static final int VIEW_INDEX_MORELIST = 3;
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog, so each value must stay distinct
	 * from the others.
	 */
	public static final int DIALOG_MY_MESSAGE_LONG_CLICK = 1;
	public static final int DIALOG_DOWNLOAD_ITEM_LONG_CLICK = 7;
	public static final int DIALOG_CONTACTS_GROUP_LONG_CLICK = 8;
	public static final int DIALOG_CONTACTS_ADD_GROUP = 9;
	public static final int DIALOG_CONTACT_LONG_CLICK = 10;
	public static final int DIALOG_MORELIST_CONTACT_US = 11;
	public static final int DIALOG_CONTACTS_NOTGROUP_LONG_CLICK = 12;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on
	 * INTENT_MYACCOUNT_RESET and INTENT_PREFERENCES, and results for any other code fall through
	 * its switch with no effect.
	 */
	public static final int INTENT_CONTACTS_EDIT_GROUP = 1;
	public static final int INTENT_CONTACTS_SENDMESSAGE = 2;
	public static final int INTENT_MYACCOUNT_RESET = 3;
	public static final int INTENT_PREFERENCES = 4;
	public static final int INTENT_MESSAGESESSION = 5;
	public static final int INTENT_CREATEMESSAGE = 6;
	
	/**
	 * Values carried under the "action" key of a Message bundle and dispatched by
	 * ActionHandler.handleMessage; a value with no case there is ignored.
	 */
	public static final int ACTION_SHOW_PROGRESS = 1;
	public static final int ACTION_HIDE_PROGRESS = 2;
	public static final int ACTION_DOWNLOAD_COMPLETE = 4;
	public static final int ACTION_REFRESH_MY_MESSAGE = 5;
	public static final int ACTION_REFRESH_CONTACTS = 6;
	
	public static final int ACTION_CHECK_CONTACTS_RESULT = 10;
	public static final int ACTION_REMOVE_MESSAGE_COMPLETE = 11;
	public static final int ACTION_REFRESH_MESSAGE_COMPLETE = 12;
	private static final int ACTION_INIT_MESSAGE_COMPLETE = 13;
	
	private static final int ACTION_AFTER_REFRESH_CONTACTS_LIST = 17;
	
	/**
	 * view_state only matters as NONE versus anything else: onResume starts the initial full load
	 * when it sees NONE and then moves it to VIEW_STATE_MESSAGE.
	 */
	private static final int VIEW_STATE_NONE = 0;
	private static final int VIEW_STATE_MESSAGE = 1;
	private static final int VIEW_STATE_CONTACT = 2;
	private static final int VIEW_STATE_DOWNLOAD = 3;
	private static final int VIEW_STATE_MORE = 4;
	/**
	 * The tab button held in currentButton2 is kept disabled to mark the selected tab; clickButton
	 * moves that mark.
	 */
	private TextView btnContacts2,btnMessage2,btnDownload2,btnMore2;
	/**
	 * Each tab click empties this frame and adds its own list view, so it holds exactly one child
	 * at a time.
	 */
	private FrameLayout flipper;
	private ContactsListView2 myContactsListView;
	private MainMessageListView mainMessageListView;
	private DownloadListView myDownloadListView;
	private MoreListView myMoreListView;
	
	/**
	 * Sort buttons for the download list; btnCurrentOrder remembers the disabled one and stays
	 * null until btnOrderGroupClicked first runs.
	 */
	private TextView btnTimeOrder, btnTypeOrder, btnContactsOrder, btnCurrentOrder;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; each feeds addresses or thread ids
	 * into the partial refresh overloads.
	 */
	private NewsReceiver newsReceiver;
	private SendMessageServiceReceiver sendMessageServiceReceiver;
	private MessageSessionReceiver messageSessionReceiver;
	private CreateMessageReceiver createMessageReceiver;
	private SMSDateObserver smsObserver, smsInboxObserver, smsSentObserver;
	
	/**
	 * Opened in onCreate and closed in onDestroy; worker threads and dialog callbacks use them
	 * while the activity lives.
	 */
	private MyMessageDataBaseAdapter mDataBaseAdapter;
	private ContactDBAdapter contactDBAdapter;
	private SystemTaskDBAdapter systemDBAdapter;
	/**
	 * Single shared progress dialog; showProgressDialog replaces it and hideProgressDialog
	 * dismisses it.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * Set by the item click and long-click callbacks and read later by the
	 * DIALOG_MY_MESSAGE_LONG_CLICK and DIALOG_DOWNLOAD_ITEM_LONG_CLICK handlers, which is how the
	 * managed dialogs learn which row they act on.
	 */
	private MainMessageListItem cachedClickedMessageListItem;
	private MyDownloadItem selectedDownload;
	
	private int view_state;
	
	/**
	 * Title-bar actions: check for new messages, compose, look up friends among contacts, and
	 * start a search.
	 */
	private ImageView btnNewMessage;
	private ImageView btnFreshMessage;
	private ImageView btnFreshContacts;
	private ImageView btnSearchContacts;
	
	/**
	 * Title-bar counterpart of flipper; the tab listeners swap one of the four title layouts into
	 * it.
	 */
	private FrameLayout titleFlipper;
	private LinearLayout titleMessage;
	private LinearLayout titleContacts;
	private LinearLayout titleDownload;
	private LinearLayout titleMore;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView adds content, otherwise Android
		// throws; setFeatureInt then installs the custom title layout once the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		
		setContentView(R.layout.main2);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main2_title);
		
        // Each receiver's filter matches one action string, and each onReceive checks the action
        // again before reading extras.
        this.newsReceiver = new NewsReceiver();
        registerReceiver(newsReceiver, new IntentFilter("com.weltatia.android.NEWS_BROADCAST"));
        this.sendMessageServiceReceiver = new SendMessageServiceReceiver();
        registerReceiver(sendMessageServiceReceiver, new IntentFilter("com.weltatia.android.controller.service.SEND_MESSAGE_SERVICE_BROADCAST"));
        this.messageSessionReceiver = new MessageSessionReceiver();
        registerReceiver(messageSessionReceiver, new IntentFilter("com.weltatia.android.controller.activity.MESSAGE_SESSION_BROADCAST"));
        this.createMessageReceiver = new CreateMessageReceiver();
        registerReceiver(createMessageReceiver, new IntentFilter("com.weltatia.android.activity.CREATE_MESSAGE_BROADCAST"));
        
        smsObserver = new SMSDateObserver(this, smsHandler);
        getContentResolver().registerContentObserver(Uri.parse("content://sms"), true,smsObserver);
        smsInboxObserver = new SMSDateObserver(this, smsInboxHandler);
        getContentResolver().registerContentObserver(Uri.parse("content://sms/inbox"), true,smsInboxObserver);
        smsSentObserver = new SMSDateObserver(this, smsSentHandler);
        getContentResolver().registerContentObserver(Uri.parse("content://sms/sent"), true,smsSentObserver);
        
        // The value returned by getProperty is discarded; the call is made only while
        // SystemEnvironment.isInit reports false.
        if (SystemEnvironment.isInit() == false) {
			SystemEnvironment.getProperty(this, "SERVER");
		}
		
		UserService.init(this);
		
		btnMessage2 = (TextView) findViewById(R.id.btnmessage2);
		btnContacts2 = (TextView) findViewById(R.id.btncontacts2);
		btnDownload2 = (TextView) findViewById(R.id.btndownload2);
		btnMore2 = (TextView) findViewById(R.id.btnmore2);
		btnMessage2.setOnClickListener(onMessageButtonClicked2);
		btnContacts2.setOnClickListener(onContactsButtonClicked2);
		btnDownload2.setOnClickListener(onDownloadButtonClicked2);
		btnMore2.setOnClickListener(onMoreButtonClicked2);
		
		btnFreshMessage = (ImageView) findViewById(R.id.main2_freshmessage);
		btnNewMessage = (ImageView) findViewById(R.id.main2_newmessage);
		btnFreshContacts = (ImageView) findViewById(R.id.main2_freshcontacts);
		btnSearchContacts = (ImageView) findViewById(R.id.main2_searchcontacts);
		btnFreshMessage.setOnClickListener(onFreshMessageButtonClicked);
		btnNewMessage.setOnClickListener(onNewMessageButtonClicked);
		btnFreshContacts.setOnClickListener(onFreshContactsButtonClicked);
		btnSearchContacts.setOnClickListener(onSearchContactsButtonClicked);
		
		// None of the sort buttons starts disabled; the download tab's click selects the time
		// order.
		btnTimeOrder = (TextView) findViewById(R.id.main2_title_order_time);
		btnTypeOrder = (TextView) findViewById(R.id.main2_title_order_type);
		btnContactsOrder = (TextView) findViewById(R.id.main2_title_order_contacts);
		btnTimeOrder.setOnClickListener(onTimeOrderButtonClicked);
		btnTypeOrder.setOnClickListener(onTypeOrderButtonClicked);
		btnContactsOrder.setOnClickListener(onContactsOrderButtonClicked);
		
		myContactsListView = (ContactsListView2) findViewById(R.id.mycontactslist2);
		mainMessageListView = (MainMessageListView) findViewById(R.id.mymessagelist2);
		// The click listener is handed to the message list through init, before any refresh adds
		// rows to it.
		mainMessageListView.init(onMainMessageItemClicked);
		myDownloadListView = (DownloadListView) findViewById(R.id.downloadlist2);
		myMoreListView = (MoreListView) findViewById(R.id.morelist2);
		
		myContactsListView.setOnClickContactsItem(onContactsClicked);
		myDownloadListView.setOnClickDownloadItem(onDownloadClicked);
		// The more list receives the activity itself, which lets it call activity methods such as
		// showDialog.
		myMoreListView.setActivity(this);
		
		flipper = (FrameLayout) findViewById(R.id.flipper2);
		
		titleFlipper = (FrameLayout) findViewById(R.id.main2_title_flipper);
		titleMessage = (LinearLayout) findViewById(R.id.main2_title_message);
		titleContacts = (LinearLayout) findViewById(R.id.main2_title_contacts);
		titleDownload = (LinearLayout) findViewById(R.id.main2_title_download);
		titleMore = (LinearLayout) findViewById(R.id.main2_title_more);
		
		// Starting at NONE makes the first onResume, which follows onCreate, run the full list
		// load.
		view_state = VIEW_STATE_NONE;
		
		// Adapters are opened here, before onResume's background load and any receiver refresh can
		// query them.
		this.mDataBaseAdapter = new MyMessageDataBaseAdapter(this);
		this.mDataBaseAdapter.open();
		this.contactDBAdapter = new ContactDBAdapter(this);
		this.contactDBAdapter.open();
		this.systemDBAdapter = new SystemTaskDBAdapter(this);
		this.systemDBAdapter.open();
		
		// The message tab starts selected; this matches displayChildIndex's initial
		// VIEW_INDEX_MYMESSAGE.
		currentButton2 = btnMessage2;
		
		currentButton2.setEnabled(false);
		
		// Periodic alarm that polls for new messages every stored number of minutes
		Intent intent = new Intent(this, YouXCheckFreshNewsReceiver.class);  
        // Request code 0 and flags 0 give the same PendingIntent for the same receiver intent on
        // every onCreate, so the cancel below removes an alarm set by an earlier run before a new
        // one is scheduled.
        PendingIntent sender = PendingIntent.getBroadcast(this,0, intent,0);  
        // The first run is 10 s after now; later runs come every fre minutes, so 60000 ms for 1.
        long firstime = SystemClock.elapsedRealtime() + 10 * 1000;  
        // The name packageName + "_preferences" is the file the platform's default shared
        // preferences use; the frequency is stored as a string, "1" when absent, and must parse as
        // a decimal integer or parseInt throws NumberFormatException.
        SharedPreferences mPrefs = getSharedPreferences(getPackageName() + "_preferences",Context.MODE_PRIVATE);  
        String frequency = mPrefs.getString("fetch_fresh_news_frequency","1");  
        int fre = Integer.parseInt(frequency);  
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);  
        // Cancelling first means a stored frequency of 0 or below leaves no poll alarm at all,
        // since the repeating alarm is only set for positive values.
        am.cancel(sender);  
        if(fre > 0){  
	        // Example: fre = 15 gives an interval of 15 * 60 * 1000 = 900000 ms;
	        // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device when the alarm
	        // fires.
	        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,firstime,fre * 60 * 1000,sender);  
        }
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this activity and consumes the key; every other key goes to the default
        // handling.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode)
		{
		case INTENT_MYACCOUNT_RESET:
		{
			// On RESULT_OK the returned intent must carry extras, otherwise data.getExtras()
			// yields null and getInt throws; a missing "callback" key reads as 0.
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				int callBack = extras.getInt("callback");
				// CALLBACK_DELETE_DATA empties the message list. CALLBACK_RESET resets the user's init
				// flag and closes this activity; the return skips the rest of the method.
				switch (callBack) {
				case MyAccountActivity.CALLBACK_DELETE_DATA:
					// Clearing the rows alone does not redraw; notifyDataSetChanged makes the list
					// show the empty state.
					this.mainMessageListView.clearList();
					this.mainMessageListView.notifyDataSetChanged();
					break;
				case MyAccountActivity.CALLBACK_RESET:
					UserService.setIsInit(false);
                	this.finish();
					return;
				case MyAccountActivity.CALLBACK_NONE:
				default:
					break;
				}
			}
		}
			break;
		case INTENT_PREFERENCES:
		{
			// On RESULT_OK the extras must hold an "apk" path; new File(null) throws
			// NullPointerException.
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				String apkFilePath = extras.getString("apk");
				
				Uri uri = Uri.fromFile(new File(apkFilePath));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The package-archive MIME type routes the file to the system installer,
				// FLAG_ACTIVITY_NEW_TASK starts it in its own task, and this activity finishes
				// right after starting it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				MainActivity3.this.startActivity(intent);
				MainActivity3.this.finish();	
			}
		}
			break;		
			
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The flag is true only between onStart and onStop. While it is set, incoming-message
		// events cancel notification ID_NORMAL_NOTIFICATION, the same id that is cancelled here.
		cachedViewInFront = true;
		NotificationController.cancel(this, NotificationController.ID_NORMAL_NOTIFICATION);
	}
	
	/**
	 * Written only in onStart and onStop and read by NewsReceiver and the three SMS handlers, all
	 * of which run on the main thread.
	 */
	private boolean cachedViewInFront;
	
	@Override
	protected void onStop() {
		// Cleared before super.onStop so events arriving during and after the stop no longer
		// cancel the notification.
		cachedViewInFront = false;
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.i("YouX.in Messenger:MainActivity", "on resume");
		
		// Only the first resume loads the list; on later resumes it is kept current by the
		// receivers and observers instead of being reloaded.
		switch(this.view_state) {
		case VIEW_STATE_NONE:
		{
			initMainMessageListView();
			// view_state moves to MESSAGE as soon as the load thread starts, not when it finishes,
			// so a second quick resume does not start a second full load.
			view_state = VIEW_STATE_MESSAGE;
		}
			break;
		case VIEW_STATE_MESSAGE:
		case VIEW_STATE_CONTACT:
		case VIEW_STATE_DOWNLOAD:
		default:
			break;
		}
		
	}
	
	/**
	 * Shows the wait dialog, rebuilds the whole list on a worker thread, then posts
	 * ACTION_INIT_MESSAGE_COMPLETE so ActionHandler starts the periodic friend lookup and hides
	 * the dialog; the rebuild posts its own ACTION_REFRESH_MESSAGE_COMPLETE to redraw.
	 */
	private void initMainMessageListView(){
		
		showProgressDialog(getResources().getString(R.string.main_wait), getResources().getString(R.string.main_load_information));
		new Thread(new Runnable() {
			@Override
			public void run() {
				refreshMainMessageList();
				
				Message msg = ActionHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("action", ACTION_INIT_MESSAGE_COMPLETE);
				msg.setData(b);					
				ActionHandler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * Rebuilds the single row for one address from app messages of thread 0 with that exact
	 * address and from SMS under the address or any raw number mapped to it. If neither source has
	 * anything, the row is removed.
	 */
	private void refreshMainMessageList(String addr){
    	// sqlEscapeString wraps the value in single quotes and doubles inner quotes, so O'Neil
    	// becomes 'O''Neil'; String.valueOf turns a null addr into the text "null", which is then
    	// matched literally.
    	ArrayList<MyMessageItem3> dbMessagesArray;
    	String selection = "thread_id=0 AND address=" + DatabaseUtils.sqlEscapeString(String.valueOf(addr));
		String orderBy = "date DESC";
		dbMessagesArray = this.mDataBaseAdapter.getMessage3sBySelectionAndOrder(selection, orderBy);
		
    	Log.i("YouX.in Messenger:MainActivity", "get messages[selection:" + selection + "; orderBy:" + orderBy + "]");
		Log.i("YouX.in Messenger:MainActivity", "query messages size:" + dbMessagesArray.size());

		// The map merges messages by key, while numbersCacheArray keeps keys in first-seen order
		// so rows are built in a stable order.
		ArrayList<MainMessageListItem> items = new ArrayList<MainMessageListItem>();
		HashMap<String, MainMessageListItem> messagesMap = new HashMap<String, MainMessageListItem>();
		ArrayList<String> numbersCacheArray = new ArrayList<String>();
		
		// The query is ordered date DESC, so the first message seen for an address supplies the
		// row's date and preview, and later ones only raise the total and unread counts.
		for (MyMessageItem3 item : dbMessagesArray) {
			if (messagesMap.containsKey(item.getAddress())) {
				MainMessageListItem mapItem = messagesMap.get(item.getAddress());
				mapItem.setCount(mapItem.getCount() + 1);
				if(!item.isRead())
					mapItem.setNotReadCount(mapItem.getNotReadCount() + 1);
			} else {
				String addresses[] = new String[]{ item.getAddress() };
				// The first matching contact's display name is used; with no match the address is
				// shown through PhoneNumberFormater.forshow.
				ArrayList<MyContactItem2> cItems = this.contactDBAdapter.getContactByFormattedNumber(item.getAddress());
				String name;
				if (cItems.size() == 0) {
					name = PhoneNumberFormater.forshow(item.getAddress());
				} else {
					name = cItems.get(0).getDisplayName();
				}
				
				int threadId = 0;
				int type = 1;
				// Avatar path is external storage + the head-portrait folder + "/" +
				// forPicName(address) + ".jpg"; it is kept only when that file exists, otherwise
				// the row has a null avatar.
				String imgPath = Environment.getExternalStorageDirectory().getAbsolutePath() + SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_HEADPORTRAIT) + "/" + PhoneNumberFormater.forPicName(item.getAddress()) + ".jpg";
				String avatarPath = null;
				File file = new File(imgPath);
		    	if(file.exists())
		    		avatarPath = imgPath;
				
				int count = 1;
				long date = item.getDate();
				
				// The lazy regex replaces each inline image tag with the emotion placeholder
				// string, so "hi <img src=x/> bye" becomes "hi " + placeholder + " bye"; since "."
				// does not match line breaks, a tag spread over several lines is left as is.
				String content = item.getContent().replaceAll("<img src=.*?/>", getResources().getString(R.string.emotion_tag_replacement));
				int notReadCount = item.isRead() ? 0 : 1;
				
				messagesMap.put(item.getAddress(), new MainMessageListItem(addresses, name, threadId, type, avatarPath, count, date, content, notReadCount));
				numbersCacheArray.add(item.getAddress());
			}
		}
		
		// Raw numbers that the format table maps to this formatted address, plus the address
		// itself, so SMS stored under either spelling are found.
		ArrayList<String> cNumbers = this.mDataBaseAdapter.getNumbersByMapForFormatValue(addr);
		cNumbers.add(addr);
		
		ArrayList<SMSMessageItem> smsMessagesList = SMSMessageUtils.getSMSMessagesByNumbers(this, cNumbers);
		for (SMSMessageItem item : smsMessagesList) {
			// SMS are keyed by their formatted number, so they join the app-message row when the
			// formatting yields the same string.
			String formattedNumber = PhoneNumberFormater.format(item.getAddress(), this);
			
			if (messagesMap.containsKey(formattedNumber)) {
				MainMessageListItem mapItem = messagesMap.get(formattedNumber);
				// A newer SMS takes over the preview and date; SMS bodies are used as stored,
				// without the image-tag replacement applied to app messages.
				if (item.getDate() > mapItem.getDate()) {
					mapItem.setContent(item.getBody());
					mapItem.setDate(item.getDate());
				}
				mapItem.setCount(mapItem.getCount() + 1);
				// In this merge branch only read == 0 counts as unread, while a new SMS row below
				// counts any value other than 1 as unread.
				if (item.getRead() == 0)
					mapItem.setNotReadCount(mapItem.getNotReadCount() + 1);
			} else {
				// A number that formats to a key other than addr gets its own row here, so one
				// call can rebuild more than one row.
				String addresses[] = new String[]{ formattedNumber };
				ArrayList<MyContactItem2> cItems = this.contactDBAdapter.getContactByFormattedNumber(formattedNumber);
				String name;
				if (cItems.size() == 0) {
					name = PhoneNumberFormater.forshow(formattedNumber);
				} else {
					name = cItems.get(0).getDisplayName();
				}
				
				int threadId = 0;
				int type = 1;
				String imgPath = Environment.getExternalStorageDirectory().getAbsolutePath() + SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_HEADPORTRAIT) + "/" + PhoneNumberFormater.forPicName(formattedNumber) + ".jpg";
				String avatarPath = null;
				File file = new File(imgPath);
		    	if(file.exists())
		    		avatarPath = imgPath;
				
				int count = 1;
				long date = item.getDate();
				String content = item.getBody();
				int notReadCount = item.getRead() == 1 ? 0 : 1;
				
				messagesMap.put(formattedNumber, new MainMessageListItem(addresses, name, threadId, type, avatarPath, count, date, content, notReadCount));
				numbersCacheArray.add(formattedNumber);
			}
		}

		Log.i("YouX.in Messenger:MainActivity", "cache size:" + numbersCacheArray.size());
		// Each rebuilt key's old row is removed by address before the batch is added, so rows are
		// replaced rather than duplicated; the completion callback posts
		// ACTION_REFRESH_MESSAGE_COMPLETE to redraw.
		if (numbersCacheArray.size() != 0) {
			for (String number : numbersCacheArray) {
				items.add(messagesMap.get(number));
				Log.i("YouX.in Messenger:MainActivity", "main message list view remove[address]:" + number);
				this.mainMessageListView.removeByAddress(number);
			}
			this.mainMessageListView.addItems(items, new MainMessageListView.IStatus() {
				@Override
				public void onComplete() {
					Message msg = ActionHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("action", ACTION_REFRESH_MESSAGE_COMPLETE);
					msg.setData(b);					
					ActionHandler.sendMessage(msg);
				}
			});
		} else {
			// Neither source has messages left for this address, so its row is dropped and a
			// redraw is posted directly.
			this.mainMessageListView.removeByAddress(addr);
			Message msg = ActionHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("action", ACTION_REFRESH_MESSAGE_COMPLETE);
			msg.setData(b);					
			ActionHandler.sendMessage(msg);
		}
	}
	
    /**
     * Rebuilds the single row for one app thread; thread 0 holds address-keyed messages, which the
     * String overload handles, so it returns at once with no redraw.
     */
    private void refreshMainMessageList(int tid){
    	if (tid == 0) {
    		return;
    	}
    	
    	ArrayList<MyMessageItem3> dbMessagesArray;
    	// The id is an int, so it goes into the selection without quoting.
    	String selection = "thread_id=" + tid;
		String orderBy = "date DESC";
		dbMessagesArray = this.mDataBaseAdapter.getMessage3sBySelectionAndOrder(selection, orderBy);
		
		// The selection fixes one thread id, so the map ends with at most one entry; the same
		// grouping code as the full rebuild is kept.
		HashMap<Integer, MainMessageListItem> threadMessagesMap = new HashMap<Integer, MainMessageListItem>();
    	ArrayList<Integer> threadIdsCacheArray = new ArrayList<Integer>();
    	
    	for (MyMessageItem3 item : dbMessagesArray) {
			if (threadMessagesMap.containsKey(item.getThreadId())) {
				MainMessageListItem mapItem = threadMessagesMap.get(item.getThreadId());
				
				// getAddresses adds each distinct sender in first-seen order, so the member list
				// of the thread grows as older messages are read.
				mapItem.setAddresses(getAddresses(mapItem.getAddresses(), item.getAddress()));
				mapItem.setCount(mapItem.getCount() + 1);
				if (!item.isRead())
					mapItem.setNotReadCount(mapItem.getNotReadCount() + 1);
			} else {
				// The name stays null until all member addresses are known and is filled in by the
				// loop below; thread rows carry no avatar.
				String addresses[] = new String[]{ item.getAddress() };
				String name = null;
				int threadId = item.getThreadId();
				int type = 1;
				String avatarPath = null;
				int count = 1;
				long date = item.getDate();
				String content = item.getContent().replaceAll("<img src=.*?/>", getResources().getString(R.string.emotion_tag_replacement));
				int notReadCount = item.isRead() ? 0 : 1;
				
				threadMessagesMap.put(item.getThreadId(), new MainMessageListItem(addresses, name, threadId, type, avatarPath, count, date, content, notReadCount));
				threadIdsCacheArray.add(item.getThreadId());
			}
		}
    	
    	// The thread has no messages left, so its row is removed and a redraw is posted.
    	if (threadIdsCacheArray.size() == 0) {
    		this.mainMessageListView.removeByThreadId(tid);
			Message msg = ActionHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("action", ACTION_REFRESH_MESSAGE_COMPLETE);
			msg.setData(b);					
			ActionHandler.sendMessage(msg);
			return;
    	}

    	// Row name is each member's contact display name, or forshow of the number when no contact
    	// matches, joined by single spaces; for members [a, b] where only a is a contact named Ann
    	// this gives "Ann " + forshow(b).
    	for (int t = 0; t < threadIdsCacheArray.size(); t++) {
    		int threadId = threadIdsCacheArray.get(t);
			MainMessageListItem mapItem = threadMessagesMap.get(threadId);
			String[] addresses = mapItem.getAddresses();
			StringBuilder nameSB = new StringBuilder();
			
			ArrayList<MyContactItem2> cItems = this.contactDBAdapter.getContactByFormattedNumber(addresses[0]);
			if (cItems.size() == 0) {
				nameSB.append(PhoneNumberFormater.forshow(addresses[0]));
			} else {
				nameSB.append(cItems.get(0).getDisplayName());
			}
			
			int dCount = addresses.length;
			for (int i = 1; i < dCount; i++) {
				
				cItems = this.contactDBAdapter.getContactByFormattedNumber(addresses[i]);
				if (cItems.size() == 0) {
					nameSB.append(" " + PhoneNumberFormater.forshow(addresses[i]));
				} else {
					nameSB.append(" " + cItems.get(0).getDisplayName());
				}
			}
			mapItem.setName(nameSB.toString());
			// The old row for this thread is removed first so the re-added row does not appear
			// twice.
			this.mainMessageListView.removeByThreadId(threadId);
			
			// Only the last row added gets a completion callback, so one batch produces one redraw
			// message.
			if (t == threadIdsCacheArray.size() - 1) {
				this.mainMessageListView.addItem(mapItem, new MainMessageListView.IStatus() {
					@Override
					public void onComplete() {
						Message msg = ActionHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("action", ACTION_REFRESH_MESSAGE_COMPLETE);
						msg.setData(b);					
						ActionHandler.sendMessage(msg);
					}
				});
			} else {
				this.mainMessageListView.addItem(mapItem, null);
			}
		}
    }
    
	/**
	 * Full rebuild: app messages are read newest first, positive thread ids are grouped per thread
	 * and all others per address, then every SMS is merged under its formatted number, and the
	 * format table is updated from the raw SMS numbers seen.
	 */
	private void refreshMainMessageList(){
    	ArrayList<MainMessageListItem> items = new ArrayList<MainMessageListItem>();
		
    	ArrayList<MyMessageItem3> dbMessagesArray = this.mDataBaseAdapter.getMessage3sByOrder("date DESC");
    	
    	HashMap<String, MainMessageListItem> messagesMap = new HashMap<String, MainMessageListItem>();
    	ArrayList<String> numbersCacheArray = new ArrayList<String>();
    	
    	HashMap<Integer, MainMessageListItem> threadMessagesMap = new HashMap<Integer, MainMessageListItem>();
    	ArrayList<Integer> threadIdsCacheArray = new ArrayList<Integer>();
		
    	// Distinct raw SMS numbers, written to the format table at the end so the address refresh
    	// and the delete dialog can find raw numbers for a formatted address.
    	HashSet<String> numbersSet = new HashSet<String>();
    	
    	for (MyMessageItem3 item : dbMessagesArray) {
    		// Thread ids of 0 or below take the address-keyed branch.
    		if (item.getThreadId() > 0) {
    			if (threadMessagesMap.containsKey(item.getThreadId())) {
    				MainMessageListItem mapItem = threadMessagesMap.get(item.getThreadId());
    				
    				mapItem.setAddresses(getAddresses(mapItem.getAddresses(), item.getAddress()));
    				mapItem.setCount(mapItem.getCount() + 1);
    				if (!item.isRead())
    					mapItem.setNotReadCount(mapItem.getNotReadCount() + 1);
    			} else {
    				String addresses[] = new String[]{ item.getAddress() };
    				String name = null;
    				int threadId = item.getThreadId();
    				int type = 1;
    				String avatarPath = null;
    				int count = 1;
    				long date = item.getDate();
    				String content = item.getContent().replaceAll("<img src=.*?/>", getResources().getString(R.string.emotion_tag_replacement));
    				int notReadCount = item.isRead() ? 0 : 1;
    				
    				threadMessagesMap.put(item.getThreadId(), new MainMessageListItem(addresses, name, threadId, type, avatarPath, count, date, content, notReadCount));
    				threadIdsCacheArray.add(item.getThreadId());
    			}
    		} else {
    			if (messagesMap.containsKey(item.getAddress())) {
    				MainMessageListItem mapItem = messagesMap.get(item.getAddress());
    				mapItem.setCount(mapItem.getCount() + 1);
    				if(!item.isRead())
    					mapItem.setNotReadCount(mapItem.getNotReadCount() + 1);
    			} else {
    				String addresses[] = new String[]{ item.getAddress() };
    				ArrayList<MyContactItem2> cItems = this.contactDBAdapter.getContactByFormattedNumber(item.getAddress());
    				String name;
    				if (cItems.size() == 0) {
    					name = PhoneNumberFormater.forshow(item.getAddress());
    				} else {
    					name = cItems.get(0).getDisplayName();
    				}
    				int threadId = 0;
    				int type = 1;
    				String imgPath = Environment.getExternalStorageDirectory().getAbsolutePath() + SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_HEADPORTRAIT) + "/" + PhoneNumberFormater.forPicName(item.getAddress()) + ".jpg";
    				String avatarPath = null;
    				File file = new File(imgPath);
    		    	if(file.exists())
    		    		avatarPath = imgPath;
    				int count = 1;
    				long date = item.getDate();
    				String content = item.getContent().replaceAll("<img src=.*?/>", getResources().getString(R.string.emotion_tag_replacement));
    				int notReadCount = item.isRead() ? 0 : 1;
    				messagesMap.put(item.getAddress(), new MainMessageListItem(addresses, name, threadId, type, avatarPath, count, date, content, notReadCount));
    				numbersCacheArray.add(item.getAddress());
    			}
    		}
		}
    	
    	ArrayList<SMSMessageItem> smsMessagesList = SMSMessageUtils.getSMSMessages(this);
		
    	for (SMSMessageItem item : smsMessagesList) {
    		// The raw number is recorded before formatting; the set keeps each distinct spelling
    		// once.
    		numbersSet.add(item.getAddress());
    		String formattedNumber = PhoneNumberFormater.format(item.getAddress(), this);
    		
			if (messagesMap.containsKey(formattedNumber)) {
				MainMessageListItem mapItem = messagesMap.get(formattedNumber);
				if (item.getDate() > mapItem.getDate()) {
					mapItem.setContent(item.getBody());
					mapItem.setDate(item.getDate());
				}
				mapItem.setCount(mapItem.getCount() + 1);
				if (item.getRead() == 0)
					mapItem.setNotReadCount(mapItem.getNotReadCount() + 1);
			} else {
				String addresses[] = new String[]{ formattedNumber };
				ArrayList<MyContactItem2> cItems = this.contactDBAdapter.getContactByFormattedNumber(formattedNumber);
				String name;
				if (cItems.size() == 0) {
					name = PhoneNumberFormater.forshow(formattedNumber);
				} else {
					name = cItems.get(0).getDisplayName();
				}
				
				int threadId = 0;
				int type = 1;
				String imgPath = Environment.getExternalStorageDirectory().getAbsolutePath() + SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_HEADPORTRAIT) + "/" + PhoneNumberFormater.forPicName(formattedNumber) + ".jpg";
				String avatarPath = null;
				File file = new File(imgPath);
		    	if(file.exists())
		    		avatarPath = imgPath;
				int count = 1;
				long date = item.getDate();
				String content = item.getBody();
				int notReadCount = item.getRead() == 1 ? 0 : 1;
				
				messagesMap.put(formattedNumber, new MainMessageListItem(addresses, name, threadId, type, avatarPath, count, date, content, notReadCount));
				numbersCacheArray.add(formattedNumber);
			}
		}

		
		// Rows are handed to the list with address rows first, in first-seen order, followed by
		// thread rows in first-seen order.
		for (String number : numbersCacheArray) {
			items.add(messagesMap.get(number));
		}
		for (int threadId : threadIdsCacheArray) {
			MainMessageListItem mapItem = threadMessagesMap.get(threadId);
			String[] addresses = mapItem.getAddresses();
			StringBuilder nameSB = new StringBuilder();
			// Thread names are built the same way as in the thread overload: contact names or
			// formatted numbers joined by spaces.
			ArrayList<MyContactItem2> cItems = this.contactDBAdapter.getContactByFormattedNumber(addresses[0]);
			if (cItems.size() == 0) {
				nameSB.append(PhoneNumberFormater.forshow(addresses[0]));
			} else {
				nameSB.append(cItems.get(0).getDisplayName());
			}
			
			int dCount = addresses.length;
			for (int i = 1; i < dCount; i++) {
				
				cItems = this.contactDBAdapter.getContactByFormattedNumber(addresses[i]);
				if (cItems.size() == 0) {
					nameSB.append(" " + PhoneNumberFormater.forshow(addresses[i]));
				} else {
					nameSB.append(" " + cItems.get(0).getDisplayName());
				}
			}
			mapItem.setName(nameSB.toString());
			items.add(mapItem);
		}
		
		// One format-table row per distinct raw number, pairing it with its formatted form;
		// getNumbersByMapForFormatValue later reads these pairs back by formatted value.
		ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
		for (String number : numbersSet) {
			String formattedNumber = PhoneNumberFormater.format(number, this);
			valuesList.add(MapForFormat.toContentValues(new MapForFormatItem(0, number, formattedNumber, 1)));
		}
		this.mDataBaseAdapter.updateMapForFormatValues(valuesList);
		
		// Unlike the partial refreshes, no rows are removed before adding; the callback posts
		// ACTION_REFRESH_MESSAGE_COMPLETE to redraw.
		this.mainMessageListView.addItems(items,new MainMessageListView.IStatus() {
			@Override
			public void onComplete() {
				Message msg = ActionHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("action", ACTION_REFRESH_MESSAGE_COMPLETE);
				msg.setData(b);					
				ActionHandler.sendMessage(msg);
			}
		});
	}

    /**
     * Returns the same array when address is already present, otherwise a new array one longer
     * with address appended; ["a"] with "b" gives ["a","b"], and ["a","b"] with "a" returns the
     * input array itself. address must be non-null because equals is called on it.
     */
    private String[] getAddresses (String[] oldAddresses, String address) {
    	for (String addr : oldAddresses) {
    		if (address.equals(addr)) {
    			return oldAddresses;
    		}
    	}
    	
    	int length = oldAddresses.length;
    	String[] newAddresses = new String[length + 1];
    	for (int i = 0; i < length; i++) {
    		newAddresses[i] = oldAddresses[i];
    	}
    	newAddresses[length] = address;
    	return newAddresses;
    }
	
    @Override
	protected void onDestroy() {
		// Receivers and observers are removed before the adapters close, so no new broadcast or
		// SMS change starts a query on a closed database.
		unregisterReceiver(newsReceiver);
		unregisterReceiver(sendMessageServiceReceiver);
        unregisterReceiver(messageSessionReceiver);
        unregisterReceiver(createMessageReceiver);
        getContentResolver().unregisterContentObserver(smsObserver);
        getContentResolver().unregisterContentObserver(smsInboxObserver);
        getContentResolver().unregisterContentObserver(smsSentObserver);
		this.mDataBaseAdapter.close();
		this.contactDBAdapter.close();
		this.systemDBAdapter.close();
		
		super.onDestroy();
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // The activity creates a managed dialog once per id and reuses it, so these handlers read
        // the clicked row from cachedClickedMessageListItem and selectedDownload at click time
        // rather than capturing them here.
        Dialog dialog = null;
 
        switch (id) {
        case DIALOG_MY_MESSAGE_LONG_CLICK:
        	dialog = new AlertDialog.Builder(MainActivity3.this)
            .setTitle(R.string.mymessagesession_longclickdialog_title)
            .setItems(R.array.longclick_messageitem, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	switch (whichButton) {
                	// Opens the conversation for the cached row, passing its member addresses and
                	// thread id; nothing happens when the row has no address array.
                	case 0: {
                		Intent intent = new Intent(MainActivity3.this, MessageSessionActivity.class);
                		
                		String[] addresses = cachedClickedMessageListItem.getAddresses();
                		int threadId = cachedClickedMessageListItem.getThreadId();
                		
                		
                		if (addresses != null) {
                			intent.putExtra("members_vector", addresses);
                			intent.putExtra("thread_id", threadId);
                			startActivityForResult(intent, INTENT_MESSAGESESSION);
                		}
                	}	
                		break;
    				// Starts a new message to the first member only; empty or null member lists do
    				// nothing.
    				case 1:
    				{
    					Intent intent = new Intent(MainActivity3.this, CreateMessageActivity2.class);
    					String []addresses = cachedClickedMessageListItem.getAddresses();
    					if (addresses != null && addresses.length > 0) {
    						intent.putExtra("sendTo", addresses[0]);
    						startActivity(intent);
						}
    				}
    					break;
    				case 2:
    				{
    					
    					// The deletion below runs on the main thread; the dialog it shows is
    					// hidden when ActionHandler receives ACTION_REMOVE_MESSAGE_COMPLETE.
    					showProgressDialog(getResources().getString(R.string.main_wait), getResources().getString(R.string.main_load_information));
    					
    					int threadId = cachedClickedMessageListItem.getThreadId();
    					// A thread id above 0 deletes the whole thread. Otherwise only
    					// address-keyed app messages for the listed addresses are deleted, giving
    					// for example thread_id=0 AND (address='a' OR address='b'), plus the
    					// system SMS under each address and every raw number mapped to it.
    					if (threadId > 0) {
    						// Removes both the stored thread and its row; the redraw comes with
    						// the completion message below.
    						mDataBaseAdapter.deleteMessage3ByThreadId(threadId);
    						mainMessageListView.removeByThreadId(threadId);
						} else {
							String[] addresses = cachedClickedMessageListItem.getAddresses();
							if (addresses != null && addresses.length > 0) {
								int length = addresses.length;
								StringBuilder selectionSB = new StringBuilder();
								selectionSB.append("thread_id=0 AND (");
								selectionSB.append("address=" + DatabaseUtils.sqlEscapeString(String.valueOf(addresses[0])));
								for (int i = 1; i < length; i++) {
									selectionSB.append(" OR " + "address=" + DatabaseUtils.sqlEscapeString(String.valueOf(addresses[i])));
								}
								selectionSB.append(")");
								mDataBaseAdapter.deleteMessage3BySelection(selectionSB.toString());
								// For each address, SMS are deleted under every raw number mapped
								// to it plus the address itself, then the row is removed.
								for (String addr : addresses) {
									ArrayList<String> numbers = mDataBaseAdapter.getNumbersByMapForFormatValue(addr);
									numbers.add(addr);
									SMSMessageUtils.deleteSMSMessageByNumbers(MainActivity3.this, numbers);
									mainMessageListView.removeByAddress(addr);
								}
							}
						}
						
						// Completion is posted through ActionHandler, which redraws the list and
						// hides the progress dialog.
						Message msg = ActionHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("action", ACTION_REMOVE_MESSAGE_COMPLETE);
						msg.setData(b);					
						ActionHandler.sendMessage(msg);
    				}
    					break;
    				default:
    					break;
    				}
                }
            }).create();
        	break;
        case DIALOG_DOWNLOAD_ITEM_LONG_CLICK:
        	dialog = new AlertDialog.Builder(MainActivity3.this)
            .setTitle(R.string.mydownload_longclickdialog_title)
            .setItems(R.array.longclick_downloaditem, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Read once at click time; every branch below uses this captured item.
                	final MyDownloadItem item = selectedDownload;
					
                	switch (whichButton) {
    				// Opens the attachment like a plain row click, but uses the shared progress
    				// dialog, which ACTION_HIDE_PROGRESS hides when done.
    				case 0:
    					{
    						final String path = item.getPath();
    						showProgressDialog("", getResources().getString(R.string.fetching_attachment));
    						new Thread(new Runnable() {
								
								@Override
								public void run() {
									
									
									// Object keys that start with "@tag[url:map]" carry a URL
									// after the prefix; replaceFirst uses an escaped pattern, so
									// "@tag[url:map]X" becomes "X", which is opened with
									// ACTION_VIEW.
									if (item.getObjectKey().startsWith("@tag[url:map]")) {
										String openUrl = item.getObjectKey().replaceFirst("@tag\\[url\\:map\\]", "");
										Uri uri = Uri.parse(openUrl);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										MainActivity3.this.startActivity(intent);
										Message msg = ActionHandler.obtainMessage();
										Bundle b = new Bundle();
										b.putInt("action", ACTION_HIDE_PROGRESS);
										msg.setData(b);					
										ActionHandler.sendMessage(msg);
									} else {
										// A download is attempted only when a path is given and no
										// file exists there yet; files already present are opened
										// directly.
										if(path != null){
											File file = new File(path);
											if(!file.exists()){
												String attachmentUrl = null;
								    			
								    			// The access key is derived from the user's phone
								    			// number and the "lastCheckUpdate" time in
								    			// USER_INFOS, which defaults to 0; when either the
								    			// key or the signed URL is null no download is
								    			// attempted.
								    			String mobilePhone = UserService.getMobilePhone(MainActivity3.this);
								    			long lastTime = getSharedPreferences("USER_INFOS",
								    					Context.MODE_PRIVATE).getLong("lastCheckUpdate", 0l);
								    			String ak = SystemService.getAccessKey(mobilePhone, new Date(lastTime));
								    			if (ak != null) {
								    				attachmentUrl = MyMessageService.getSignedUrl(item.getObjectKey(), ak);
								    			}
								    			if (attachmentUrl != null) {
								    				FileDownloader fd = new FileDownloader();
													// The download blocks, which is why this whole
													// branch runs on its own thread.
													fd.downloadFile(attachmentUrl, path);
												}
											}
					        	    	}
										FileUtils.open(MainActivity3.this, path);
										Message msg = ActionHandler.obtainMessage();
										Bundle b = new Bundle();
										b.putInt("action", ACTION_HIDE_PROGRESS);
										msg.setData(b);					
										ActionHandler.sendMessage(msg);
									}	
								}
							}).start();
    					}
    					break;
    				// Deleting one record resets the sort to time order and reloads the whole
    				// download list.
    				case 1:
    					mDataBaseAdapter.deleteDownload(item.get_id());
    					btnOrderGroupClicked(btnTimeOrder);
    					getDownloads();
    					break;
    				case 2:
    				{
    					Intent intent = new Intent(MainActivity3.this, CreateMessageActivity2.class);
    					// Forwards the item as an attachment: its JSON string prefixed with
    					// "@tag[json:attachment]" goes into a one-element "attachments" array;
    					// request code 0 has no case in onActivityResult.
    					intent.putExtra("attachments", new String[]{"@tag[json:attachment]" + item.getJSONString()});
						startActivityForResult(intent, 0);
    				}
    					break;
    				case 3:
    					// Clears every stored download record, then resets the sort and reloads,
    					// as for a single delete.
    					mDataBaseAdapter.clearDownload();
    					btnOrderGroupClicked(btnTimeOrder);
    					getDownloads();
    					break;
    				default:
    					break;
    				}
                }
            }).create();
        	break;
        case DIALOG_CONTACTS_GROUP_LONG_CLICK:
        	dialog = new AlertDialog.Builder(MainActivity3.this)
            .setTitle(R.string.mycontacts_group_longclickdialog_title)
            .setItems(R.array.longclick_contacts_groupitem, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	switch (whichButton) {
    				default:
    					break;
    				}
                }
            }).create();
        	break;
        case DIALOG_CONTACTS_ADD_GROUP:
        	
        	LayoutInflater factory = LayoutInflater.from(this);  
            final View textEntryView = factory.inflate(R.layout.edit_add_group, null);
        	
            dialog = new AlertDialog.Builder(MainActivity3.this)
            .setTitle(getResources().getString(R.string.main_add_group))
            .setView(textEntryView)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            })
            .create();
        	break;
        case DIALOG_MORELIST_CONTACT_US:
        	// Offers two ways to reach support: option 0 opens the message composer with a fixed
        	// "sendTo" recipient, and option 1 sends an ACTION_SEND intent with a fixed recipient
        	// in EXTRA_EMAIL so the user picks the app that handles it.
        	dialog = new AlertDialog.Builder(this)
        	.setTitle(getResources().getString(R.string.contact_us_method_choose))
        	.setItems(new String[]{ getResources().getString(R.string.contact_us_method_by_youxin), getResources().getString(R.string.contact_us_method_by_email) }, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
					{
						Intent intent = new Intent(MainActivity3.this, CreateMessageActivity2.class);
				    	intent.putExtra("sendTo", "007");
				    	startActivity(intent);
					}
						break;
					case 1:
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);   

						      intent.setType("plain/text");

						      intent.putExtra("sendTo", "007");
						      
						      intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
						      startActivity(intent);
						break;
					}
					
				}
			})
        	.create();
        	break;
        }
        return dialog;
	}
	
	private View.OnClickListener onMessageButtonClicked2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The list itself is not reloaded on this tab switch; the receivers and observers keep
			// it current.
			clickButton((TextView) v);
			// displayChildIndex drives which option-menu groups onPrepareOptionsMenu shows.
			displayChildIndex = VIEW_INDEX_MYMESSAGE;
			
			flipper.removeAllViews();
			flipper.addView(mainMessageListView);
			
			titleFlipper.removeAllViews();
			titleFlipper.addView(titleMessage);
			
			view_state = VIEW_STATE_MESSAGE;

		}
	};

	/**
	 * The first visit to the contacts tab runs the full getContacts load; every later visit runs
	 * the lighter refreshContactList.
	 */
	private boolean isContactUpdated = false;
	private View.OnClickListener onContactsButtonClicked2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickButton((TextView) v);
			displayChildIndex = VIEW_INDEX_CONTACTS;
			
			flipper.removeAllViews();
			flipper.addView(myContactsListView);
			
			titleFlipper.removeAllViews();
			titleFlipper.addView(titleContacts);

        	if(!isContactUpdated){
        		isContactUpdated = true;
        		getContacts();
        	}else
        		refreshContactList();
		}
	};
	
	private View.OnClickListener onDownloadButtonClicked2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			clickButton((TextView) v);
			displayChildIndex = VIEW_INDEX_DOWNLOADLIST;
			
			flipper.removeAllViews();
			flipper.addView(myDownloadListView);
			
			titleFlipper.removeAllViews();
			titleFlipper.addView(titleDownload);
			
			// Each visit to the download tab resets the sort buttons to time order and reloads the
			// list from the database.
			btnOrderGroupClicked(btnTimeOrder);
			getDownloads();
		}
	};
	
	private View.OnClickListener onMoreButtonClicked2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			clickButton((TextView) v);
			displayChildIndex = VIEW_INDEX_MORELIST;
			
			flipper.removeAllViews();
			flipper.addView(myMoreListView);
			
			titleFlipper.removeAllViews();
			titleFlipper.addView(titleMore);
			
		}
	};
	
	/**
	 * A disabled view does not deliver clicks, so the tab already shown cannot be clicked again;
	 * clickButton re-enables the previous tab and disables the new one.
	 */
	private TextView currentButton2;
	private void clickButton(TextView btn) {
    	if(currentButton2!=null)
    		currentButton2.setEnabled(true);
    	currentButton2 = btn;
    	currentButton2.setEnabled(false);
    }
	
	/**
	 * Same single-selection pattern as clickButton for the three sort buttons; the null check
	 * covers the first call.
	 */
	private void btnOrderGroupClicked(TextView btn)
	{
		if(btnCurrentOrder!=null)
			btnCurrentOrder.setEnabled(true);
    	btnCurrentOrder = btn;
    	btnCurrentOrder.setEnabled(false);
		
	}
	
	private View.OnClickListener onNewMessageButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	    	Intent intent = new Intent(MainActivity3.this, CreateMessageActivity2.class);
	    	startActivityForResult(intent, INTENT_CREATEMESSAGE);
		}
	};
	
	private View.OnClickListener onFreshMessageButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Starts the background news check on demand, the same check that the alarm set in
			// onCreate triggers through its receiver.
			startService(new Intent(MainActivity3.this, CheckFreshNewsService.class));
		}
	};
	
	private View.OnClickListener onFreshContactsButtonClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			findFriends();
		}
	};
	private View.OnClickListener onSearchContactsButtonClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the platform search UI for this activity.
			MainActivity3.this.onSearchRequested();
		}
	};
	
	private View.OnClickListener onTimeOrderButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			btnOrderGroupClicked(btnTimeOrder);
			// Sort keys are 0 for time, 1 for type and 2 for contact; options-menu items 5, 6 and
			// 7 apply the same sorts.
			myDownloadListView.sort(0);
		}
	};
	
	private View.OnClickListener onTypeOrderButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			btnOrderGroupClicked(btnTypeOrder);
			myDownloadListView.sort(1);
		}
	};
	
	private View.OnClickListener onContactsOrderButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			btnOrderGroupClicked(btnContactsOrder);
			myDownloadListView.sort(2);
		}
	};
	
	/**
	 * Reloads the contact list on a worker thread; the list view's callback posts
	 * ACTION_HIDE_PROGRESS to close the wait dialog.
	 */
	private void refreshContactList() {
		showProgressDialog(getResources().getString(R.string.main_wait), getResources().getString(R.string.main_load_contacts_information));
		new Thread(new Runnable() {
			@Override
			public void run() {
				myContactsListView.refreshContacts(MainActivity3.this, contactDBAdapter, new ContactsListView2.IGetContacts() {
					@Override
					public void onGet(final int itemCount) {
						Message msg = ActionHandler.obtainMessage();
                		Bundle b = new Bundle();
    						b.putInt("action", ACTION_HIDE_PROGRESS);
    					msg.setData(b);					
    					ActionHandler.sendMessage(msg);
					}
				});
			}
		}).start();
	}
	/**
	 * Full contact load, used on the first visit to the contacts tab and for
	 * ACTION_REFRESH_CONTACTS; it ends the same way as refreshContactList.
	 */
	public void getContacts() {
		showProgressDialog(getResources().getString(R.string.main_wait), getResources().getString(R.string.main_load_contacts_information));
		new Thread(new Runnable() {
			@Override
			public void run() {
				myContactsListView.getContacts(MainActivity3.this, contactDBAdapter, new ContactsListView2.IGetContacts() {
					@Override
					public void onGet(final int itemCount) {
						Message msg = ActionHandler.obtainMessage();
                		Bundle b = new Bundle();
    						b.putInt("action", ACTION_HIDE_PROGRESS);
    					msg.setData(b);					
    					ActionHandler.sendMessage(msg);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Loads download records through both adapters on a worker thread and hides the dialog through
	 * ActionHandler when the list view reports back.
	 */
	public void getDownloads() {
		showProgressDialog(getResources().getString(R.string.main_wait), getResources().getString(R.string.main_load_attachment_list));
		new Thread(new Runnable() {
			@Override
			public void run() {
				myDownloadListView.getDownloads(mDataBaseAdapter, contactDBAdapter, new DownloadListView.IGetDownloads() {
					@Override
					public void onGet(final int itemCount) {
						Message msg = ActionHandler.obtainMessage();
                		Bundle b = new Bundle();
    						b.putInt("action", ACTION_HIDE_PROGRESS);
    					msg.setData(b);					
    					ActionHandler.sendMessage(msg);
					}
				});
			}
		}).start();
	}
	/**
	 * Resets the contact list, hides the dialog through ACTION_AFTER_REFRESH_CONTACTS_LIST, then
	 * starts an asynchronous friend lookup whose results are queued as system tasks for
	 * SystemTaskService.
	 */
	public void findFriends() {
		showProgressDialog(getResources().getString(R.string.main_wait), getResources().getString(R.string.main_find_friends));
		new Thread(new Runnable() {
			@Override
			public void run() {
				myContactsListView.resetContactsList(MainActivity3.this, contactDBAdapter, new ContactsListView2.IGetContacts() {
					@Override
					public void onGet(final int itemCount) {
						Message msg = ActionHandler.obtainMessage();
                		Bundle b = new Bundle();
                		b.putInt("action", ACTION_AFTER_REFRESH_CONTACTS_LIST);
                		msg.setData(b);					
                		ActionHandler.sendMessage(msg);
                		
                		ContactsService cs = new ContactsService();
    					cs.findFriendMD5Asyn(MainActivity3.this, new ContactsService.IFindFriend() {
							@Override
							public void find(ArrayList<String> contacts) {
								// Each found contact queues two tasks, type 2 then type 1, under
								// its formatted number; with three contacts this loop and the
								// fixed entry after it make seven inserts.
								for (String c : contacts) {
									String formattedNumber = PhoneNumberFormater
											.format(c, MainActivity3.this);
									ContentValues avatarTaskValues = new ContentValues();
									avatarTaskValues.put("type", 2);
									avatarTaskValues.put("content", formattedNumber);
									systemDBAdapter.insertSystemTask(avatarTaskValues);
									
									
									ContentValues profileTaskValues = new ContentValues();
									profileTaskValues.put("type", 1);
									profileTaskValues.put("content", formattedNumber);
									systemDBAdapter.insertSystemTask(profileTaskValues);
								}
								
								ContentValues avatarTaskValues = new ContentValues();
								avatarTaskValues.put("type", 2);
								avatarTaskValues.put("content", "YX:小Y助手");
								systemDBAdapter.insertSystemTask(avatarTaskValues);
								
								// The service is started only after every task row is inserted, so
								// its run can see all of them.
								Intent intent = new Intent(MainActivity3.this, SystemTaskService.class);
								startService(intent);
							}
							
							@Override
							public void complete() {
								// Stores the completion time under LAST_FIND_FRIENDS. findFriendsRegularly
								// reads this key to decide when the next automatic lookup is due.
								GlobalSharePreference.setLong(MainActivity3.this, GlobalSharePreference.LAST_FIND_FRIENDS, new Date().getTime());
							}
						});
                		
					}
				});
			}
		}).start();
	}
	
	private MainMessageListView.IClickItem onMainMessageItemClicked = new MainMessageListView.IClickItem() {

		@Override
		public void onClicked(int position, Object obj) {
			// The clicked row is cached before the conversation opens, as the long-click dialog
			// does.
			cachedClickedMessageListItem = (MainMessageListItem) obj;
			Intent intent = new Intent(MainActivity3.this, MessageSessionActivity.class);
    		intent.putExtra("members_vector", cachedClickedMessageListItem.getAddresses());
    		intent.putExtra("thread_id", cachedClickedMessageListItem.getThreadId());
    		startActivityForResult(intent, INTENT_MESSAGESESSION);
		}

		@Override
		public void onLongClicked(int position, Object obj) {
			cachedClickedMessageListItem = (MainMessageListItem) obj;
			showDialog(DIALOG_MY_MESSAGE_LONG_CLICK);
		}
		
	};
	
	private ContactsListView2.IClickItem onContactsClicked = new ContactsListView2.IClickItem()
	{
		// Type 0 treats the item as a single number, which becomes the only member of a new
		// conversation; any other type opens the group selector when the item is a
		// SystemContactGroup.
		public void onClick(int position, int type, Object item) {
			if (type == 0) { 
	    		Intent intent = new Intent(MainActivity3.this, MessageSessionActivity.class);
	    		String[] contactArray = {item.toString()}; 
	    		intent.putExtra("members_vector", contactArray);
	    		startActivity(intent);
	    		
	    	} else if (item != null && item instanceof SystemContactGroup) { 
	    		SystemContactGroup group = (SystemContactGroup) item;
	    		Intent intent = new Intent(MainActivity3.this, GroupContactsSelectorActivity.class);
	    		intent.putExtra("groupId", group.groupId);
	    		intent.putExtra("groupName", group.groupName);
	    		startActivityForResult(intent, INTENT_CONTACTS_EDIT_GROUP);
			}
		}
		public void onLongClick(int position, int type, Object item) {
			
			// Group items use the managed long-click dialog; number items build a fresh dialog on
			// each long click so it can capture numberStr directly.
			if (item != null && item instanceof SystemContactGroup) {
				showDialog(DIALOG_CONTACTS_GROUP_LONG_CLICK);
			} else if (item != null && item instanceof String) {
				final String numberStr = item.toString();
				new AlertDialog.Builder(MainActivity3.this)
	 			.setTitle(getResources().getString(R.string.main_contact_long_click_title))
	 			.setItems(new String[]{ getResources().getString(R.string.main_contact_long_click_send), getResources().getString(R.string.main_contact_long_click_invite), getResources().getString(R.string.main_contact_long_click_call) }, new DialogInterface.OnClickListener() {
	 				
	 				@Override
	 				public void onClick(DialogInterface dialog, int which) {
	 					
	 					switch(which){
	 					case 0:
	 					{
	 						Intent intent = new Intent(MainActivity3.this, MessageSessionActivity.class);
	 						String[] contactArray = {numberStr}; 
	 						intent.putExtra("members_vector", contactArray);
	 						startActivity(intent);
	 					}
	 						break;
	 					case 1:
	 					{
							// Queues an invitation as an outgoing app message: a random UUID with
							// its dashes removed gives a 32-character sid, thread 0 keys it by
							// address, the attachments JSON is {"numCount":0,"attachments":[]},
							// and it is stored as read with type 6.
							String uuid = UUID.randomUUID().toString().replaceAll("-", "");
							int threadId = 0;
							String address = numberStr;
							String contactname = "";
							long date = (new Date()).getTime();
							String subject = "";
							String content = getResources().getString(R.string.invite_content);
							JSONObject jAttachments = new JSONObject();
							try {
								jAttachments.put("numCount", 0);
								jAttachments.put("attachments", new JSONArray());
							} catch (JSONException e) {
								e.printStackTrace();
								// If building the JSON fails, break leaves this case before
								// anything is inserted or started.
								break;
							}
							boolean read = true;
							int type = 6;
							
							ContentValues values = new ContentValues();
							values.put("sid", uuid);
							values.put("thread_id", threadId);
							values.put("address", address);
							values.put("contactname", contactname);
							values.put("date", date);
							values.put("subject", subject);
							values.put("content", content);
							values.put("attachments", jAttachments.toString());
							values.put("read", read ? 1 : 0);
							values.put("type", type);
							mDataBaseAdapter.insertMessage3(values);
							
							// SendMessageService is started after the insert so the queued row
							// exists when it runs; the conversation then opens with
							// broadcast_require set.
							Intent intent = new Intent(MainActivity3.this, SendMessageService.class);
    		    			startService(intent);
    		    			
    		    			intent = new Intent(MainActivity3.this, MessageSessionActivity.class);
    		    			String[] sendTo = new String[1];
    		    			sendTo[0] = numberStr;
    		    			intent.putExtra("members_vector", sendTo);
    		    			intent.putExtra("broadcast_require", true);
    		    			startActivity(intent);
	 					}
	 						break;
	 					case 2:
	 					{
	 						// ACTION_CALL dials straight away instead of opening the dialer, which
	 						// needs the CALL_PHONE permission.
	 						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ numberStr));
	 		                startActivity(intent);
	 					}
	 						break;
	 					}
	 					
	 				}
	 			}).create().show();
			}
		}
	};
	private DownloadListView.IClickItem onDownloadClicked = new DownloadListView.IClickItem() {
		
		@Override
		public void onLongClick(final int position, final MyDownloadItem item) {
			// Cached so the managed long-click dialog acts on this item.
			selectedDownload = item;
			showDialog(DIALOG_DOWNLOAD_ITEM_LONG_CLICK);
		}
		@Override
		public void onClick(final int position, final MyDownloadItem item) {
			selectedDownload = item;
			
			final String path = item.getPath();
			
			// This click path uses its own local progress dialog rather than mProgressDialog, so
			// hideProgressDialog does not affect it.
			final ProgressDialog dialog = new ProgressDialog(MainActivity3.this);
			dialog.setCancelable(false);
			dialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(getResources().getString(R.string.fetching_attachment));
			dialog.show();
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					// Same open-or-download steps as option 0 of the download long-click dialog.
					if (item.getObjectKey().startsWith("@tag[url:map]")) {
						String openUrl = item.getObjectKey().replaceFirst("@tag\\[url\\:map\\]", "");
						Uri uri = Uri.parse(openUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						MainActivity3.this.startActivity(intent);
					} else {
						if(path != null){
							File file = new File(path);
							if(!file.exists()){
								String attachmentUrl = null;
				    			
				    			String mobilePhone = UserService.getMobilePhone(MainActivity3.this);
				    			long lastTime = getSharedPreferences("USER_INFOS",
				    					Context.MODE_PRIVATE).getLong("lastCheckUpdate", 0l);
				    			String ak = SystemService.getAccessKey(mobilePhone, new Date(lastTime));
				    			if (ak != null) {
				    				attachmentUrl = MyMessageService.getSignedUrl(item.getObjectKey(), ak);
				    			}
				    			if (attachmentUrl != null) {
				    				FileDownloader fd = new FileDownloader();
									fd.downloadFile(attachmentUrl, path);
								}
							}
		        	    	}
						FileUtils.open(MainActivity3.this, path);
					}
					dialog.dismiss();
				}
			}).start();
		}
	};
	

	/**
	 * Created during field initialisation on the main thread, so messages sent from worker threads
	 * are handled on the main thread, where the list and dialogs may be touched.
	 */
	private final Handler ActionHandler = new Handler(){ 
		@Override
		public void handleMessage(Message msg) {
			int action = msg.getData().getInt("action");
			switch(action)
			{
			case ACTION_SHOW_PROGRESS:
				{
					String title = msg.getData().getString("title");
					String content = msg.getData().getString("content");
					showProgressDialog(title, content);
				}
				break;
			case ACTION_REFRESH_CONTACTS:
				{
					getContacts();
				}
				break;
			// The friend-lookup refresh and a plain hide both just close the shared dialog.
			case ACTION_AFTER_REFRESH_CONTACTS_LIST:
				hideProgressDialog();
				break;
			case ACTION_HIDE_PROGRESS:
				hideProgressDialog();
				break;
			// After a deletion the list is redrawn and the dialog shown by the delete option is
			// closed.
			case ACTION_REMOVE_MESSAGE_COMPLETE:
				mainMessageListView.notifyDataSetChanged();
				hideProgressDialog();
				break;
			// Only redraws; the dialog from the initial load is closed by
			// ACTION_INIT_MESSAGE_COMPLETE.
			case ACTION_REFRESH_MESSAGE_COMPLETE:
				mainMessageListView.notifyDataSetChanged();
				break;
			// Sent once per initial load, so the periodic friend lookup is considered right after
			// the first list load.
			case ACTION_INIT_MESSAGE_COMPLETE:
				findFriendsRegularly();
				hideProgressDialog();
				break;
			}
		}
	};
	
	/**
	 * Guards findFriendsRegularly to one check per activity instance.
	 */
	private boolean foundFriendsRegularly = false;
	private void findFriendsRegularly(){
		if(!foundFriendsRegularly){
			foundFriendsRegularly = true;
			long lastCheckTime = GlobalSharePreference.getLong(this, GlobalSharePreference.LAST_FIND_FRIENDS);
			// Re-check when never checked or more than six days have passed
			if(lastCheckTime == 0 || new Date().getTime() - lastCheckTime > 6 * 24 * 60 * 60 * 1000L){
				ContactsService cs = new ContactsService();
				cs.findFriendMD5Asyn(this, new ContactsService.IFindFriend() {
					@Override
					public void find(ArrayList<String> contacts) {
						for (String c : contacts) {
							String formattedNumber = PhoneNumberFormater
									.format(c, MainActivity3.this);
							ContentValues avatarTaskValues = new ContentValues();
							avatarTaskValues.put("type", 2);
							avatarTaskValues.put("content", formattedNumber);
							systemDBAdapter.insertSystemTask(avatarTaskValues);
							
							
							ContentValues profileTaskValues = new ContentValues();
							profileTaskValues.put("type", 1);
							profileTaskValues.put("content", formattedNumber);
							systemDBAdapter.insertSystemTask(profileTaskValues);
						}
						
						ContentValues avatarTaskValues = new ContentValues();
						avatarTaskValues.put("type", 2);
						avatarTaskValues.put("content", "YX:小Y助手");
						systemDBAdapter.insertSystemTask(avatarTaskValues);
						
						Intent intent = new Intent(MainActivity3.this, SystemTaskService.class);
						startService(intent);
					}
					
					@Override
					public void complete() {
						
					}
				});
				// The time is stored as soon as the asynchronous lookup starts, since this path's
				// complete callback does nothing.
				GlobalSharePreference.setLong(this, GlobalSharePreference.LAST_FIND_FRIENDS, new Date().getTime());
			}
		}
	}
	/**
	 * Any earlier dialog is dismissed first so at most one shows; the dialog cannot be cancelled
	 * by the user, and the title is only logged, never displayed.
	 */
	private void showProgressDialog(String title, String content) {
		Log.i("YouX.in Messenger:MainActivity", title + " " + content);
	    hideProgressDialog();
	    mProgressDialog = new ProgressDialog(this);
	    mProgressDialog.setCancelable(false);
	    mProgressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
	    mProgressDialog.setMessage(content);
	    mProgressDialog.show();
	}
	private void hideProgressDialog() {
	    // The field keeps its reference after dismissal; only a dialog that was never created is
	    // skipped.
	    if (mProgressDialog != null) {
	      mProgressDialog.dismiss();
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group 1 holds the friend lookup and group 2 the three sort orders; group 0 has no items.
		menu.add(1, 3, 0, R.string.action_findfriend).setIcon(R.drawable.optionmenu_findfriend);
		menu.add(2, 5, 0, R.string.action_time_order).setIcon(R.drawable.optionmenu_order_date);
		menu.add(2, 6, 1, R.string.action_type_order).setIcon(R.drawable.optionmenu_order_type);
		menu.add(2, 7, 2, R.string.action_contacts_order).setIcon(R.drawable.optionmenu_order_contacts);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selection is reported as handled, including ids with no case.
		int id = item.getItemId();
		switch (id) {
		case 3:
			findFriends();
			break;
		case 5:
			btnOrderGroupClicked(btnTimeOrder);
			myDownloadListView.sort(0);
			break;
		case 6:
			btnOrderGroupClicked(btnTypeOrder);
			myDownloadListView.sort(1);
			break;
		case 7:
			btnOrderGroupClicked(btnContactsOrder);
			myDownloadListView.sort(2);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Friend lookup shows only on the contacts tab and the sort items only on the downloads
		// tab; the messages and more tabs show no items because group 0 is empty.
		if (displayChildIndex == VIEW_INDEX_CONTACTS) {
			menu.setGroupVisible(2, false);
			menu.setGroupVisible(1, true);
			menu.setGroupVisible(0, false);
		} else if(displayChildIndex == VIEW_INDEX_MYMESSAGE){
			menu.setGroupVisible(2, false);
			menu.setGroupVisible(1, false);
			menu.setGroupVisible(0, true);
		} else if(displayChildIndex == VIEW_INDEX_DOWNLOADLIST){
			menu.setGroupVisible(2, true);
			menu.setGroupVisible(1, false);
			menu.setGroupVisible(0, false);
		} else {
			menu.setGroupVisible(2, false);
			menu.setGroupVisible(1, false);
			menu.setGroupVisible(0, false);
		}
		return true;
	}
	
	
    /**
     * Expects a "from" address extra; the refresh is posted to the list view's queue, so it runs
     * on the main thread after the current event.
     */
    public class NewsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.weltatia.android.NEWS_BROADCAST".equals(action)) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					final String from = bundle.getString("from");
					
					if (from != null) {
						// Only while the activity is visible is the standard notification cleared,
						// since the list now shows the new message.
						if (cachedViewInFront) {
							NotificationController.cancel(MainActivity3.this, NotificationController.ID_NORMAL_NOTIFICATION);
						}
						
						mainMessageListView.post(new Runnable() {
							@Override
							public void run() {
								Log.i("YouX.in Messenger:MainActivity", "news receiver[address]:" + from);
				            	refreshMainMessageList(from);
							}
						});
					}
				}
			}
        }
    }

    /**
     * A broadcast may carry both "des_addresses" and "thread_id"; each address gets its own posted
     * refresh, and a thread id of 0 is skipped because the thread refresh ignores it.
     */
    private class SendMessageServiceReceiver extends BroadcastReceiver {
    	
    	@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
			// The registered filter matches only this action, so getAction is non-null here.
			if (action.equals("com.weltatia.android.controller.service.SEND_MESSAGE_SERVICE_BROADCAST")) {
				Bundle intentExtras = intent.getExtras();
	            if (intentExtras != null) {
	            	if (intentExtras.containsKey("des_addresses")) {
	            		String[] addresses = intentExtras.getStringArray("des_addresses");
	            		for (final String address : addresses) {
	            			Log.i("YouX.in Messenger:MainActivity", "send message service receiver[address]:" + address);
							
							mainMessageListView.post(new Runnable() {
								@Override
								public void run() {
					            	refreshMainMessageList(address);
								}
							});
	            		}
					}
	            	if (intentExtras.containsKey("thread_id")) {
						final int threadId = intentExtras.getInt("thread_id");
						if (threadId != 0) {
		            		Log.i("YouX.in Messenger:MainActivity", "send message service receiver[thread id]:" + threadId);
							mainMessageListView.post(new Runnable() {
								@Override
								public void run() {
					            	refreshMainMessageList(threadId);
								}
							});
						}
					}
	            	
	            }
			}
        }
    }
    
    /**
     * Same handling as SendMessageServiceReceiver, for the conversation screen's broadcast.
     */
    private class MessageSessionReceiver extends BroadcastReceiver {
    	
    	@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
			if (action.equals("com.weltatia.android.controller.activity.MESSAGE_SESSION_BROADCAST")) {
				Bundle intentExtras = intent.getExtras();
	            if (intentExtras != null) {
	            	if (intentExtras.containsKey("des_addresses")) {
	            		String[] addresses = intentExtras.getStringArray("des_addresses");
	            		for (final String address : addresses) {
	            			Log.i("YouX.in Messenger:MainActivity", "message session receiver[address]:" + address);
							mainMessageListView.post(new Runnable() {
								@Override
								public void run() {
					            	refreshMainMessageList(address);
								}
							});
	            		}
					}
	            	if (intentExtras.containsKey("thread_id")) {
						final int threadId = intentExtras.getInt("thread_id");
						if (threadId != 0) {
		            		Log.i("YouX.in Messenger:MainActivity", "message session receiver[thread id]:" + threadId);
							mainMessageListView.post(new Runnable() {
								@Override
								public void run() {
					            	refreshMainMessageList(threadId);
								}
							});
						}
					}
	            	
	            }
			}
        }
    }
    
    /**
     * Unlike the other receivers it posts a thread refresh even for id 0, which
     * refreshMainMessageList(int) returns from immediately.
     */
    private class CreateMessageReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
			if (action.equals("com.weltatia.android.activity.CREATE_MESSAGE_BROADCAST")) {
				Bundle intentExtras = intent.getExtras();
	            if (intentExtras != null) {
	            	if (intentExtras.containsKey("des_addresses")) {
	            		String[] addresses = intentExtras.getStringArray("des_addresses");
	            		for (final String address : addresses) {
	            			Log.i("YouX.in Messenger:MainActivity", "create message receiver[address]:" + address);
							
							mainMessageListView.post(new Runnable() {
								@Override
								public void run() {
					            	refreshMainMessageList(address);
								}
							});
	            		}
					}
	            	if (intentExtras.containsKey("thread_id")) {
						final int threadId = intentExtras.getInt("thread_id");
						Log.i("YouX.in Messenger:MainActivity", "create message receiver[thread id]:" + threadId);
						mainMessageListView.post(new Runnable() {
							@Override
							public void run() {
				            	refreshMainMessageList(threadId);
							}
						});
					}
	            }
			}
        }
    	
    }
	
	/**
	 * Matches the message tab that onCreate selects.
	 */
	private int displayChildIndex = VIEW_INDEX_MYMESSAGE;
	
	private Handler smsHandler = new Handler(){
		public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (data != null && data.containsKey("addresses")) {
				if (cachedViewInFront) {
					NotificationController.cancel(MainActivity3.this, NotificationController.ID_NORMAL_NOTIFICATION);
				}
				final ArrayList<String> addressesList = data.getStringArrayList("addresses");
				mainMessageListView.post(new Runnable() {
					@Override
					public void run() {
		            	for (String address : addressesList) {
							Log.i("YouX.in Messenger:MainActivity", "sms handler[address]:" + address);
							refreshMainMessageList(address);
		            	}
					}
				});
				
			}
        }; 
    };
    /**
     * Same handling as smsHandler for changes reported by the inbox observer.
     */
    private Handler smsInboxHandler = new Handler(){
		public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (data != null && data.containsKey("addresses")) {
				if (cachedViewInFront) {
					NotificationController.cancel(MainActivity3.this, NotificationController.ID_NORMAL_NOTIFICATION);
				}
				final ArrayList<String> addressesList = data.getStringArrayList("addresses");
				mainMessageListView.post(new Runnable() {
					@Override
					public void run() {
		            	for (String address : addressesList) {
							Log.i("YouX.in Messenger:MainActivity", "sms inbox handler[address]:" + address);
							refreshMainMessageList(address);
		            	}
					}
				});
				
			}
        }; 
    };
    /**
     * Same handling as smsHandler for changes reported by the sent-messages observer.
     */
    private Handler smsSentHandler = new Handler(){
		public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (data != null && data.containsKey("addresses")) {
				if (cachedViewInFront) {
					NotificationController.cancel(MainActivity3.this, NotificationController.ID_NORMAL_NOTIFICATION);
				}
				final ArrayList<String> addressesList = data.getStringArrayList("addresses");
				mainMessageListView.post(new Runnable() {
					@Override
					public void run() {
		            	for (String address : addressesList) {
							Log.i("YouX.in Messenger:MainActivity", "sms sent handler[address]:" + address);
							refreshMainMessageList(address);
		            	}
					}
				});
				
			}
        }; 
    };
}
