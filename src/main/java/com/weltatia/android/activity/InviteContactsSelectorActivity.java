/*
 * Lets the user pick contacts, read through ContactModel, and sends them the invite_content text
 * through SendMessageService. onCreate opens ContactDBAdapter, builds the model on it, and starts
 * a loader thread that fills allContacts. ActionHandler then runs, on the main thread, the load
 * result and each send callback, chosen by the "action" code in the message bundle.
 * selectedNumbers and selectedNames are parallel lists kept index-aligned. onDestroy waits for the
 * loader before closing the database.
 */
package com.weltatia.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.weltatia.android.po.MyMessageItem;
import com.weltatia.android.service.SendMessageService;
import com.weltatia.android.utils.PhoneNumberFormater;

import java.util.ArrayList;
import java.util.List;

public class InviteContactsSelectorActivity extends Activity {
	private TextView textBack;
	private TextView textTitle;
	private TextView textSend;
	
	/**
	 * Values for the "action" key read by ActionHandler.
	 */
	public final static int ACTION_GET_CONTACT = 1;
	private static final int ACTION_CONFIRM_FAILED = 2;
	private static final int ACTION_CONFIRM_SUCCESS = 3;
	private static final int ACTION_SHOW_PROGRESS = 4;
	
	/**
	 * Filled by the loader thread; the adapter reads it only after ACTION_GET_CONTACT is handled.
	 */
	private List<ContactItem> allContacts = new ArrayList<ContactItem>();
	private ArrayList<String> selectedNumbers = new ArrayList<String>();
	/**
	 * Parallel to selectedNumbers: entry i is the display name for number i, so both are always
	 * added and removed together.
	 */
	private ArrayList<String> selectedNames = new ArrayList<String>();
	
	private ListView contactsListView = null;
	
