/*
 * Lets the user pick phone numbers from three sections (recent contacts, friends and device
 * contacts) and returns the picks to the caller. onCreate opens the contact database, builds the
 * model on it and starts a background thread that fills allContacts. That thread then posts
 * ACTION_GET_CONTACT to ActionHandler, which attaches the list adapter and dismisses the progress
 * dialog. Checkbox changes keep selectedNumbers and selectedNames in step. OK puts both lists into
 * the launching Intent as "numbers" and "names" with RESULT_OK. Back just finishes.
 */
package com.weltatia.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.weltatia.android.R;
import com.weltatia.android.db.adapter.ContactDBAdapter;
import com.weltatia.android.model.ContactModel;
import com.weltatia.android.po.MyContactItem2;
import com.weltatia.android.service.UserService;
import com.weltatia.android.utils.PhoneNumberFormater;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContactsSelecterActivity extends Activity {
	
	private ProgressDialog mProgressDialog;
	private ContactModel contactModel;
	
	private TextView textTitle;
	private TextView textBack;
	private TextView textOK;
	private ListView contactsListView;
	
	private List<ContactItem> allContacts = new ArrayList<ContactItem>();
	
	/**
	 * selectedNumbers and selectedNames are parallel lists: index i of each belongs to the same
	 * contact. The checkbox listener adds to both or removes from both at the same index, which
	 * keeps them aligned.
	 */
	private ArrayList<String> selectedNumbers = new ArrayList<String>();
	private ArrayList<String> selectedNames = new ArrayList<String>();
	
	private ContactDBAdapter contactDBAdapter;
	private Thread loader;

	private View.OnClickListener textBackButtonClicked = new View.OnClickListener() {
		public void onClick(View v) {
			ContactsSelecterActivity.this.finish();
		}
	};
	
	/**
	 * Reuses the Intent that started this activity as the result, so any extras the caller sent
	 * come back along with the two lists.
	 */
	private View.OnClickListener textOKButtonClicked = new View.OnClickListener() {
		public void onClick(View v) {
			
			Intent i = getIntent();
			
			Bundle b = new Bundle();
			b.putStringArrayList("numbers", selectedNumbers);
			b.putStringArrayList("names", selectedNames);
			i.putExtras(b);
			
			ContactsSelecterActivity.this.setResult(RESULT_OK, i);
			ContactsSelecterActivity.this.finish();
		}
	};
	
	private class ContactAdapter extends ArrayAdapter<ContactItem> {

		public ContactAdapter(Context context, int rid, List<ContactItem> contacts) {
			super(context, rid, contacts);
		}
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
        	// Reads from allContacts directly; it is the same list passed to the adapter, so
        	// positions match.
        	final ContactItem item = allContacts.get(position);
        	
        	// convertView is ignored and a fresh view is inflated on every call. Because of this,
        	// no checkbox keeps a listener or tag from an earlier row.
        	LayoutInflater inflater = (LayoutInflater)getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        	
        	View newView = null;
        	
        	// A displayNumber of "@num" marks a section header row built in init; it gets a plain
        	// title instead of a checkbox.
        	if(item.displayNumber.equals("@num")) {
        		TextView head = (TextView) inflater.inflate(R.layout.header, null);
        		head.setText(item.displayName);
        		newView = head;
        	} else {
        		newView = inflater.inflate(R.layout.contactitem, null);
        		
        		CheckBox checkbox = (CheckBox)newView.findViewById(R.id.contact_select);
        		
        		// init falls back to the number as the name when no contact name is found, so such
        		// rows show only the formatted number. Other rows show "Name(number)".
        		if(item.displayName.trim().equals(item.number)) {
        			checkbox.setText(PhoneNumberFormater.forshow(item.number));
        		} else {
        			checkbox.setText(item.displayName + "(" + PhoneNumberFormater.forshow(item.number) + ")");
        		}
        		
        		if(item.isMvShareFriend) {
        			checkbox.setTextColor(Color.GREEN);
        		}
        		// The checked state is set before the listener is attached, so restoring it never
        		// runs the add/remove logic. A number picked in the recent section also shows
        		// checked in the friends section, because both rows hold the same number.
        		if(selectedNumbers.contains(item.number)) {
        			checkbox.setChecked(true);
        		} else {
        			checkbox.setChecked(false);
        		}
        		
        		checkbox.setTag(item);
        		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						ContactItem item = (ContactItem) buttonView.getTag();
						String number = item.number;
						String name;
						if(item.displayName.trim().equals(item.number)) {
							name = PhoneNumberFormater.forshow(item.number);
						} else {
							name = PhoneNumberFormater.forshow(item.displayName);
						}
						if(isChecked) {
							// Ignores a number already selected, for example through another
							// section's row, so the parallel lists never hold duplicates.
							if(selectedNumbers.contains(number)) {
								return;
							}
							selectedNumbers.add(number);
							selectedNames.add(name);
						} else {
							if(!selectedNumbers.contains(number)) {
								return;
							}
							// Removes by the number's index so the matching name at the same
							// position goes with it.
							int index = selectedNumbers.indexOf(number);
							selectedNumbers.remove(index);
							selectedNames.remove(index);
						}
						// The OK button is hidden and disabled whenever nothing is selected, and
						// shown again from the first selection.
						if(selectedNumbers.size() == 0) {
							textOK.setEnabled(false);
							textOK.setVisibility(View.INVISIBLE);
						} else {
							textOK.setEnabled(true);
							textOK.setVisibility(View.VISIBLE);
						}
					}
				});
        	}
        	
            return newView;
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title feature must be requested before setContentView. setFeatureInt can only
		// set the title layout after the content is in place.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.selectcontacts);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.back2_title);
		
		textTitle = (TextView) findViewById(R.id.back2_title_text);
		textTitle.setText(getResources().getString(R.string.title_select_contacts));
		
		textBack = (TextView) findViewById(R.id.back2_title_back);
		textBack.setOnClickListener(textBackButtonClicked);
		
		textOK = (TextView) findViewById(R.id.back2_title_button);
		textOK.setOnClickListener(textOKButtonClicked);
		textOK.setText(getResources().getString(R.string.select_contacts_ok));
		textOK.setEnabled(false);
		textOK.setVisibility(View.INVISIBLE);
		
		contactsListView = (ListView) findViewById(R.id.contact_list);
		contactsListView.setItemsCanFocus(true);
		
		// Order matters: the adapter is created, opened, and then handed to the model.
		// loadContactsAsyn must come last because the loader reads through contactModel.
		initDBAdapters();
		openDBAdapters();
		initModels();
		
		loadContactsAsyn();
	}

	private void initDBAdapters() {
		contactDBAdapter = new ContactDBAdapter(this);
	}
	
	private void openDBAdapters() {
		contactDBAdapter.open();
	}
	
	private void closeDBAdapters() {
		contactDBAdapter.close();
	}
	
	private void initModels() {
		contactModel = new ContactModel(this);
		contactModel.init(contactDBAdapter);
    }
	
	@Override
	protected void onDestroy() {
		// The loader reads through contactModel, so the database stays open until it is done.
		hideProgressDialog();
		try {
			// Blocks the main thread until the loader thread ends, so closeDBAdapters never runs
			// while init is still querying.
			loader.join();
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
		closeDBAdapters();
		super.onDestroy();
	}
	
	private void loadContactsAsyn() {
		showProgressDialog(	getResources().getString(R.string.contacts_selecter_dialog_title),
							getResources().getString(R.string.contacts_selecter_dialog_content));
		
		// The thread only appends to allContacts. The adapter is attached by the handler after
		// init returns, so the list is complete before it is shown.
		loader = new Thread(new Runnable() {
			@Override
			public void run() {
				init();
				Message msg = ActionHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("action", ACTION_GET_CONTACT);
				msg.setData(b);
				ActionHandler.sendMessage(msg);
			}
		});
		loader.start();
	}
	
	private void init() {
		
		String display_name = null;
		
		// Each section starts with a header item whose number fields are "@num"; the "false" flag
		// is the same for every item built here.
		allContacts.add(new ContactItem(getResources().getString(R.string.contacts_list_latestcontacts), "@num", "@num", false));
    	ArrayList<String> lastContacts = UserService.getLastContacts();
    	int i;
    	// Walks the recent list from its end to its start, so its last entry is displayed first.
    	for(i = lastContacts.size()-1; i>=0; i--) {
    		String number = PhoneNumberFormater.format(lastContacts.get(i), this);
    		// Looks up the name by the formatted number; the number itself is shown when no
    		// contact matches.
    		display_name = contactModel.getContactNameByFormattedNumber(number, null);
    		if(display_name == null) {
    			display_name = number;
    		}
    		allContacts.add(new ContactItem(display_name, number, number, false));
    	}
    	
    	allContacts.add(new ContactItem(getResources().getString(R.string.contacts_list_friends), "@num", "@num", false));
    	// Friends come from a HashSet, so their display order is whatever the set iterates in.
    	HashSet<String> friendNumbers = UserService.getFriends();
    	for(String num : friendNumbers) {
    		String number = PhoneNumberFormater.format(num, this);
    		display_name = contactModel.getContactNameByFormattedNumber(number, null);
    		if(display_name == null) {
    			display_name = number;
    		}
    		allContacts.add(new ContactItem(display_name, number, number, false));
    	}
    	
    	allContacts.add(new ContactItem(getResources().getString(R.string.contacts_list_contacts), "@num", "@num", false));
    	// Device contacts are added with their stored name and number as is, without formatting or
    	// the number fallback used above.
    	ArrayList<MyContactItem2> items = contactModel.getContacts(null);
    	for(i = 0; i<items.size(); i++) {
    		String number = items.get(i).getNumber();
    		String name = items.get(i).getDisplayName();
    		allContacts.add(new ContactItem(name, number, number, false));
    	}
	}
	
	private void showProgressDialog(String title, String content) {
		mProgressDialog = new ProgressDialog(this);
		// Not cancelable: only the handler or onDestroy dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setTitle(title);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(content);
		mProgressDialog.show();
	}
	
	private void hideProgressDialog() {
		if(mProgressDialog != null)
			mProgressDialog.dismiss();
	}
	
	private class ContactItem {
		
		public String displayName = null;
		public String displayNumber = null;
		public String number = null;
		public boolean isMvShareFriend = false;
		
		public ContactItem(String displayName, String displayNumber, String number, boolean isMvShareFriend) {
			this.displayName = displayName;
			this.displayNumber = displayNumber;
			this.number = number;
			this.isMvShareFriend = isMvShareFriend;
		}
		
	}
	
	/**
	 * Value stored under the "action" key of the loader's message.
	 */
	public static final int ACTION_GET_CONTACT = 1;
	
	// handles displaying contact list
	private final Handler ActionHandler = new Handler() {
		
		@Override
		public void handleMessage(android.os.Message msg) {
			Bundle b = msg.getData();
			int action = b.getInt("action");
			switch(action) {
			case ACTION_GET_CONTACT:
				// Runs on the thread that created the handler, so the adapter is set from there
				// rather than from the loader thread.
				contactsListView.setAdapter(new ContactAdapter(ContactsSelecterActivity.this, R.layout.contactitem, allContacts));
				hideProgressDialog();
				break;
			default:
				break;
			}
		}
		
	};
	
}
