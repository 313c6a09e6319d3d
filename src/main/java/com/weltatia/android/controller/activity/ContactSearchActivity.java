/*
 * Shows contacts matching a system search query and lets the user open a chat, send an invitation
 * or call from a result. onCreate opens the message and contact database adapters, hands them to
 * the models, builds the title bar and list, then runs handleIntent; onNewIntent repeats this for
 * later search intents. doSearch turns the query into SQL LIKE patterns, asks ContactModel for
 * matches and refills the list. A tap goes straight to MessageSessionActivity, while a long press
 * caches the item and shows a dialog whose ItemLongClickedListener acts on that cached item.
 */
package com.weltatia.android.controller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.weltatia.android.R;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.db.adapter.ContactDBAdapter;
import com.weltatia.android.model.ContactModel;
import com.weltatia.android.model.MessageModel;
import com.weltatia.android.po.ContactSearchListItem;
import com.weltatia.android.po.MyContactItem2;
import com.weltatia.android.view.ContactSearchListView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactSearchActivity extends Activity {

	private TextView backButton;
	private TextView titleTextView;
	private ContactSearchListView listView;
	
	private MyMessageDataBaseAdapter messageDBAdapter;
	private ContactDBAdapter contactDBAdapter;
	
	private ContactModel contactModel;
	MessageModel messageModel;
	
	private static final int DIALOG_ITEM_LONG_CLICKED = 1;
	
	/**
	 * Set by onLongClicked just before the dialog is shown and read by ItemLongClickedListener
	 * when an option is picked, so it always holds the last item long-pressed.
	 */
	ContactSearchListItem cachedLongClickedItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must come before setContentView, and the custom title layout can
		// only be set with setFeatureInt after the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.contact_search);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.back_title);
		
		
		// Adapters are opened before initModels because each model is initialised with an open
		// adapter; onDestroy closes the same two.
		initDBAdapters();
		openDBAdapters();
		
		initModels();
		
		initTitleView();
		initContentView();
		
		// Runs last because doSearch writes into listView, which initContentView has just looked
		// up.
		handleIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls return the newest search intent instead of the one
		// that created the activity.
		setIntent(intent);
		
		handleIntent(intent);
	}
	
	@Override
	protected void onDestroy() {
		closeDBAdapters();
		super.onDestroy();
	}
	
	private void initDBAdapters()
	{
		messageDBAdapter=new MyMessageDataBaseAdapter(this);
		contactDBAdapter=new ContactDBAdapter(this);
	}
	
	private void openDBAdapters()
	{
		messageDBAdapter.open();
		contactDBAdapter.open();
	}
	
	private void closeDBAdapters()
	{
		messageDBAdapter.close();
		contactDBAdapter.close();
	}
	
	private void initModels()
	{
		messageModel=new MessageModel(this);
		messageModel.init(messageDBAdapter);
		contactModel=new ContactModel(this);
		contactModel.init(contactDBAdapter);
	}
	
	private void initTitleView() {
		titleTextView = (TextView) findViewById(R.id.back_title_text);
		backButton = (TextView) findViewById(R.id.back_title_back);
		titleTextView.setText(getResources().getString(
				R.string.contact_search_title));
		backButton.setOnClickListener(onBackButtonClicked);
	}

	private void initContentView() {
		listView = (ContactSearchListView) findViewById(R.id.contact_search_listview);

		listView.init(onListItemClicked);
	}

	private View.OnClickListener onBackButtonClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}

	};

	private ContactSearchListView.IClickItem onListItemClicked = new ContactSearchListView.IClickItem() {

		@Override
		public void onClicked(int position, Object obj) {
			//点击后进入聊天界面
			ContactSearchListItem item=(ContactSearchListItem)obj;
			// The chat screen receives its members as a one-element array holding the formatted
			// number, and finish closes the search screen so going back skips it.
			Intent sessionIntent=new Intent(ContactSearchActivity.this,MessageSessionActivity.class);
			String[] membersVector=new String[]{item.getFormattedNumber()};
			sessionIntent.putExtra("members_vector", membersVector);
			startActivity(sessionIntent);
			
			finish();
		}

		@Override
		public void onLongClicked(int position, Object obj) {
			//点击 按住后弹出窗口，提供可操作内容
			cachedLongClickedItem=(ContactSearchListItem)obj;
			// onCreateDialog builds this dialog only the first time and the activity reuses it
			// later; it still acts on the right contact because the listener reads
			// cachedLongClickedItem when an option is clicked.
			showDialog(DIALOG_ITEM_LONG_CLICKED);
		}

	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch(id)
		{
		// Any other id leaves dialog null.
		case DIALOG_ITEM_LONG_CLICKED:
			dialog=getItemLongClickedDialog();
			break;
		}
		return dialog;
	}
	
	private Dialog getItemLongClickedDialog()
	{
		
		// The order of these three labels must match cases 0, 1 and 2 in
		// ItemLongClickedListener.onClick.
		return new AlertDialog.Builder(this)   
		.setTitle(getResources().getString(R.string.main_contact_long_click_title))
		.setItems(new String[] {
					getResources().getString(R.string.main_contact_long_click_send),
					getResources().getString(R.string.main_contact_long_click_invite),
					getResources().getString(R.string.main_contact_long_click_call)}
                , new ItemLongClickedListener(this))      
		.create(); 
	}
	
	private void handleIntent(Intent intent)
	{
		// Only search intents trigger a query; any other action leaves the list as it is.
		if("android.intent.action.SEARCH".equals(intent.getAction()))
		{
			String queryStr=intent.getStringExtra(SearchManager.QUERY);
			doSearch(queryStr);
		}
	}
	
	private void doSearch(String queryStr)
	{
		// Every non-whitespace character is prefixed with %, so the name pattern matches those
		// characters in order with anything between them; for "Al 12" this gives %A%l%1%2%.
		Pattern pattern=Pattern.compile("\\S");
		Matcher matcher=pattern.matcher(queryStr);
		StringBuilder nameSB=new StringBuilder();
		while(matcher.find())
		{
			nameSB.append("%").append(matcher.group(0));
		}
		nameSB.append("%");
		
		// The number pattern keeps only the digits as one run, so "Al 12" gives %12%.
		matcher=Pattern.compile("[0-9]").matcher(queryStr);
		StringBuilder numberSB=new StringBuilder();
		numberSB.append("%");
		while(matcher.find())
		{
			numberSB.append(matcher.group(0));
		}
		numberSB.append("%");
		
		String nameLike=null;
		// Length 1 means the name pattern is only % (no non-whitespace input) and length 2 means
		// the number pattern is %% (no digits); either case passes null instead of a match-all
		// pattern, so a query of "Al" searches by name %A%l% alone.
		if(nameSB.length()!=1)
		{
			nameLike=nameSB.toString();
		}
		String numberLike=null;
		if(numberSB.length()!=2)
		{
			numberLike=numberSB.toString();
		}
		
		ArrayList<MyContactItem2> items=contactModel.getContactsByNameLikeOrNumberLike(nameLike, numberLike, null);
		
		ArrayList<ContactSearchListItem> listItems=new ArrayList<ContactSearchListItem>();
		// Each match is copied into a list row with its display name and number; that number is
		// what the click and dialog handlers later send on.
		for(MyContactItem2 item:items)
		{
			ContactSearchListItem listItem=new ContactSearchListItem();
			listItem.setDisplayName(item.getDisplayName());
			listItem.setFormattedNumber(item.getNumber());
			
			listItems.add(listItem);
		}
		
		// The old results are cleared first so a new search replaces, rather than extends, the
		// list.
		listView.clearList();
		listView.addItems(listItems);
		listView.notifyDataSetChanged();
	}

	//-------------------------------------------------------------------------------------------------
	// Handles the send / invite / call options of the long-click dialog, by item index
	private class ItemLongClickedListener implements
	DialogInterface.OnClickListener {
		
		private ContactSearchActivity activity;
		
		public ItemLongClickedListener(ContactSearchActivity activity)
		{
			this.activity=activity;
		}
		
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			switch (which) {
			case 0:
				// Opens the chat like a plain tap but also passes an empty edit_message extra, and
				// unlike a tap the search screen stays open.
				Intent sessionIntent=new Intent(activity,MessageSessionActivity.class);
				String[] membersVector=new String[]{cachedLongClickedItem.getFormattedNumber()};
				sessionIntent.putExtra("members_vector", membersVector);
				sessionIntent.putExtra("edit_message", "");
				activity.startActivity(sessionIntent);
				break;
			case 1:
				Intent sendIntent=new Intent(activity,InviteActivity.class);
				sendIntent.putExtra("phone_number", cachedLongClickedItem.getFormattedNumber());
				activity.startActivity(sendIntent);
				break;
			case 2:
				// ACTION_CALL places the call at once instead of opening the dialer, and Android
				// requires the CALL_PHONE permission for it.
				Intent in = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+cachedLongClickedItem.getFormattedNumber()));
				activity.startActivity(in);
				break;
			default:	
				break;
			}
		}
	}
}