	private ProgressDialog mProgressDialog = null;
	private ContactModel contactModel;
	private ContactDBAdapter contactDBAdapter;
	/**
	 * Kept so onDestroy can join it.
	 */
	private Thread loader;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.selectcontacts);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.back2_title);
        
        textTitle = (TextView)findViewById(R.id.back2_title_text);
        textTitle.setText(getResources().getString(R.string.title_select_contacts));
                
        contactsListView = (ListView)findViewById(R.id.contact_list);
        contactsListView.setItemsCanFocus(true);
        
        textBack = (TextView)findViewById(R.id.back2_title_back);
        textBack.setOnClickListener(textBackButtonClicked);
        
        textSend = (TextView)findViewById(R.id.back2_title_button);
        textSend.setOnClickListener(textSendButtonClicked);
        textSend.setText(getResources().getString(R.string.title_send));
        textSend.setEnabled(false);
        textSend.setVisibility(View.INVISIBLE);
        
        // The DB adapter must be open before initModels hands it to ContactModel. It is closed in
        // onDestroy, once the loader is done.
        initDBAdapters();
        openDBAdapters();
        
        initModels();
        
        loadContactsAsyn();
	}
	
	private void initDBAdapters(){
		contactDBAdapter = new ContactDBAdapter(this);
	}
	
	private void openDBAdapters(){
		contactDBAdapter.open();
	}
	
	private void closeDBAdapters(){
		contactDBAdapter.close();
	}
	
	private void initModels(){
		contactModel = new ContactModel(this);
		contactModel.init(contactDBAdapter);
	}

	
    @Override
	protected void onDestroy() {
    	// The spinner is dismissed before the possibly blocking join.
    	hideProgressDialog();
    	try {
    		// Blocks until init has finished reading through contactModel, so the adapter is not
    		// closed under it.
    		loader.join();
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    	closeDBAdapters();
		super.onDestroy();
	}

	private View.OnClickListener textBackButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			InviteContactsSelectorActivity.this.finish();
		}
    };
    
    private View.OnClickListener textSendButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			
			String content = getResources().getString(R.string.invite_content);
			// get(0) is reached only when Send is enabled, which requires at least one selection;
			// "a","b" become "a,b" with no trailing comma.
			StringBuilder  sendToStrBuilder = new StringBuilder (selectedNumbers.get(0));
			for(int i=1;i<selectedNumbers.size();i++){
				sendToStrBuilder.append(","+selectedNumbers.get(i));
			}
			
			String sendToStr = sendToStrBuilder.toString();

			SendMessageService sendSMSService=new SendMessageService();
			// The callbacks do no view work themselves; each posts a message so the dialogs are
			// handled on the main thread.
			sendSMSService.sendMessage(InviteContactsSelectorActivity.this, sendToStr, content, new SendMessageService.ISendMessageStatus(){
				@Override
				public void onStartSend() {
				}

				@Override
				public void onProgress(int progress, String description) {
					// Each progress report updates the one dialog that showProgressDialog keeps in
					// mProgressDialog.
					Message msg = ActionHandler.obtainMessage();
	    			Bundle b = new Bundle();
	    			b.putInt("action", ACTION_SHOW_PROGRESS);
	    			// The title is sent but not used by showProgressDialog; only the content is
	    			// shown.
	    			b.putString("title", "");
	    			b.putString("content", description);
	    			msg.setData(b);
					ActionHandler.sendMessage(msg);
				}

				@Override
				public void onError(int result, String description) {
					Message msg = ActionHandler.obtainMessage();
	    			Bundle b = new Bundle();
	    			b.putInt("action", ACTION_CONFIRM_FAILED);
	    			b.putString("description", description);
	    			msg.setData(b);
					ActionHandler.sendMessage(msg);
				}

				@Override
				public void onComplete(int result, ArrayList<MyMessageItem> mymessages, int mmsCount, int count) {
					Message msg = ActionHandler.obtainMessage();
	    			Bundle b = new Bundle();
	    			b.putInt("action", ACTION_CONFIRM_SUCCESS);
	    			msg.setData(b);
					ActionHandler.sendMessage(msg);
				}
				
			});
		}	
    };

    private void loadContactsAsyn(){
		showProgressDialog(getResources().getString(R.string.contacts_selecter_dialog_title), 
						   getResources().getString(R.string.contacts_selecter_dialog_content));
		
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
    
    /**
     * Each contact's number serves as both displayNumber and number, and isMvShareFriend is set to
     * false.
     */
    private void init(){  
		ArrayList<MyContactItem2> items = contactModel.getContacts(null);
		for(int i=0;i<items.size();i++){
			String number = items.get(i).getNumber();
			String name = items.get(i).getDisplayName();
			allContacts.add(new ContactItem(name,number,number,false));
		}
	}
    
    private final Handler ActionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
    		
    		int action = msg.getData().getInt("action");
    		
    		switch(action){
				case ACTION_GET_CONTACT:
					contactsListView.setAdapter(new ContactAdapter(InviteContactsSelectorActivity.this,R.layout.contactitem,allContacts));
					hideProgressDialog();
					break;
				// A send error dismisses the spinner and shows the callback's description in an
				// alert.
				case ACTION_CONFIRM_FAILED:
					String description = msg.getData().getString("description");
					confirmFailed(description);
					break;
                case ACTION_CONFIRM_SUCCESS:
                	hideProgressDialog();
                	// Success reuses confirmFailed to dismiss the spinner and show the
                	// invite_been_sent text.
                	confirmFailed(getResources().getString(R.string.invite_been_sent));
					break;
                case ACTION_SHOW_PROGRESS:
                	String title = msg.getData().getString("title");
                	String content = msg.getData().getString("content");
                	showProgressDialog(title,content);
                	break;
                	
    		}
    	}
	};
	
	private void showProgressDialog(String title, String content){
		// The dialog is created once and reused, so later progress reports only change its
		// message.
		if ( mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);  
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		mProgressDialog.setMessage(content);  
		// Shows the dialog only if it is not already up, so repeated progress reports do not stack
		// dialogs.
		if ( !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}
	
	private void hideProgressDialog(){
		if ( mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Dismisses any spinner and shows the description in an alert whose only button just closes
	 * it.
	 */
	private void confirmFailed(String description){
		if ( mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(description);
		builder.setPositiveButton(getResources().getString(R.string.alert_dialog_ok),
                new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
                });
		builder.create();
		builder.show();
	}

    private class ContactAdapter extends ArrayAdapter<ContactItem> {
		
		public ContactAdapter(Context context, int rid, List<ContactItem> contacts) {
	        super(context, rid, contacts);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ContactItem item = allContacts.get(position);
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.contactitem, null);
			
			CheckBox checkbox = (CheckBox)view.findViewById(R.id.contact_select);
			// When the trimmed name equals the number, the formatted number is shown once;
			// otherwise the text is "name(formatted number)".
			if (item.displayName.trim().equals(item.number)){
				checkbox.setText(PhoneNumberFormater.forshow(item.number));
			}else{
				checkbox.setText(item.displayName+"("+PhoneNumberFormater.forshow(item.number)+")");
			}
			
			if ( item.isMvShareFriend ) {
				checkbox.setTextColor(Color.GREEN);
			}
			
			if ( selectedNumbers.contains(item.number) ) {
				checkbox.setChecked(true);
			} else {
				checkbox.setChecked(false);
			}
			
			// The whole item is the tag so the listener can rebuild both the number and the name.
			checkbox.setTag(item);

			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					ContactItem item=(ContactItem)buttonView.getTag();
					String number = item.number;
					String name;
					// The name is chosen by the same trimmed comparison; forshow is applied to the
					// display name as well.
					if (item.displayName.trim().equals(item.number)){
						name = PhoneNumberFormater.forshow(item.number);
					}else{
						name = PhoneNumberFormater.forshow(item.displayName);
					}
					if ( isChecked ) {
						if ( selectedNumbers.contains(number) ) {
							return;
						}
												
						selectedNumbers.add(number);
						selectedNames.add(name);
						
					} else {
						if ( !selectedNumbers.contains(number) ) {
							return;
						} 
						
						// Using one index for both lists keeps names aligned with numbers.
						int index=selectedNumbers.indexOf(number);
						selectedNumbers.remove(index);
						selectedNames.remove(index);
					}
					
					// Send is visible and enabled exactly while at least one number is selected.
					if ( selectedNumbers.size() == 0 ) {
						textSend.setVisibility(View.INVISIBLE);
						textSend.setEnabled(false);
					} else {
						textSend.setVisibility(View.VISIBLE);
						textSend.setEnabled(true);
					}
				}
			});
			
			return view;
		}	
	}
    
    /**
     * Row data for one contact; number is the value that is selected and sent to.
     */
    private class ContactItem {
		public String displayName = null;
		public String displayNumber = null;
		public String number = null;
		public boolean isMvShareFriend = false;
		
		public ContactItem(String displayName,String displayNumber,String number,boolean isMvShareFriend){
			this.displayName = displayName;
			this.displayNumber = displayNumber;
			this.number = number;
			this.isMvShareFriend = isMvShareFriend;
		}
    }
}
