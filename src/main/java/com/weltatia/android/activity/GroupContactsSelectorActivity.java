/*
 * Shows the phone contacts of one group as a checkbox list and forwards the chosen numbers to
 * CreateMessageActivity2 as a comma-joined "sendTo" extra. The group id and name come from the
 * intent extras "groupId" and "groupName". A worker thread fills allContacts and then posts
 * ACTION_GET_CONTACT to ActionHandler, which installs the adapter and dismisses the spinner on the
 * main thread. selectedNumbers is shared between the row checkboxes, which add and remove numbers,
 * and the OK button, which is visible and enabled only while the list is non-empty.
 */
package com.weltatia.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import com.weltatia.android.po.SystemContactPhone;
import com.weltatia.android.utils.ContactsUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupContactsSelectorActivity extends Activity {
	private TextView textBack;
	private TextView textTitle;
	private TextView textOK;
	
	/**
	 * Action code carried in the message bundle under "action".
	 */
	public final static int ACTION_GET_CONTACT = 1;
			
	/**
	 * Stays -1 when the extra is absent; passed unchanged to ContactsUtils.
	 */
	private int groupId = -1;
	private String groupName = null;
	private List<SystemContactPhone> allContacts = new ArrayList<SystemContactPhone>();
	
	/**
	 * Numbers ticked so far, in tick order and without duplicates.
	 */
	private ArrayList<String> selectedNumbers = new ArrayList<String>();
	
	private ListView contactsListView = null;
	private ProgressDialog mProgressDialog = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.selectcontacts);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.back2_title);
        
        groupId = getIntent().getIntExtra("groupId", -1);
        groupName = getIntent().getStringExtra("groupName");
        
        textTitle = (TextView)findViewById(R.id.back2_title_text);
        textTitle.setText(groupName);
                
        contactsListView = (ListView)findViewById(R.id.contact_list);
        contactsListView.setItemsCanFocus(true);
        
        textBack = (TextView)findViewById(R.id.back2_title_back);
        textBack.setOnClickListener(textBackButtonClicked);
        
        textOK = (TextView)findViewById(R.id.back2_title_button);
        textOK.setOnClickListener(textOKButtonClicked);
        textOK.setText(getResources().getString(R.string.select_contacts_ok));
        // OK stays hidden and disabled until the first box is ticked.
        textOK.setEnabled(false);
        textOK.setVisibility(View.INVISIBLE);
        
        loadContactsAsyn(groupId);
	}
	
	private View.OnClickListener textBackButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			GroupContactsSelectorActivity.this.finish();
		}
    };
    
    private View.OnClickListener textOKButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//拼接手机号码
			StringBuilder sb = new StringBuilder();
			// Every number is followed by a comma, so two picks give "123,456," with a trailing
			// comma.
			for(String number:selectedNumbers){
				sb.append(number).append(",");
			}
			
			// A new activity is started instead of returning a result, and this one finishes so
			// Back does not return here.
			Intent i = new Intent(GroupContactsSelectorActivity.this,CreateMessageActivity2.class);
			i.putExtra("sendTo", sb.toString());
			startActivity(i);
			GroupContactsSelectorActivity.this.finish();
		}
    };
        
    private void loadContactsAsyn(final int groupId){
		showProgressDialog(getResources().getString(R.string.group_contact_selector_wait), 
						   getResources().getString(R.string.group_contact_selector_load_contacts));
		
		// The contacts query runs off the main thread; views are touched only once the handler
		// receives the message.
		new Thread(new Runnable() {
			@Override
			public void run() {
				init(groupId);
				
				Message msg = ActionHandler.obtainMessage();
    			Bundle b = new Bundle();
    			b.putInt("action", ACTION_GET_CONTACT);
    			msg.setData(b);
				ActionHandler.sendMessage(msg);
			}
		}).start();
	}
    
    private void init(int groupId){
    	// Replaces the list reference on the worker thread; the adapter reads it only after
    	// ACTION_GET_CONTACT is handled.
    	allContacts = ContactsUtils.getSystemPhonesByGroupId(this,groupId);
    }
    
    /**
     * Created during field initialisation on the main thread, so handleMessage runs there; action
     * codes it does not know are ignored.
     */
    private final Handler ActionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
    		
    		int action = msg.getData().getInt("action");
    		
    		switch(action){
				case ACTION_GET_CONTACT:
					contactsListView.setAdapter(new ContactAdapter(GroupContactsSelectorActivity.this,R.layout.contactitem,allContacts));
					hideProgressDialog();
					break;
    		}
    	}
	};
	
	private void showProgressDialog(String title, String content){
		// Each call builds a new non-cancelable spinner and keeps it in mProgressDialog for
		// hideProgressDialog.
		mProgressDialog = new ProgressDialog(this);  
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		mProgressDialog.setMessage(content);  
		mProgressDialog.show();
	}
	
	private void hideProgressDialog(){
		if ( mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

    private class ContactAdapter extends ArrayAdapter<SystemContactPhone> {
		
		public ContactAdapter(Context context, int rid, List<SystemContactPhone> contacts) {
	        super(context, rid, contacts);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Reads allContacts directly; it is the same list given to super, so positions match.
			SystemContactPhone item = allContacts.get(position);
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.contactitem, null);
			
			CheckBox checkbox = (CheckBox)view.findViewById(R.id.contact_select);
			//设置显示的名字，格式为 名字(手机号码)
			checkbox.setText(item.peopleName+"("+item.displayNumber+")");
			//将实际的手机号码作为复选框的Tag
			checkbox.setTag(item.number);
			
			// Rows are inflated afresh, so the checked state is restored from selectedNumbers
			// before the listener is attached; setting it first does not fire the listener.
			if ( selectedNumbers.contains(item.number) ) {
				checkbox.setChecked(true);
			} else {
				checkbox.setChecked(false);
			}

			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					String number = buttonView.getTag().toString();
					
					if ( isChecked ) {
						// These early returns keep the list free of duplicates and skip the button
						// update when nothing changed.
						if ( selectedNumbers.contains(number) ) {
							return;
						}
												
						selectedNumbers.add(number);
						
					} else {
						if ( !selectedNumbers.contains(number) ) {
							return;
						} 
						
						// Removes by index so only the first matching entry goes.
						int index=selectedNumbers.indexOf(number);
						selectedNumbers.remove(index);
					}
					
					// OK is shown and enabled exactly while at least one number is selected.
					if ( selectedNumbers.size() == 0 ) {
						textOK.setEnabled(false);
						textOK.setVisibility(View.INVISIBLE);
					} else {
						textOK.setEnabled(true);
						textOK.setVisibility(View.VISIBLE);
					}
				}
			});
			
			return view;
		}	
	}

}
