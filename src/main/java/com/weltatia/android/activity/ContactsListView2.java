/*
 * A ListView that shows contacts in captioned sections (latest contacts, friends, groups and phone
 * contacts) through one SectionedAdapter. Each refresh method rebuilds its own list, wraps it in a
 * new ArrayAdapter and hands it to putSection, which posts the put to ActionHandler. getContacts,
 * resetContactsList and refreshContacts then send an action 1 message to the same handler, which
 * attaches the sectioned adapter once the queued puts have run. Taps read the row's tag: a
 * SystemContactGroup goes to IClickItem with list index 1 and anything else goes as its string
 * with index 0. Long taps on group rows do nothing.
 */
package com.weltatia.android.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltatia.android.R;
import com.weltatia.android.db.adapter.ContactDBAdapter;
import com.weltatia.android.po.CommonContactItem;
import com.weltatia.android.po.SystemContactGroup;
import com.weltatia.android.po.SystemContactPhone;
import com.weltatia.android.service.UserService;
import com.weltatia.android.utils.BitmapUtils;
import com.weltatia.android.utils.ContactsUtils;
import com.weltatia.android.utils.PhoneNumberFormater;
import com.weltatia.android.utils.SystemEnvironment;
import com.weltatia.android.utils.UnicodeReader;
import com.weltatia.android.view.SectionedAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ContactsListView2 extends ListView {
	
	/**
	 * MyGroupAdapter.getView reads this list by position, so it must stay the same list that
	 * adapter was built with; refreshGroupsList replaces both together.
	 */
	private ArrayList<SystemContactGroup> myGroups;
	/**
	 * Rebuilt by refreshFriendsList and sorted by displayNumber before it is shown.
	 */
	private ArrayList<SystemContactPhone> friends;
	private ArrayList<SystemContactPhone> myCommonContacts;
	private ArrayList<SystemContactPhone> myRecentContacts;
	
	/**
	 * position is the list position given by the AdapterView, listIndex is 1 for a group row and 0
	 * for a number row, and o is the SystemContactGroup or the number string.
	 */
	public interface IClickItem {		
		public void onClick(int position,int listIndex,Object o);
		
		public void onLongClick(int position,int listIndex,Object o);
	}
	
	/**
	 * Stays null until setOnClickContactsItem is called, and both item listeners call it without a
	 * check, so it must be set before the first tap.
	 */
	private IClickItem iClickItem;	

	/**
	 * Used to inflate rows and headers; getHeaderView casts it to Activity, so the view must be
	 * built with an Activity context.
	 */
	private Context context;
	
	public ContactsListView2(Context c) {
		super(c);
		context = c;
		init();
	}
	
	public ContactsListView2(Context c, AttributeSet attrs) {
		super(c, attrs);
		context = c;
		init();
	} 

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view, and runs
	 * posted runnables and messages there in the order they were queued. Only action 1 does
	 * anything: setting sectionedAdpater again makes the list re-read every section put so far.
	 */
	private final Handler ActionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int action = msg.getData().getInt("action");
			if(action == 1){
				setAdapter(sectionedAdpater);
			}			
		}
	};
	
	/**
	 * Each caller in this class passes 0 as itemCount.
	 */
	public interface IGetContacts{
		public void onGet(int itemCount);
	}
	
	private OnItemLongClickListener onContactsListItemLongClicked = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.i("YouX.in Messenger:ContactsListView", "long click:"+position);
			
			// Group rows are consumed with no action; returning true below also keeps a normal
			// click from firing after the long press.
			if(view.getTag() instanceof SystemContactGroup){
				
			}else{
				// Contact rows carry their number string as tag, set by the three contact
				// adapters.
				String number = view.getTag().toString();
				Log.i("YouX.in Messenger:ContactsListView", "long click number:"+number);
				iClickItem.onLongClick(position,0,number);
			}
			
			return true;
		}
	};
	
	/**
	 * 第一层listView点击事件   list：  最近联系人列表    好友列表   通信录列表    群组列表
	 */
	private OnItemClickListener onMyContactsListItemClicked = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {			
			
			Log.i("YouX.in Messenger:ContactsListView", "click:"+position);
			
			// Only MyGroupAdapter tags its rows with a SystemContactGroup, so this branch means a
			// group row.
			if(view.getTag() instanceof SystemContactGroup){
				
				SystemContactGroup sc = (SystemContactGroup) view.getTag();
				iClickItem.onClick(position,1,sc);
			}else{
				String number = view.getTag().toString();
				Log.i("YouX.in Messenger:ContactsListView", "click number:"+number);
				iClickItem.onClick(position,0,number);
			}			
		}		
	};
	
	/**
	 * Called from both constructors, so every instance has both listeners from the start.
	 */
	public void init(){
		
		this.setOnItemClickListener(onMyContactsListItemClicked);
		this.setOnItemLongClickListener(onContactsListItemLongClicked);
	}
	
	public void setOnClickContactsItem(IClickItem iClickItem){
		this.iClickItem = iClickItem;
	}
	
	/**
	 * 通过adapter的putSection放入各自的名字和adapter，造成最终列表的显示。
	 */
	SectionedAdapter sectionedAdpater = new SectionedAdapter() {

		@Override
		protected View getHeaderView(String caption, int index, View convertView,
				ViewGroup parent) {
			// A recycled header is reused as it is, so the header layout's root must be a
			// TextView; otherwise a new one is inflated and only its caption is set.
			TextView result = (TextView) convertView;
			if (convertView == null) {
				result = (TextView) ((Activity) context).getLayoutInflater()
						.inflate(R.layout.header, null);
			}
			result.setText(caption);
			return result;
		}
	};
	
	/**
	 * Rows are rebuilt synchronously, but the sections are put and the adapter attached later by
	 * the handler. onGet(0) can therefore run before the list shows the new data.
	 */
	public void getContacts(final Context context,final ContactDBAdapter contactDBAdapter,final IGetContacts iGetContacts){
		
		refreshLatestContactsList(context,contactDBAdapter);
		refreshFriendsList(context,contactDBAdapter);			
		refreshGroupsList();			
		refreshCommonContactsList(context,contactDBAdapter);
		
		// The handler runs messages in queue order, so this action 1 runs after the four puts
		// posted by the refreshes above.
		Message msg = ActionHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("action", 1);
		msg.setData(b);
		ActionHandler.sendMessage(msg);
		
		if(iGetContacts != null){			
			iGetContacts.onGet(0);
		}
	}
	
	/**
	 * Same as getContacts, but first reloads the system contacts into the database so the phone
	 * contacts section reflects the current address book.
	 */
	public void resetContactsList(final Context context,final ContactDBAdapter contactDBAdapter,final IGetContacts iGetContacts){

		/**
		 * 重新从系统获取通信录
		 */
		ContactsUtils.setMyContactsInDatabase(context, contactDBAdapter);
		refreshLatestContactsList(context,contactDBAdapter);
		refreshFriendsList(context,contactDBAdapter);
		refreshGroupsList();				
		refreshCommonContactsList(context,contactDBAdapter);
		
		Message msg = ActionHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("action", 1);
		msg.setData(b);
		ActionHandler.sendMessage(msg);
		
		if(iGetContacts != null){			
			iGetContacts.onGet(0);
		}
	}

	/**
	 * Rebuilds every section except groups; no groups section is put, so the sectioned adapter
	 * keeps the one it already holds.
	 */
	public void refreshContacts(final Context context,final ContactDBAdapter contactDBAdapter,final IGetContacts iGetContacts){
		
		refreshLatestContactsList(context,contactDBAdapter);
		refreshFriendsList(context,contactDBAdapter);
		refreshCommonContactsList(context,contactDBAdapter);
		
		Message msg = ActionHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("action", 1);
		msg.setData(b);
		ActionHandler.sendMessage(msg);
		
		if(iGetContacts != null){			
			iGetContacts.onGet(0);
		}
	}
	
	/**
	 * Reads doc/pin.txt into pyMap, builds one row per common contact from contactDBAdapter, sorts
	 * the rows and puts them as the friends section. If reading the asset fails, it returns early,
	 * leaving friends and the shown section as they were.
	 */
	public void refreshFriendsList(final Context context,final ContactDBAdapter contactDBAdapter){
		
		HashMap<String, String> pyMap = new HashMap<String, String>();
		
		BufferedReader br = null;
		try {			
			InputStream input = context.getAssets().open("doc/pin.txt");	
			br = new BufferedReader(new UnicodeReader(input, Charset.defaultCharset().name()));						
			
			// Lines alternate key and value: lines "k1", "v1", "k2" give k1 mapped to "v1" and k2
			// mapped to null, because the last readLine returns null.
			for ( ; ; ) {
				String k = br.readLine();
				if (k == null) break;	
				String v = br.readLine();
				pyMap.put(k, v);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			if(br != null){
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
		
		friends = new ArrayList<SystemContactPhone>();
		
		ArrayList<CommonContactItem> commonContacts = contactDBAdapter.getCommonContacts();
		
		for(CommonContactItem item:commonContacts){

			SystemContactPhone contact = new SystemContactPhone();
			// The number is formatted before the name lookup, so the lookup, the tag and
			// displayNumber all use the formatted form.
			contact.number = PhoneNumberFormater.format(item.getNumber(), context);
			String display_name = ContactsUtils.getContactNameByNumber(contact.number,contactDBAdapter);
			// Name precedence is the contact name found for the number, then the nickname, then
			// the number itself, with empty strings treated like null. For example, no contact
			// name and nickname "Bo" give peopleName "Bo".
			if(display_name == null || display_name.length() == 0){
				if(item.getNickname()==null || item.getNickname().length() == 0){
					contact.peopleName = contact.number;
				}else{
					contact.peopleName = item.getNickname();
				}							
			}else{
				contact.peopleName = display_name;
			}
			
			// displayNumber is the sort key. If the name's first character maps to "X" and the
			// number is "555", it becomes "X555"; an unmapped first character leaves the name
			// itself as the key.
			if(pyMap.containsKey(contact.peopleName.substring(0, 1))){
				contact.displayNumber = pyMap.get(contact.peopleName.substring(0, 1)) + contact.number;
			}else{
				contact.displayNumber = contact.peopleName;
			}
						
			friends.add(contact);
		}
		// Orders keys starting with "YX:" first, then all others, and keys starting with "+" last.
		// Within a group the order is String order, ignoring case. Example: "+86", "b", "YX:1", "a" sort to
		// "YX:1", "a", "b", "+86".
		Collections.sort(friends, new Comparator<SystemContactPhone>() {
			@Override
			public int compare(SystemContactPhone lhs, SystemContactPhone rhs) {
				if(lhs.displayNumber.startsWith("+")){
					if(!rhs.displayNumber.startsWith("+")){
						return 1;
					}
				}else if(lhs.displayNumber.startsWith("YX:")){
					if(!rhs.displayNumber.startsWith("YX:")){
						return -1;
					}
				}
				if(rhs.displayNumber.startsWith("+")){
					if(!lhs.displayNumber.startsWith("+")){
						return -1;
					}
				}else if(rhs.displayNumber.startsWith("YX:")){
					if(!lhs.displayNumber.startsWith("YX:")){
						return 1;
					}
				}
				// compareToIgnoreCase may return any magnitude; this folds it to -1, 0 or 1.
				int t = lhs.displayNumber.compareToIgnoreCase(rhs.displayNumber);
				if(t<0){
					return -1;
				}else if(t == 0){
					return 0;
				}else{
					return 1;
				}
			}			
		});		
		
		// Built fresh each time, so its view cache matches the new list's size.
		putSection(getResources().getString(R.string.contacts_list_friends), new MyFriendAdapter(context, R.layout.userinfo_contactitem, friends));

	}
	
	/**
	 * Builds rows from UserService.getLastContacts in reverse, so the last entry becomes the first
	 * row. Unlike friends, only a null name falls back to the number, and displayNumber is always
	 * the formatted number. The rows are not sorted.
	 */
	public void refreshLatestContactsList(final Context context,final ContactDBAdapter contactDBAdapter){
		myRecentContacts = new ArrayList<SystemContactPhone>();
		
		ArrayList<String> latestContacts = UserService.getLastContacts();
		for(int i=latestContacts.size()-1;i>=0;i--){
			String item = latestContacts.get(i);
			SystemContactPhone contact = new SystemContactPhone();
			contact.number = PhoneNumberFormater.format(item, context);
			String display_name = ContactsUtils.getContactNameByNumber(contact.number,contactDBAdapter);
			if(display_name == null){
				contact.peopleName = contact.number;
			}else{
				contact.peopleName = display_name;
			}
			contact.displayNumber = contact.number;
			myRecentContacts.add(contact);
		}
		
		putSection(getResources().getString(R.string.contacts_list_latestcontacts), new MyLastestContactAdapter(context, R.layout.userinfo_contactitem, myRecentContacts));
	}
	
	public void refreshGroupsList(){		
		// Uses the context field given to the constructor, not a method parameter.
		myGroups = ContactsUtils.getSystemGroups(context);
		putSection(getResources().getString(R.string.contacts_list_groups), new MyGroupAdapter(context, R.layout.groupitem, myGroups));
	}
	
	/**
	 * If ContactsUtils has no common contacts list cached yet, it builds one first, then takes the
	 * list to show from getMyContactsList.
	 */
	public void refreshCommonContactsList(final Context context,final ContactDBAdapter contactDBAdapter){
		if(ContactsUtils.getCommonContactsList() == null){
			ContactsUtils.refreshCommonContactsList(context);
		}		
		myCommonContacts = ContactsUtils.getMyContactsList(context,contactDBAdapter);
		putSection(getResources().getString(R.string.contacts_list_contacts), new MyContactAdapter(context, R.layout.userinfo_contactitem, myCommonContacts));
	}
	
	/**
	 * The refreshes run on a worker thread, so the section is put on the view's thread, ahead of
	 * the action 1 that follows: the shown adapter never changes under the list.
	 */
	private void putSection(final String caption, final Adapter adapter){
		ActionHandler.post(new Runnable() {
			@Override
			public void run() {
				sectionedAdpater.putSection(caption, adapter);
			}
		});
	}
	
	/**
	 * The sections are cleared right away on the calling thread, not posted; the action 1 then
	 * reattaches the adapter so the list redraws empty.
	 */
	public void clear(){
		sectionedAdpater.clear();
		
		Message msg = ActionHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("action", 1);
		msg.setData(b);
		ActionHandler.sendMessage(msg);
	}
	
	/**
	 * No view cache: each call inflates a new row and ignores convertView. The row is tagged with
	 * its group, which sends taps to IClickItem with index 1.
	 */
	private class MyGroupAdapter extends ArrayAdapter<SystemContactGroup> {
		
		public MyGroupAdapter(Context context, int rId, List<SystemContactGroup> items) {
			super(context, rId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.groupitem, null);
			SystemContactGroup item = myGroups.get(position);
			
			TextView groupName = (TextView) v.findViewById(R.id.groupitem_groupname);
			groupName.getPaint().setFakeBoldText(true);
			groupName.setText(item.groupName);
			
			v.setTag(item);
			return v;
		}
	}
	
	/**
	 * Keeps one view per position in an array sized to the list at construction, so the list must
	 * not grow later. A cached row only has its avatar reloaded, which picks up a new avatar file,
	 * while its text stays as first built.
	 */
	private class MyLastestContactAdapter extends ArrayAdapter<SystemContactPhone> {
		
		private View[] views;
		private List<SystemContactPhone> contacts = null;
		
		public MyLastestContactAdapter(Context context, int rId, List<SystemContactPhone> items) {
			super(context, rId, items);
			views = new View[items.size()];
			contacts = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {		
			
			SystemContactPhone item = contacts.get(position);
			if(views[position]!= null){
				View view = views[position];
				final ImageView headportrait = (ImageView) view.findViewById(R.id.userinfo_contactitem_preview);
				
				// The avatar file is external storage + getDocument(DOCUMENT_INDEX_HEADPORTRAIT) + "/" + forPicName(number)
				// + ".jpg". Without that file the rounded default picture is used.
				String imgpath= Environment.getExternalStorageDirectory().getAbsolutePath() + SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_HEADPORTRAIT)+"/"+PhoneNumberFormater.forPicName(item.number)+".jpg";
				File imgfile=new File(imgpath);
				if(imgfile.exists())
	              {
	            	Bitmap bmp = BitmapFactory.decodeFile(imgpath);
					bmp = BitmapUtils.getRoundedCornerBitmap(bmp);
	            	headportrait.setImageBitmap(bmp);
	              }else{
	            	Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),R.drawable.default_headportrait);
					bmp = BitmapUtils.getRoundedCornerBitmap(bmp);
					headportrait.setImageBitmap(bmp);
	              }
				return view;
			}
			
			View v = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.userinfo_contactitem, null);
			
			TextView displayName = (TextView) v.findViewById(R.id.userinfo_contactitem_displayname);
	        displayName.getPaint().setFakeBoldText(true);
	        ImageView headportrait = (ImageView) v.findViewById(R.id.userinfo_contactitem_preview);
	        
	        /**
	         * 显示头像
	         */
	        
	        String imgpath= Environment.getExternalStorageDirectory().getAbsolutePath() + SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_HEADPORTRAIT)+"/"+PhoneNumberFormater.forPicName(item.number)+".jpg";
	        File imgfile=new File(imgpath);
	        if(imgfile.exists())
	        {
	          Bitmap bmp = BitmapFactory.decodeFile(imgpath);
	          bmp = BitmapUtils.getRoundedCornerBitmap(bmp);
	          headportrait.setImageBitmap(bmp);
	        }else{
	          Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),R.drawable.default_headportrait);
	          bmp = BitmapUtils.getRoundedCornerBitmap(bmp);
	          headportrait.setImageBitmap(bmp);
	        }
	        
	        // A number starting with "YouXPI:" shows only the name. Otherwise, if the trimmed name
	        // equals the number, forshow(number) is shown, else name plus forshow(number) in
	        // brackets; for example, name "Ann" and number "123" show "Ann (" + forshow("123") +
	        // ")".
	        if(item.number.startsWith("YouXPI:")){
				displayName.setText(item.peopleName);
			}else{
				if(item.peopleName.trim().equals(item.number)){
					displayName.setText(PhoneNumberFormater.forshow(item.number));
				}else{
					displayName.setText(item.peopleName+" ("+PhoneNumberFormater.forshow(item.number)+")");
				}
			}
			
			v.setTag(item.number);
			// Stored only after the tag is set, so cached rows keep their number tag for the click
			// listeners.
			views[position] = v;
			
			return v;
		}
	}
	
	/**
	 * Like the latest-contacts adapter, it caches one view per position, but a cached row is
	 * returned untouched. Every row shows the default picture and no avatar file is read.
	 */
	private class MyContactAdapter extends ArrayAdapter<SystemContactPhone> {
		
		private View[] views;
		private List<SystemContactPhone> contacts = null;
		private Drawable drawableCache;
		
		public MyContactAdapter(Context context, int rId, List<SystemContactPhone> items) {
			super(context, rId, items);
			views = new View[items.size()];
			contacts = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {		
			
			if(views[position]!= null){
				return views[position];
			}
			
			View v = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.userinfo_contactitem, null);
			SystemContactPhone item = contacts.get(position);
			
			TextView displayName = (TextView) v.findViewById(R.id.userinfo_contactitem_displayname);
	        displayName.getPaint().setFakeBoldText(true);
	        ImageView headportrait = (ImageView) v.findViewById(R.id.userinfo_contactitem_preview);
	        
	        // Only the first row built decodes and rounds the default picture; its Drawable is
	        // kept, and later rows are given that same Drawable instance.
	        if(drawableCache == null){
		        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),R.drawable.default_headportrait);
				bmp = BitmapUtils.getRoundedCornerBitmap(bmp);
				headportrait.setImageBitmap(bmp);
				drawableCache = headportrait.getDrawable();
	        }else{
	        	headportrait.setImageDrawable(drawableCache);
	        }
	        
	        if(item.number.startsWith("YouXPI:")){
				displayName.setText(item.peopleName);
			}else{
				if(item.peopleName.trim().equals(item.number)){
					displayName.setText(PhoneNumberFormater.forshow(item.number));
				}else{
					displayName.setText(item.peopleName+" ("+PhoneNumberFormater.forshow(item.number)+")");
				}
			}
			v.setTag(item.number);
			
			views[position] = v;
			
			return v;
		}
	}
	
	/**
	 * Caches one view per position like the other contact adapters. A new row gets its avatar,
	 * name text and number tag; a cached row has only its avatar reloaded from the file or the
	 * default picture.
	 */
	private class MyFriendAdapter extends ArrayAdapter<SystemContactPhone> {
		
		private View[] views = null;
		private List<SystemContactPhone> contacts = null;
		
		public MyFriendAdapter(Context context, int rId, List<SystemContactPhone> items) {
			super(context, rId, items);
			views = new View[items.size()];
			contacts = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v;
			SystemContactPhone item = contacts.get(position);
			if(views[position]== null){
				v = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.userinfo_contactitem, null);
				
				TextView displayName = (TextView) v.findViewById(R.id.userinfo_contactitem_displayname);
		        displayName.getPaint().setFakeBoldText(true);
		        ImageView headportrait = (ImageView) v.findViewById(R.id.userinfo_contactitem_preview);
		        
		        /**
		         * 显示头像
		         */
		        
		        String imgpath= Environment.getExternalStorageDirectory().getAbsolutePath() + SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_HEADPORTRAIT)+"/"+PhoneNumberFormater.forPicName(item.number)+".jpg";
		        File imgfile=new File(imgpath);
		        if(imgfile.exists())
		          {
		            Bitmap bmp = BitmapFactory.decodeFile(imgpath);
		            bmp = BitmapUtils.getRoundedCornerBitmap(bmp);
		            headportrait.setImageBitmap(bmp);
		          }else{
		            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),R.drawable.default_headportrait);
		            bmp = BitmapUtils.getRoundedCornerBitmap(bmp);
		            headportrait.setImageBitmap(bmp);
		          }
		        
		        if(item.number.startsWith("YouXPI:")){
					displayName.setText(item.peopleName);
				}else{
					if(item.peopleName.trim().equals(item.number)){
						displayName.setText(PhoneNumberFormater.forshow(item.number));
					}else{
						displayName.setText(item.peopleName+" ("+PhoneNumberFormater.forshow(item.number)+")");
					}
				}
				
				v.setTag(item.number);
				views[position] = v;
			}else{
				
				// The text and tag are kept from when the row was first built; only the avatar
				// below is refreshed.
				v = views[position];
				/**
		         * 显示头像
		         */
				ImageView headportrait = (ImageView) v.findViewById(R.id.userinfo_contactitem_preview);
				String imgpath= Environment.getExternalStorageDirectory().getAbsolutePath() + SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_HEADPORTRAIT)+"/"+PhoneNumberFormater.forPicName(item.number)+".jpg";
		        File imgfile=new File(imgpath);
		        if(imgfile.exists())
		          {
		            Bitmap bmp = BitmapFactory.decodeFile(imgpath);
		            bmp = BitmapUtils.getRoundedCornerBitmap(bmp);
		            headportrait.setImageBitmap(bmp);
		          }else{
		            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),R.drawable.default_headportrait);
		            bmp = BitmapUtils.getRoundedCornerBitmap(bmp);
		            headportrait.setImageBitmap(bmp);
		          }
			}		
			
			return v;
		}
	}
}
