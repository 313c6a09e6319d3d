/*
 * Composes an outgoing message to one or more recipients, with text, emoticon images and
 * attachments, then queues one database row per recipient and starts SendMessageService to deliver
 * them. Recipients come from the launching intent, typed or autocompleted text, or a contact
 * picker, and are kept in parallel lists that mirror a row of removable chips. Attachments come
 * from shared streams, pickers, the camera, a recorder or a location lookup, and are kept as
 * encoded path strings with a preview row each. The location lookup joins a service broadcast, a
 * ten second timer and a Handler that adds the result as a map attachment on the UI thread.
 */
package com.weltatia.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltatia.android.R;
import com.weltatia.android.bgservice.LocationService;
import com.weltatia.android.controller.service.SendMessageService;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.db.adapter.ContactDBAdapter;
import com.weltatia.android.po.MyContactItem2;
import com.weltatia.android.po.MyMessageItem3;
import com.weltatia.android.service.UserService;
import com.weltatia.android.utils.ContactsUtils;
import com.weltatia.android.utils.FileUtils;
import com.weltatia.android.utils.GlobalSharePreference;
import com.weltatia.android.utils.Log;
import com.weltatia.android.utils.PhoneNumberFormater;
import com.weltatia.android.utils.SystemEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateMessageActivity2 extends Activity {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell how to
	 * pull the chosen contacts or the attachment path out of the result.
	 */
	private static final int INTENT_PICKPICTURE = 1;
	private static final int INTENT_TAKEPHOTO = 2;
	private static final int INTENT_PICKFILE = 3;
	private static final int INTENT_PICKCONTACTS = 4;
	private static final int INTENT_PICKATTACHMENTS = 5;
	private static final int INTENT_STARTRECORDER = 6;
	
	/**
	 * Dialog ids for showDialog; onCreateDialog builds each one once and the activity reuses it on
	 * later calls, so per-click state is read from fields rather than captured.
	 */
	public static final int DIALOG_SELECTED_CONTACT_CLICKED=1;
	public static final int DIALOG_SELECT_ATTACHMENT=2;
	public static final int DIALOG_SELECTED_ATTACHMENT_CLICKED=3;
	public static final int DIALOG_SELECT_FACE=4;
	
	
	/**
	 * Action of the broadcast sent after the message rows are stored, carrying the destination
	 * addresses and the thread id.
	 */
	public static final String CREATE_MESSAGE_BROADCAST="com.weltatia.android.activity.CREATE_MESSAGE_BROADCAST";

	private ImageView imageFace;
	private ImageView imageCamera;
	private ContactDBAdapter contactDBAdapter;
	private TextView textTitle;
	private TextView textBack;
	private MyMessageDataBaseAdapter mDataBaseAdapter;

	/**
	 * Column order matters: ContactListAdapter reads the display name at index 1 and the number at
	 * index 2.
	 */
	public static final String[] CONTACTS_PROJECTION={ 
			People._ID, 
			People.DISPLAY_NAME,
			Phones.NUMBER };

	private AutoCompleteTextView contacts;
	private EditText message;
	private ImageButton pickPeopleButton;
	private TextView sendButton;
	private LinearLayout selectedContactsContainer;
	private LinearLayout selectedAttachmentsContainer;
	private String takePhotoPath;

	/**
	 * selectedNumbers and selectedPeople are parallel: selectContact inserts into both at index 0,
	 * so the same index always names the same recipient, and removal deletes the same index from
	 * both.
	 */
	private ArrayList<String> selectedNumbers=new ArrayList<String>();
	private ArrayList<String> selectedPeople=new ArrayList<String>();
	private ArrayList<String> selectedAttachments=new ArrayList<String>();

	/**
	 * Set by chip and attachment row click listeners just before showDialog, because the cached
	 * removal dialogs look up the clicked view from these fields.
	 */
	private View contactButtonClicked;
	private View attachmentClicked;

	private OnClickListener textBackButtonClicked=new OnClickListener(){
		@Override
		public void onClick(View v) {
			finish();  
		}		
	};
	
	/**
	 * Byte thresholds that choose BitmapFactory inSampleSize for attachment previews: 131072,
	 * 524288, 1048576 and 4194304 bytes.
	 */
	public final static long K100=128*1024;
	public final static long K500=512*1024;
	public final static long M1=1024*1024;//1M
	public final static long M4=4*1024*1024;//4M
	private ProgressDialog mProgressDialog;
	
	/**
	 * Resolves the src of an img tag as an asset path, such as "face1/<name>", and sizes the
	 * drawable to 32x32; any failure yields null so Html.fromHtml gets no image for that tag.
	 */
	private Html.ImageGetter imageGetter =new Html.ImageGetter(){
		@Override
		public Drawable getDrawable(String arg0) {
			Drawable drawable =null;
			try {
					InputStream is = getAssets().open(arg0);
					drawable = Drawable.createFromStream(is,arg0);
					is.close();
					drawable.setBounds(0, 0, 32, 32); 
			} catch (Exception e) {
				return null;
			}
			return drawable;
		}

	};

	/**
	 * Wires the title bar and buttons, opens both databases, sets up contact autocompletion, then
	 * fills recipients, attachments and text from the launching intent; the body text is set
	 * several times, so the last matching source wins.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  
		setContentView(R.layout.createmessage2);   
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.back3_title);  
		textTitle =(TextView)findViewById(R.id.back3_title_text);
		textTitle.setText(getResources().getString(R.string.title_create));

		textBack =(TextView)findViewById(R.id.back3_title_back); 
		textBack.setOnClickListener(textBackButtonClicked);

		imageFace=(ImageView)findViewById(R.id.back3_title_face);
		imageFace.setOnClickListener(pickFaceListener);
		
		imageCamera=(ImageView)findViewById(R.id.back3_title_camera);
		imageCamera.setOnClickListener(pickAttachmentListener);

		UserService.init(this);
		myLocationReceiver = new LocationReceiver();   
		registerReceiver(myLocationReceiver, new IntentFilter("com.weltatia.android.LOCATION_BROADCAST"));

		selectedAttachmentsContainer =(LinearLayout)findViewById(R.id.cm2_selectedattachments_container);
		selectedContactsContainer=(LinearLayout)findViewById(R.id.cm2_selectedcontacts_container);
		contacts=(AutoCompleteTextView)findViewById(R.id.cm2_contact);
		message=(EditText)findViewById(R.id.cm2_message);
		pickPeopleButton=(ImageButton)findViewById(R.id.cm2_select_contact);
		sendButton=(TextView)findViewById(R.id.cm2_send);

		pickPeopleButton.setOnClickListener(pickContactsListener);
		
		sendButton.setOnClickListener(sendListener);

		mDataBaseAdapter = new MyMessageDataBaseAdapter(this);
		mDataBaseAdapter.open();

		contactDBAdapter = new ContactDBAdapter(this);
		contactDBAdapter.open();

		ContentResolver content = getContentResolver(); 
		// The cursor stays owned by the adapter and is released in onDestroy through
		// changeCursor(null).
		Cursor cursor = content.query(Phones.CONTENT_URI,CONTACTS_PROJECTION, null, null, "display_name asc"); 
		ContactListAdapter adapter = new ContactListAdapter(this,cursor); 
		contacts.setAdapter(adapter);
		// The watcher is registered before any setText below, so prefilling the field with a
		// trailing comma already turns it into a selected contact chip.
		contacts.addTextChangedListener(contactsTextWatcher);

		//for send to who
		String sendTo=this.getIntent().getStringExtra("sendTo");
		// A sendTo of "007" locks the recipient to a fixed number and name; any other value is
		// written as "value," so the watcher converts it into a chip.
		if (sendTo!=null) {
			if ("007".equals(sendTo)) {
				String selectedContactNumber="YX:小Y助手";
				String selectedContactDisplayName="友信助手";
				contacts.setText(selectedContactDisplayName);
				selectedPeople.add(0, selectedContactDisplayName);
				// The literal has no comma, so split(",")[0] returns it whole; this recipient gets
				// no chip, only the disabled field text.
				selectedNumbers.add(0, selectedContactNumber.split(",")[0]);
				// Disabling the field also makes sendMessages skip its text, which would otherwise
				// be re-added as a typed number.
				contacts.setEnabled(false);
				this.pickPeopleButton.setEnabled(false);
			}else {
				Log.i("YouX.in Messenger:CreateMessageActivity", "sendTo:"+sendTo);
				contacts.setText(sendTo+",");
			}
		}

		//for send attachments
		String[] attachments=this.getIntent().getStringArrayExtra("attachments");
		// Empty strings in the array are skipped; every other entry is both stored and given a
		// preview row.
		if (attachments!=null) {
			for (String att : attachments) {
				if (att.length()!=0) {
					selectedAttachments.add(att);
					onSelectedFile(att);
				}
			}
		}

		// for forward
		String messageContent=this.getIntent().getStringExtra("content");
		// Newlines become br tags so Html.fromHtml keeps line breaks while img tags in the
		// forwarded text are turned back into emoticon images.
		if (messageContent!=null) {
			this.message.setText(Html.fromHtml(getEditTextContentFromExtrasContent(messageContent), imageGetter, null));
		}

		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		// Precedence: subject with sms_body, subject with EXTRA_TEXT, subject alone, sms_body,
		// then EXTRA_TEXT. For example subject "Hi" and sms_body "there" gives "Hi\nthere"; any
		// match replaces the forwarded content set above.
		if(extras != null){
			Set<String> keys = extras.keySet();
			if (keys.contains(Intent.EXTRA_SUBJECT) && keys.contains("sms_body")) {
				this.message.setText(extras.getString(Intent.EXTRA_SUBJECT)+"\n"+extras.getString("sms_body"));
			}else if (keys.contains(Intent.EXTRA_SUBJECT) && keys.contains(Intent.EXTRA_TEXT)) {
				this.message.setText(extras.getString(Intent.EXTRA_SUBJECT)+"\n"+extras.getString(Intent.EXTRA_TEXT));
			}else if (keys.contains(Intent.EXTRA_SUBJECT)) {
				this.message.setText(extras.getString(Intent.EXTRA_SUBJECT));
			}else if (keys.contains("sms_body")) {
				this.message.setText(extras.getString("sms_body"));
			}else if (keys.contains(Intent.EXTRA_TEXT)) {
				this.message.setText(extras.getString(Intent.EXTRA_TEXT));
			}
		}
		if (extras != null) {
			// Only ACTION_SEND with an EXTRA_STREAM Uri attaches a file here; file Uris give their
			// path directly, content Uris are resolved through MediaStore.
			if (Intent.ACTION_SEND.equals(intent.getAction())) {
				if (extras.containsKey(Intent.EXTRA_STREAM)) {
					Uri uri = (Uri)extras.getParcelable(Intent.EXTRA_STREAM);
					if (uri!=null) {

						Log.i("YouX.in Messenger:CreateMessageActivity", "uri: path = " + uri.getPath());
						Log.i("YouX.in Messenger:CreateMessageActivity", "uri: scheme = " + uri.getScheme());
						Log.i("YouX.in Messenger:CreateMessageActivity", "uri: query = " + uri.getQuery());
						Log.i("YouX.in Messenger:CreateMessageActivity", "uri: user_info = " + uri.getUserInfo());
						Log.i("YouX.in Messenger:CreateMessageActivity", "uri: fragment = " + uri.getFragment());
						Log.i("YouX.in Messenger:CreateMessageActivity", "uri: path_segments = " + uri.getPathSegments().toString());
						
						if ("file".equals(uri.getScheme())) {
							// Files that resolve into this app's own data directory are not
							// attached from a shared Uri.
							if (!isInsideAppData(uri.getPath())) {
								selectedAttachments.add(uri.getPath());
								onSelectedFile(uri.getPath());
							}
						} else if("content".equals(uri.getScheme())){
							Cursor fileCursor = null;
							// The media type is chosen by a substring of the Uri path; for audio
							// and video the last path segment is used as the MediaStore _ID in the
							// query.
							if(uri.getPath().contains("images")){
								fileCursor=MediaStore.Images.Media.query(getContentResolver(),uri,new String[]{MediaStore.Images.Media.TITLE,MediaStore.Images.Media.DISPLAY_NAME,MediaStore.Images.Media.DATA}); 
							} else if(uri.getPath().contains("audio")){
								fileCursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.TITLE,MediaStore.Images.Media.DISPLAY_NAME,MediaStore.Images.Media.DATA}, MediaStore.MediaColumns._ID + " = ?", new String[]{uri.getPathSegments().get(uri.getPathSegments().size()-1)}, null); 
							} else if (uri.getPath().contains("video")) {
								fileCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.TITLE,MediaStore.Images.Media.DISPLAY_NAME,MediaStore.Images.Media.DATA}, MediaStore.MediaColumns._ID + " = ?", new String[]{uri.getPathSegments().get(uri.getPathSegments().size()-1)}, null); 
							}
							if(fileCursor!=null){
								CreateMessageActivity2.this.startManagingCursor(fileCursor);
								if(fileCursor.moveToFirst()){
									// Index 2 is the DATA column of the projection, the file
									// system path of the media item.
									String resolvedPath= fileCursor.getString(2);
									if (!isInsideAppData(resolvedPath)) {
										selectedAttachments.add(resolvedPath);								
										onSelectedFile(resolvedPath);
									}
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * For example "a\nb" becomes "a<br />b".
	 */
	private String getEditTextContentFromExtrasContent(String extrasContent){
		return extrasContent.replaceAll("\n", "<br />");
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. With
	 * dataDir D, "D/files/x" is inside, while a sibling "Dx/y" is not because the prefix check
	 * appends the separator. Null paths count as outside; an IOException counts as inside, so the
	 * file is not attached.
	 */
	private boolean isInsideAppData(String path){
		if (path == null) {
			return false;
		}
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Opens the contact selector; its numbers and names come back through onActivityResult under
	 * INTENT_PICKCONTACTS.
	 */
	private OnClickListener pickContactsListener=new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent =new Intent(CreateMessageActivity2.this,ContactsSelecterActivity.class);
			startActivityForResult(intent, INTENT_PICKCONTACTS);			
		}
	};
	
	private View.OnClickListener pickAttachmentListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			showDialog(DIALOG_SELECT_ATTACHMENT);
		}

	};
	
	
	private View.OnClickListener pickFaceListener =new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			showDialog(DIALOG_SELECT_FACE);
		}
	};


	private OnClickListener sendListener=new OnClickListener(){
		@Override
		public void onClick(View arg0) {
			sendMessages();	
		}
	};

	/**
	 * Flow: commit any typed recipient, validate, store one row per recipient, then start
	 * SendMessageService and close. If storing fails the activity still closes, but the service is
	 * not started.
	 */
	private void sendMessages(){
		
		String curContact=CreateMessageActivity2.this.contacts.getEditableText().toString().trim();
		// Text left in the field without a trailing comma is formatted and added as a recipient,
		// named from the contact database when the number is known.
		if (curContact.length()>0 && CreateMessageActivity2.this.contacts.isEnabled()) {
			curContact=PhoneNumberFormater.format(curContact, this.getBaseContext());
			String curName=ContactsUtils.getContactNameByNumber(curContact, contactDBAdapter);
			if (curName==null) {
				curName=curContact;
			}
			this.selectContact(curContact, curName);
			CreateMessageActivity2.this.contacts.getEditableText().clear();
		}
		
		// A negative result means a toast was shown and the composer stays open for correction.
		int recv = checkForSendMessage();
		if(recv<0){
			return;
		}else{
			recv = prepareMessagesForSend();
			if (recv<0) {
				this.finish();
			}else{
				Intent intent =new Intent(this,SendMessageService.class);
				this.startService(intent);
				this.finish();
			}
		}

	}

	/**
	 * Returns -1 with a toast when there are no recipients, when there is neither text nor
	 * attachment, or when the encoded text reaches 255 characters; otherwise 0.
	 */
	private int checkForSendMessage(){
		String messageContent = getMessageContent();
		if( selectedNumbers.size() == 0){
			Toast.makeText(this, getResources().getString(R.string.toast_select_contacts),Toast.LENGTH_SHORT).show();
			return -1;
		}else if (selectedAttachments.size()==0 && messageContent.length()==0) {
			Toast.makeText(this, getResources().getString(R.string.toast_input_content),Toast.LENGTH_SHORT).show();
			return -1;
		}else if (messageContent.length() >= 255) {
			Toast.makeText(this, getResources().getString(R.string.toast_content_too_long),Toast.LENGTH_SHORT).show();
			return -1;
		}else {
			return 0;
		}
	}

	/**
	 * Builds one ContentValues per recipient sharing one sid, thread id, timestamp, content and
	 * attachment JSON, inserts them in one call, then broadcasts; returns -1 if any JSON is
	 * malformed or the insert returns null.
	 */
	private int prepareMessagesForSend(){
		// A random UUID with dashes removed gives a 32-character hex id shared by every
		// recipient's row of this send.
		String sid = UUID.randomUUID().toString().replaceAll("-", "");
		int thread_id = getUnusedThreadId();

		long date = new Date().getTime();

		//no subject
		String subject = "";

		String content = getMessageContent();

		boolean read=true;

		int type = 6;

		String[] address = new String[selectedNumbers.size()];
		for(int i=0;i<selectedNumbers.size();i++){
			address[i] = selectedNumbers.get(i);
		}
		// The attachments column holds {"attachments":[...],"numCount":n}, where n is the array
		// length.
		JSONObject json =new JSONObject();
		JSONArray attachments = new JSONArray();
		try {
			for (int i = 0; i < selectedAttachments.size(); i++) {
				JSONObject attachmentJSONObject =null;
				String attachment=selectedAttachments.get(i);
				// A map entry "name@tag[split:,]url.@tag[ext:map]" loses its suffix and is split
				// into name and openUrlStr.
				if (attachment.endsWith(".@tag[ext:map]")) {
					String tmp_path=attachment.replace(".@tag[ext:map]", "");
					String[] tmp=tmp_path.split("@tag\\[split\\:,\\]");
					String name=tmp[0];
					String openUrlStr=tmp[1];
					attachmentJSONObject=new JSONObject();
					attachmentJSONObject.put("name", name);
					attachmentJSONObject.put("openUrlStr", openUrlStr);
				}else if (attachment.startsWith("@tag[json:attachment]")) {
					String json_str=attachment.replaceFirst("@tag\\[json\\:attachment\\]", "");
					attachmentJSONObject =new JSONObject(json_str);
				}else {
					attachmentJSONObject=new JSONObject();
					attachmentJSONObject.put("filePath", attachment);
				}
				if (attachmentJSONObject!=null) {
					attachments.put(attachmentJSONObject);
				}
			}
			json.put("attachments", attachments);
			json.put("numCount",attachments.length());
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}


		// The recipient name comes from the first contact matching the formatted number, or is
		// empty when none matches.
		ArrayList<ContentValues> messages = new ArrayList<ContentValues>();
		for(String dest :address){
			ArrayList<MyContactItem2> contacts =  contactDBAdapter.getContactByFormattedNumber(dest);
			String contactsName;
			if(contacts.size()==0){
				contactsName = "";
			}else{
				contactsName = contacts.get(0).getDisplayName();
			}
			ContentValues values =  new ContentValues();
			values.put("sid", sid);
			values.put("thread_id", thread_id);
			values.put("address", dest);
			values.put("contactname", contactsName);
			values.put("date", date);
			values.put("subject", subject);
			values.put("content", content);
			values.put("attachments", json.toString());
			values.put("read", read?1:0);
			values.put("type", type);
			messages.add(values);
		}
		// Rows are written before the broadcast, so receivers of CREATE_MESSAGE_BROADCAST can
		// already find them by thread id.
		ArrayList<Long> ids = mDataBaseAdapter.insertMessage3s(messages);
		if(ids==null){
			return -1;
		}else{
			sendMessageSendingBroadcase(address,thread_id);
			return 0;
		}
	}

	private void sendMessageSendingBroadcase(String[] addrs,int thread_id){
		Intent broadcastIntent=new Intent(CreateMessageActivity2.CREATE_MESSAGE_BROADCAST);
		broadcastIntent.putExtra("des_addresses", addrs);
		broadcastIntent.putExtra("thread_id", thread_id);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * A single recipient always gets thread id 0; several recipients get the smallest positive id
	 * not used by any stored message.
	 */
	private int getUnusedThreadId(){
		int thread_id;
		if(selectedNumbers.size()>1){
			// several receivers: take the smallest thread_id not yet in use
			HashSet<Integer> set = new HashSet<Integer>();
			
			ArrayList<MyMessageItem3> messages = mDataBaseAdapter.getMessage3sBySelection("thread_id>0");
			for(MyMessageItem3 m : messages){
				set.add(m.getThreadId());
			}
			
			// For example stored ids {1, 2, 4} give 3; an empty table gives 1. The loop ends
			// because the set is finite.
			for(int i=1;true;i++){
				if(!set.contains(i)){
					thread_id = i;
					break;
				}
			}

		}else{
			thread_id = 0;
		}
		return thread_id;
	}

	/**
	 * Turns typed or autocompleted text into recipient chips, then clears the field.
	 */
	private TextWatcher contactsTextWatcher=new TextWatcher(){
		@Override
		public void afterTextChanged(Editable arg0) {
			String s=arg0.toString();
			// Both ASCII and full-width commas end an entry; "123,456," splits into "123" and
			// "456", each formatted, named from the contact database if possible and selected.
			if(s.endsWith(",")||s.endsWith("，")){
				String[] numbers= s.split("[,，]");
				for(String number:numbers){
					if (number.length()!=0) {
						String curNumber=PhoneNumberFormater.format(number, CreateMessageActivity2.this.getBaseContext());
						String curName=ContactsUtils.getContactNameByNumber(curNumber, contactDBAdapter);
						if (curName==null) {
							curName=curNumber;
						}
						selectContact(curNumber, curName);
					}
				}
				// Clearing fires this watcher again with empty text, which matches neither branch.
				arg0.clear();
			}else if (s.endsWith(")")) {
				// Handles text of the form "name(number)": "Ann(555)" gives name "Ann" and number
				// "555" after formatting, split at the last "(".
				String curName=s.substring(0, s.lastIndexOf('('));
				String curNumber=PhoneNumberFormater.format(s.substring(s.lastIndexOf('(')+1, s.length()-1), CreateMessageActivity2.this.getBaseContext());
				selectContact(curNumber, curName);
				arg0.clear();
			}
		}
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
		}

	};

	@Override
	protected void onDestroy() {
		// Releases in reverse of onCreate: the location receiver, any pending timer, the
		// autocomplete cursor (changeCursor closes the old one) and both databases.
		this.unregisterReceiver(myLocationReceiver);
		if(locationTimer != null){
			locationTimer.cancel();
			locationTimer = null;
		}
		((ContactListAdapter)contacts.getAdapter()).changeCursor(null);
		mDataBaseAdapter.close();
		contactDBAdapter.close();
		super.onDestroy();
	}

	/**
	 * Adds a recipient once per number; a duplicate number is ignored even with a different name.
	 * The chip's tag is the number, which the removal dialog uses to find both the view and the
	 * list index.
	 */
	public void selectContact(String number,String name){
		//判断重复
		if (!this.selectedNumbers.contains(number)) {
			// The chip and the name list use the display form from PhoneNumberFormater.forshow,
			// not the raw name.
			String tname= PhoneNumberFormater.forshow(name);
			selectedPeople.add(0,tname);
			selectedNumbers.add(0,number);
			LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			final View view=inflater.inflate(R.layout.createmessage_contactitem, null);
			TextView contactuser=(TextView)view.findViewById(R.id.createmessage_contactitem_username);
			contactuser.setText(tname);
			view.setTag(number);
			contactuser.setOnClickListener(new AdapterView.OnClickListener(){
				@Override
				public void onClick(View v) {
					contactButtonClicked=view;
					showDialog(DIALOG_SELECTED_CONTACT_CLICKED);	
				}
			});
			selectedContactsContainer.addView(view,0);
			selectedContactsContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Contacts are handled first; every other successful result yields at most one attachment path
	 * that is stored and previewed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==INTENT_PICKCONTACTS&&resultCode==Activity.RESULT_OK) {
			ArrayList<String> contactNumbers=data.getStringArrayListExtra("numbers");
			ArrayList<String> contactNames=data.getStringArrayListExtra("names");
			// Numbers and names are paired by index, stopping at the shorter list.
			for(int i=0; (i<contactNumbers.size())  && (i<contactNames.size()); i++){
				String number = contactNumbers.get(i);
				String name = contactNames.get(i);
				selectContact(number, name);
			}
		}else {
			String path=null;
			
			if (requestCode==INTENT_PICKPICTURE && resultCode==Activity.RESULT_OK) {
				// Retrieve the selected image from the intent response
				Uri chosenImage = data.getData();
				// Pull the referenced image from the MediaStore
				Cursor c=MediaStore.Images.Media.query(getContentResolver(),chosenImage,new String[]{MediaStore.Images.Media.TITLE,MediaStore.Images.Media.DISPLAY_NAME,MediaStore.Images.Media.DATA}); 
				// Managed cursor, so the activity closes it with its own lifecycle; index 2 is the
				// DATA path.
				startManagingCursor(c); 
				if(c.moveToFirst()){ 
					// Retrieve information from the current result set of query results
					path= c.getString(2);
				}
			}else if(requestCode==INTENT_TAKEPHOTO && resultCode==Activity.RESULT_OK){
				// the photo was written to the prepared path
				path = takePhotoPath;
			}else if ((requestCode==INTENT_PICKFILE||requestCode==INTENT_PICKATTACHMENTS) && resultCode==Activity.RESULT_OK) {
				// Retrieve file/attachment path
				path=data.getStringExtra("path");
			}else if ((requestCode==INTENT_STARTRECORDER) && resultCode==Activity.RESULT_OK) {
				// Retrieve the recording's file path
				Cursor cursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.TITLE,MediaStore.Images.Media.DISPLAY_NAME,MediaStore.Images.Media.DATA}, MediaStore.MediaColumns._ID + " = ?", new String[]{data.getData().getPathSegments().get(data.getData().getPathSegments().size()-1)}, null); 
				// The recorder's result Uri ends with the audio item's id, which is looked up in
				// external audio media to get its file path.
				if (cursor!=null) {
					CreateMessageActivity2.this.startManagingCursor(cursor);
					if(cursor.moveToFirst()){
						path= cursor.getString(2);
					}
				}
			}
			
			if (path!=null) {
				selectedAttachments.add(path);
				onSelectedFile(path);
			}
		}
	}

	/**
	 * Builds the cached dialogs for showDialog; the removal dialogs act on whichever view was last
	 * clicked.
	 */
	@Override
	protected Dialog onCreateDialog(int id) { 
		Dialog dialog=null;  
		switch (id) {  
		case DIALOG_SELECTED_CONTACT_CLICKED:  
			dialog = new AlertDialog.Builder(this)  
			.setTitle(this.getResources().getString(R.string.contacts_operation))  
			.setItems(new String[] {this.getResources().getString(R.string.contacts_operation_remove) },  
					new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(  
						DialogInterface dialog, int which) {  
					// The tag is the phone number, so it finds both the chip and its index in
					// selectedNumbers; the same index is removed from selectedPeople to keep the
					// two lists aligned.
					String tag=contactButtonClicked.getTag().toString();
					View view=selectedContactsContainer.findViewWithTag(tag);
					if (view!=null) {
						selectedContactsContainer.removeView(view);
						int deleteIndex=selectedNumbers.indexOf(tag);
						// 需注意，默认为插入在头部，故号码数组和姓名数组亦为反序
						if(deleteIndex>=0){
							selectedNumbers.remove(deleteIndex);
							selectedPeople.remove(deleteIndex);
						}
					}
				}  
			}).create();  
			break;
		// Item order maps to the switch below: picture, camera, file, attachment picker, sound
		// recording, current location.
		case DIALOG_SELECT_ATTACHMENT:
			dialog = new AlertDialog.Builder(this)
			.setTitle(this.getResources().getString(R.string.new_message_add_attachment))
			.setItems(new String[]{
					this.getResources().getString(R.string.new_message_select_picture),
					this.getResources().getString(R.string.new_message_take_picture),
					this.getResources().getString(R.string.new_message_select_file),
					this.getResources().getString(R.string.new_message_select_attachment),
					this.getResources().getString(R.string.new_message_sound_recording),
					this.getResources().getString(R.string.new_message_my_position)
			}, 
			new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(  
						DialogInterface dialog, int which) {  
					switch (which) {
					case 0:
						Intent intent1=new Intent();
						intent1.setType("image/*");
						intent1.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intent1,INTENT_PICKPICTURE);
						break;
					case 1:
						// Photos are written to a folder under external storage, created if
						// missing, named by the current time in milliseconds plus ".jpg".
						String mPath= Environment.getExternalStorageDirectory().getAbsolutePath()+SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_CAMERA); 
						File file=new File(mPath);
						if(!file.exists()){
							file.mkdirs();
						}
						takePhotoPath=file.getAbsolutePath()+"/"+new Date().getTime()+".jpg";
						Log.i("YouX.in Messenger:CreateMessageActivity", "takePhotoPath:"+takePhotoPath);
						Intent intent2=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent2.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(takePhotoPath))); 
						intent2.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
						startActivityForResult(intent2,INTENT_TAKEPHOTO);
						break;
					case 2:
						Intent intent3=new Intent(CreateMessageActivity2.this,FileExplorerActivity.class);
						startActivityForResult(intent3,INTENT_PICKFILE);
						break;
					case 3:
						Intent intent4=new Intent(CreateMessageActivity2.this,SelectAttachmentActivity.class);
						startActivityForResult(intent4,INTENT_PICKATTACHMENTS);
						break;
					case 4:
						Intent intent5=new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
						startActivityForResult(intent5,INTENT_STARTRECORDER);
						break;
					case 5:
						// Shows a non-cancelable spinner while LocationService runs; it is hidden
						// when ActionHandler gets a location result.
						showProgressDialog("",getResources().getString(R.string.location_service_finding_position));
						startService(new Intent(CreateMessageActivity2.this, LocationService.class));
						// If no location broadcast arrives within 10000 ms, the timer thread calls
						// checkLocation to use whatever location is already stored.
						locationTimer = new Timer(false);
						
						locationTimer.schedule(new TimerTask() {
							public void run() {
								//若10秒钟没有收到位置广播，则检测本地存储的地址
								checkLocation();
							}
						}, 10000);
					break;
						
					default:
						break;
					}
				}  
			}).create();
			break;
		case DIALOG_SELECTED_ATTACHMENT_CLICKED:
			dialog = new AlertDialog.Builder(this)  
			.setTitle(this.getResources().getString(R.string.new_message_delete_attachment))  
			.setItems(new String[] {this.getResources().getString(R.string.new_message_remove) },  
					new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(  
						DialogInterface dialog, int which) {  
					// The tag is the full encoded attachment string, so the matching row and the
					// first equal entry in selectedAttachments are removed.
					String tag=attachmentClicked.getTag().toString();
					View view=selectedAttachmentsContainer.findViewWithTag(tag);
					if (view!=null) {
						selectedAttachmentsContainer.removeView(view);
						selectedAttachments.remove(tag);
					}
				}  
			}).create();
			break;
		// Face images are read from the "face1" asset folder; a tapped cell's tag is its file
		// name.
		case DIALOG_SELECT_FACE:
			LayoutInflater inflater=LayoutInflater.from(this);
			final GridView gridview=(GridView)inflater.inflate(R.layout.face, null);
			gridview.setAdapter(new FaceAdapter(this));
			final Dialog faceDialog=new AlertDialog.Builder(this).setTitle(this.getResources().getString(R.string.new_message_add_expression)).setView(gridview).create();
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							String face_name=arg1.getTag().toString();
							faceDialog.dismiss();
							// Appends an img tag resolved through imageGetter, so the editor shows
							// an ImageSpan that getMessageContent later turns back into markup.
							message.getText().append(Html.fromHtml("<img src='face1/"+face_name+"'/>",imageGetter,null));
						}
					}
			);
			dialog=faceDialog;
			break;
		}
		return dialog;  
	}

	/**
	 * Rebuilds the message as text with each emoticon ImageSpan replaced by "<img src='...'/>"
	 * using the span's source, so the receiving side can restore the images.
	 */
	public String getMessageContent(){
		ImageSpan[] imageSpans = this.message.getText().getSpans(0, this.message.getText().length(), ImageSpan.class);
		String messageStr;
		if (imageSpans==null||imageSpans.length==0) {
			messageStr = this.message.getText().toString();
		}else {
			messageStr = this.message.getText().toString();

			for (ImageSpan imageSpan : imageSpans) {
				// The text under a span is the placeholder that Html.fromHtml inserted for the img
				// tag; replaceFirst swaps one such occurrence per span.
				String splitter= message.getText().toString().substring(this.message.getText().getSpanStart(imageSpan),this.message.getText().getSpanEnd(imageSpan));  
				messageStr = messageStr.replaceFirst(splitter, "<img src='"+imageSpan.getSource()+"'/>");		
			}
		}
		return messageStr;
	}

	/**
	 * Adds one preview row for an attachment string, with an icon or thumbnail and a name, tagged
	 * with the string so the removal dialog can find it.
	 */
	private void onSelectedFile(String path) {
		LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view=inflater.inflate(R.layout.createmessage_attachmentitem, null);
		ImageView preview =(ImageView)view.findViewById(R.id.create_message_attachment_preview);
		TextView filename=(TextView)view.findViewById(R.id.create_message_attachment_name);

		// Map entries show the part before "@tag[split:,]" as their name and an icon picked by
		// FileUtils.getIcon from the tagged path.
		if (path.endsWith(".@tag[ext:map]")) {
			String tmp_path=path.replace(".@tag[ext:map]", "");
			String[] tmp=tmp_path.split("@tag\\[split\\:,\\]");
			String name=tmp[0];
			int resource =FileUtils.getIcon(path);
			preview.setImageResource(resource);
			filename.setText(name);
			view.setTag(path);
			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					attachmentClicked=v;
					showDialog(DIALOG_SELECTED_ATTACHMENT_CLICKED);			
				}
			});
			this.selectedAttachmentsContainer.addView(view);
		}else {
			if (path.startsWith("@tag[json:attachment]")) {
				String json_str=path.replaceFirst("@tag\\[json\\:attachment\\]", "");
				JSONObject attachmentJSONObject;
				try {
					attachmentJSONObject = new JSONObject(json_str);
					// A JSON attachment with openUrlStr is shown as a map; otherwise a thumbPath
					// file is preferred, then a decoded image from filePath, then a file icon.
					if(attachmentJSONObject.has("openUrlStr")){
						int resource =FileUtils.getIcon(attachmentJSONObject.getString("name")+".@tag[ext:map]");
						preview.setImageResource(resource);
					}else{

						if (attachmentJSONObject.has("thumbPath")) {
							File thumbFile = new File(attachmentJSONObject.getString("thumbPath"));
							if(thumbFile.exists()){
								Bitmap oldbitmap = BitmapFactory.decodeFile(attachmentJSONObject.getString("thumbPath"));
								// Previews are always scaled to 96x96 pixels, whatever the source
								// size.
								Bitmap bitmap = Bitmap.createScaledBitmap(oldbitmap, 96, 96, true);
								preview.setImageBitmap(bitmap);
							}else{
								File filePath = new File(attachmentJSONObject.getString("filePath"));
								String filename2 = filePath.getName();
								if(filePath.exists() && (filename2.toLowerCase().endsWith(".jpg") || filename2.toLowerCase().endsWith(".png") || filename2.toLowerCase().endsWith(".gif"))){
									try {
										BitmapFactory.Options options=new BitmapFactory.Options();
										// For example a 700000-byte image exceeds K500 but not M1,
										// so it is decoded at 1/4 scale in each dimension before
										// the 96x96 scaling.
										if(filePath.length() > M4){
											options.inSampleSize = 16;
										}else if (filePath.length() > M1) {
											options.inSampleSize = 8;
										}else if (filePath.length() > K500) {
											options.inSampleSize = 4;
										}else if (filePath.length() > K100) {
											options.inSampleSize = 2;
										}
										Bitmap oldbitmap = BitmapFactory.decodeFile(attachmentJSONObject.getString("filePath"),options);
										Bitmap bitmap = Bitmap.createScaledBitmap(oldbitmap, 96, 96, true);
										preview.setImageBitmap(bitmap);
									} catch (Exception e) {
										e.printStackTrace();
										return;
									}
								}else{
									int resource =FileUtils.getIcon(attachmentJSONObject.getString("filePath"));
									preview.setImageResource(resource);
								}
							}
						}else{

							File filePath = new File(attachmentJSONObject.getString("filePath"));
							String filename2 = filePath.getName();
							if(filePath.exists() && (filename2.toLowerCase().endsWith(".jpg") || filename2.toLowerCase().endsWith(".png") || filename2.toLowerCase().endsWith(".gif"))){
								try {
									BitmapFactory.Options options=new BitmapFactory.Options();
									if(filePath.length() > M4){
										options.inSampleSize = 16;
									}else if (filePath.length() > M1) {
										options.inSampleSize = 8;
									}else if (filePath.length() > K500) {
										options.inSampleSize = 4;
									}else if (filePath.length() > K100) {
										options.inSampleSize = 2;
									}
									Bitmap oldbitmap = BitmapFactory.decodeFile(attachmentJSONObject.getString("filePath"),options);
									Bitmap bitmap = Bitmap.createScaledBitmap(oldbitmap, 96, 96, true);
									preview.setImageBitmap(bitmap);
								} catch (Exception e) {
									e.printStackTrace();
									return;
								}
							}else{
								int resource =FileUtils.getIcon(attachmentJSONObject.getString("filePath"));
								preview.setImageResource(resource);
							}
						
						}
					}
					filename.setText(attachmentJSONObject.getString("name"));
				} catch (JSONException e) {
					e.printStackTrace(); 
					return;
				}
			}else {
				// Plain paths show a thumbnail only when the file exists and ends in .jpg, .png or
				// .gif (any case); other files get a type icon and their file name.
				File filePath = new File(path);
				String filename2 = filePath.getName();
				if(filePath.exists() && (filename2.toLowerCase().endsWith(".jpg") || filename2.toLowerCase().endsWith(".png") || filename2.toLowerCase().endsWith(".gif"))){
					try {
						BitmapFactory.Options options=new BitmapFactory.Options();
						if(filePath.length() > M4){
							options.inSampleSize = 16;
						}else if (filePath.length() > M1) {
							options.inSampleSize = 8;
						}else if (filePath.length() > K500) {
							options.inSampleSize = 4;
						}else if (filePath.length() > K100) {
							options.inSampleSize = 2;
						}
						Bitmap oldbitmap = BitmapFactory.decodeFile(path,options);
						Bitmap bitmap = Bitmap.createScaledBitmap(oldbitmap, 96, 96, true);
						preview.setImageBitmap(bitmap);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}else{
					int resource =FileUtils.getIcon(filePath);
					preview.setImageResource(resource);
				}
				filename.setText(filename2);
			}
			// The row's tag must equal the stored attachment string exactly, because removal
			// searches both the container and the list by it.
			view.setTag(path);
			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					attachmentClicked=v;
					showDialog(DIALOG_SELECTED_ATTACHMENT_CLICKED);			
				}
			});
			this.selectedAttachmentsContainer.addView(view);
		}
	}

	/**
	 * Autocomplete source over the phone contacts: dropdown rows read "name(number)", while
	 * choosing one writes "number," into the field, which the comma branch of the watcher turns
	 * into a chip.
	 */
	static public class ContactListAdapter extends CursorAdapter implements Filterable {
		private ContentResolver mContent;
		public ContactListAdapter(Context context, Cursor c) {
			super(context, c);
			mContent = context.getContentResolver();
		}
		@Override
		public View newView(Context context,Cursor cursor,ViewGroup parent) {
			final LayoutInflater inflater =LayoutInflater.from(context);
			final View view=inflater.inflate(android.R.layout.simple_dropdown_item_1line,parent,false);
			((TextView)view).setTextColor(context.getResources().getColor(R.color.black));
			return view;
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view).setText(cursor.getString(1)+"("+cursor.getString(2)+")");
		}
		/**
		 * The trailing comma is what makes a chosen suggestion become a recipient at once.
		 */
		@Override
		public String convertToString(Cursor cursor) { 
			return cursor.getString(2)+",";
		}

		/**
		 * Builds a GLOB pattern from the typed text, matched against the uppercased display name
		 * or the number; results are ordered by number.
		 */
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			if (getFilterQueryProvider() != null) { 
				return getFilterQueryProvider().runQuery(constraint); 
			} 
			StringBuilder expr = new StringBuilder(); 
			// A star is placed after the third character and at the end: "ab" gives "AB*", and
			// "abcdef" gives "ABC*DEF*". GLOB is case-sensitive, hence UPPER on the name and an
			// uppercased pattern.
			if(constraint.length()<=3){
				expr.append(constraint.toString()).append("*");	
			}else {
				expr.append(constraint.subSequence(0, 3)).append("*")
				.append(constraint.subSequence(3, constraint.length())).append("*");
			}
			String expr_str=expr.toString().toUpperCase();
			StringBuilder buffer = null; 
			String[] args = null; 
			if (constraint != null) { 
				buffer = new StringBuilder(); 
				buffer.append("UPPER("); 
				buffer.append(Phones.DISPLAY_NAME); 
				buffer.append(") GLOB ?"); 
				buffer.append(" or "); 
				buffer.append(Phones.NUMBER); 
				buffer.append(" GLOB ?"); 
				args = new String[] { expr_str, expr_str }; 
			} 

			return mContent.query(Phones.CONTENT_URI, CONTACTS_PROJECTION, buffer == null ? null : buffer.toString(), args, Phones.NUMBER + " ASC"); 
		} 
	}

	/**
	 * Grid adapter over the face assets; the position doubles as item and id, and each cell's tag
	 * is the asset file name read back by the dialog's click listener.
	 */
	public class FaceAdapter extends BaseAdapter {
		private Context mContext; 
		private String[] faces = null;
		public FaceAdapter(Context c) { 
			mContext = c;
			try {
				faces = getAssets().list("face1");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public int getCount() { 
			return faces.length;
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) { 
				imageView = new ImageView(mContext);
				imageView.setAdjustViewBounds(true);
				imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.WRAP_CONTENT, GridView.LayoutParams.WRAP_CONTENT));
			} else { 
				imageView = (ImageView) convertView; 
			} 
			
			// Each call decodes the asset again, including when a recycled view is reused.
			String face_name=faces[position];
			
			Bitmap bitmap =getImageFromAssetFile("face1/"+face_name);
			imageView.setImageBitmap(bitmap);
			imageView.setTag(face_name); 
			return imageView; 
		}
	}

	/**
	 * Returns null when the asset cannot be opened or decoded, which leaves the cell without an
	 * image.
	 */
	private Bitmap getImageFromAssetFile(String fileName) { 
		Bitmap image = null; 
		try {
			AssetManager am = getAssets(); 
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is); 
			is.close();
		} catch (Exception e) { 

		}
		return image; 

	}
	
	/**
	 * Reuses one non-cancelable spinner dialog, changing only its message, and shows it only if it
	 * is not already showing.
	 */
	private void showProgressDialog(String title, String content){
		if(mProgressDialog == null){
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
		}

		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(content);
		if(!mProgressDialog.isShowing()){
			mProgressDialog.show();
		}
	}

	private void hideProgressDialog(){
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}	
	}
	

	public static final int CREATEMESSAGE_RESULT_SUCCESS = 1;
	public static final int CREATEMESSAGE_RESULT_CANCEL = 2;
	public static final int CREATEMESSAGE_RESULT_FAILED = 3;

	
	/**
	 * Picks the message by counts: needPay 0 gives the free text; recipientCount 5 with needPay 2
	 * fills the template with 3, 3 and 2; otherwise the pay text with needPay. OK posts
	 * ACTION_FINISH.
	 */
	private void confirmSuccess(int needPay, int recipientCount){
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}

		String str = "";
		if(needPay==0){
			str = getResources().getString(R.string.new_message_confirm_message_free);
		}else if(recipientCount>needPay){
			str = String.format(getResources().getString(R.string.new_message_confirm_message_in_recievers),(recipientCount-needPay),(recipientCount-needPay),needPay);
		}else{
			str = String.format(getResources().getString(R.string.new_message_confirm_message_need_pay),needPay);
		}			
		AlertDialog.Builder builder = new AlertDialog.Builder(CreateMessageActivity2.this);
		builder.setMessage(str);
		builder.setPositiveButton(getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				Message m = ActionHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("action", ACTION_FINISH);
				m.setData(b);
				ActionHandler.sendMessage(m);
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * Shows the description in an alert whose OK button only closes it; the activity stays open.
	 */
	private void confirmFailed(String description){
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(CreateMessageActivity2.this);
		builder.setMessage(description);
		builder.setPositiveButton(getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){}
		});
		builder.create();
		builder.show();
	}

	
	
	/**
	 * Values of the "action" int in a message's Bundle; ActionHandler switches on it.
	 */
	public static final int ACTION_SHOW_PROGRESS=1;
	public static final int ACTION_HIDE_PROGRESS=2;
	public static final int ACTION_CONFIRM_SUCCESS=3;
	public static final int ACTION_FINISH=4;
	public static final int ACTION_CONFIRM_FAILED=5;
	private static final int ACTION_GET_LOCATION_PROGRESS = 6;
	private static final int ACTION_GET_LOCATION_ERROR = 7;
	private static final int ACTION_GET_LOCATION_COMPLETE = 8;

	/**
	 * Created with the activity, so its messages run on the main thread; checkLocation may run on
	 * the timer thread, and posting here keeps dialog and view work off that thread.
	 */
	private final Handler ActionHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int action = msg.getData().getInt("action");
			switch (action) {
			case ACTION_SHOW_PROGRESS:
				String title = msg.getData().getString("title");
				String content = msg.getData().getString("content");
                showProgressDialog(title, content);
                break;
			case ACTION_HIDE_PROGRESS:
                hideProgressDialog();
                break;
            case ACTION_CONFIRM_SUCCESS:
			    // "mmscount" is passed as confirmSuccess's needPay and "count" as its
			    // recipientCount.
			    int count = msg.getData().getInt("count");
			    int mmscount = msg.getData().getInt("mmscount");
                confirmSuccess(mmscount, count);
                break;
            case ACTION_FINISH:
            	CreateMessageActivity2.this.setResult(CreateMessageActivity2.CREATEMESSAGE_RESULT_SUCCESS);
            	CreateMessageActivity2.this.finish();
                break;
            case ACTION_CONFIRM_FAILED:
                String description = msg.getData().getString("description");
                confirmFailed(description);
                break;
            case ACTION_GET_LOCATION_ERROR:
            	hideProgressDialog();
            	String description2 = msg.getData().getString("description");
                confirmFailed(description2);
                break;
            // Builds a map attachment from the location text in "description" and stores and
            // previews it like any other attachment.
            case ACTION_GET_LOCATION_COMPLETE:
            	hideProgressDialog();
				SimpleDateFormat datef=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String createdAt = datef.format(new Date());
				String description3 = msg.getData().getString("description");
				
				// Layout: label and local time, then "@tag[split:,]", then a map query URL with
				// the encoded time and label, then "@", the location text and ".@tag[ext:map]",
				// which onSelectedFile and prepareMessagesForSend split back into name and URL.
				String path = getResources().getString(R.string.new_message_my_position)+"("+createdAt+")"+"@tag[split:,]"+"http://maps.google.com/maps?q="+URLEncoder.encode(createdAt+"("+getResources().getString(R.string.new_message_my_position)+")")+"@"+description3+".@tag[ext:map]";
				
				selectedAttachments.add(path);
				onSelectedFile(path);
			default:
				break;
			}
		}
	};
	

	/**
	 * On the location broadcast it cancels the fallback timer so checkLocation runs once from here
	 * and not again from the timer.
	 */
	private class LocationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.weltatia.android.LOCATION_BROADCAST".equals(intent.getAction())) {
				if(locationTimer != null){
					locationTimer.cancel();
					locationTimer = null;
				}
				checkLocation();
			}
		}
	}

	private LocationReceiver myLocationReceiver;
	private Timer locationTimer;

	/**
	 * Stops LocationService, then reports the stored GPS location if present, else the network
	 * location, else an error; "found" means a stored string other than "".
	 */
	private void checkLocation(){
		stopService(new Intent(CreateMessageActivity2.this, LocationService.class));
		String gpsLocString = GlobalSharePreference.getString(CreateMessageActivity2.this, GlobalSharePreference.GPS_LOCATION);
		String netLocString = GlobalSharePreference.getString(CreateMessageActivity2.this, GlobalSharePreference.NETWORK_LOCATION);

		if (gpsLocString.equals("")) {
			if (netLocString.equals("")) {
				Message m = ActionHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("action", ACTION_GET_LOCATION_ERROR);
				b.putString("description", getResources().getString(R.string.location_service_cannot_find_position));
				m.setData(b);
				ActionHandler.sendMessage(m);
			}else {
				Message m = ActionHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("action", ACTION_GET_LOCATION_COMPLETE);
				b.putString("description", netLocString);
				m.setData(b);
				ActionHandler.sendMessage(m);
			}
		}else {
			Message m = ActionHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("action", ACTION_GET_LOCATION_COMPLETE);
			b.putString("description", gpsLocString);
			m.setData(b);
			ActionHandler.sendMessage(m);
		}
	}
}
