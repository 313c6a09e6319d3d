/*
 * Reads the Android contacts provider (phones, groups, group membership) into SystemContactPhone
 * and SystemContactGroup lists and resolves phone numbers to display names. Name lookups share a
 * static number-to-name cache and a lazily filled static list of all phones, which
 * getDisplayNameByNumber(Context, String) loads on first need through refreshCommonContactsList.
 * resetMyContactsInDatabase rebuilds the local contact table from the provider, attaching a pinyin
 * sort key read from an asset file, and getMyContactsList and getContactNameByNumber read that
 * table back. getContactsMD5Info turns each usable number into an MD5 digest string.
 */
package com.weltatia.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.weltatia.android.R;
import com.weltatia.android.db.adapter.ContactDBAdapter;
import com.weltatia.android.po.CommonContactItem;
import com.weltatia.android.po.MyContactItem2;
import com.weltatia.android.po.SystemContactGroup;
import com.weltatia.android.po.SystemContactPhone;
import com.weltatia.android.service.UserService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ContactsUtils {

	/**
	 * Cache keyed by formatted number, or by the whole raw entry for prefixed entries; values are
	 * display names, or the number itself when no contact matched.
	 */
	private static HashMap<String,String> number2name = new HashMap<String,String>();

	/**
	 * Stays null until refreshCommonContactsList or the setter runs; the Context-taking name
	 * lookup treats null as "not loaded yet".
	 */
	private static ArrayList<SystemContactPhone> commonContactsList = null;

	public static ArrayList<SystemContactPhone> getCommonContactsList() {
		return commonContactsList;
	}

	public static void setCommonContactsList(ArrayList<SystemContactPhone> commonContactsList) {
		ContactsUtils.commonContactsList = commonContactsList;
	}

	/**
	 * init common contacts list
	 */
	public static void refreshCommonContactsList(Context context){
		
		Log.i("YouX.in Messenger:ContactsUtils", "refreshCommonContactsList");
		
		// The list is rebuilt from scratch and replaces the old one wholesale, so callers holding
		// the previous list keep the stale copy.
		ArrayList<SystemContactPhone> phones = new ArrayList<SystemContactPhone>();
		Cursor phonesCursor = context.getContentResolver().query(
				Contacts.Phones.CONTENT_URI,
				new String[]{Contacts.Phones.DISPLAY_NAME, Contacts.Phones.NUMBER, Contacts.Phones.PERSON_ID},
				null,
				null,
				Contacts.Phones.DISPLAY_NAME + " asc");
		if(phonesCursor.moveToFirst()) {
			do {
				String displayName = phonesCursor.getString
				(phonesCursor.getColumnIndex(Contacts.Phones.DISPLAY_NAME));
				String number = phonesCursor.getString
				(phonesCursor.getColumnIndex(Contacts.Phones.NUMBER));
				int pId = phonesCursor.getInt(phonesCursor.getColumnIndex(Contacts.Phones.PERSON_ID));

				SystemContactPhone phone = new SystemContactPhone();
				phone.peopleId = pId;
				phone.peopleName = displayName;
				phone.number = PhoneNumberFormater.format(number, context);
				// Here displayNumber is the formatted number, whereas getSystemPhones and
				// getSystemPhonesByPeopleId keep the raw provider text in displayNumber.
				phone.displayNumber = phone.number;

				// Rows whose number formats to null or blank are dropped, so every entry in the
				// cached list has a usable number.
				if (phone.number != null && phone.number.trim().length() != 0) {
					phones.add(phone);
				}

		    } while(phonesCursor.moveToNext());	
		}
		
		if (phonesCursor != null) {
			phonesCursor.close();
		}

		setCommonContactsList(phones);
	}
	
	/**
	 * get contact name by phone number.
	 * do not call this method at main ui.
	 */
	public static String getDisplayNameByNumber(String number){
		
		// A cached entry may be the number itself, stored when no contact matched, so a non-null
		// result is not always a real name.
		String name = number2name.get(number);
		if(name != null && name.trim().length()!=0){
			return name;
		}else{
			return null;
		}
	}
	
	/**
	 * get display name by phone number.
	 * do not call this method at main ui.
	 */
	public static String getDisplayNameByNumber(Context context, String number){
		
		// The input may hold several numbers separated by commas; empty pieces such as the middle
		// of "a,,b" are skipped.
		String[] nums = number.split(",");
		StringBuilder sb = new StringBuilder();
		for(String num : nums){
			if(num.length() == 0){
				continue;
			}else if(num.startsWith("YouXPI:")){
				String name = num.split(":")[1];
				number2name.put(num, name);
				sb.append(name).append(" ");
				continue;
			}
			
			num = PhoneNumberFormater.format(num, context);
			String name = number2name.get(num);
			
			// A cached value equal to the number itself is a stored miss, so it falls through and
			// the number is searched for again, letting contacts added since then be found.
			if(name != null && !name.equals(num)){
				sb.append(name).append(" ");
			}else if(num.equals(UserService.getMobilePhone())){
				// The label is cached and appended; a later call finds it through the cache branch
				// above.
				name = context.getString(R.string.displayname_myself);
				sb.append(name).append(" ");
				number2name.put(num, name);
			}else{
				
				// Lazily loads the shared phone list on the first lookup that misses the cache;
				// this queries the provider, hence the warning against calling from the UI thread.
				if(getCommonContactsList() == null){	
					refreshCommonContactsList(context);
				}

				ArrayList<SystemContactPhone> commonContactPhones = getCommonContactsList();
								
				// Falls back to the number itself when no listed phone with a non-blank name
				// matches; that fallback is cached too.
				name = num;
				for(int i=0; i<commonContactPhones.size(); i++){
					SystemContactPhone phone = commonContactPhones.get(i);
					if (num.equals(phone.number) && phone.peopleName != null && phone.peopleName.trim().length() != 0) {
						name = phone.peopleName;
						break;
					}
				}

				// Each name is followed by a space, so "a,b" resolving to names A and B gives "A B
				// " with a trailing space.
				sb.append(name).append(" ");
				number2name.put(num, name);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * get system groups from phone contacts.
	 */
	public static ArrayList<SystemContactGroup> getSystemGroups(Context context){
		ArrayList<SystemContactGroup> groups = new ArrayList<SystemContactGroup>();
		Cursor c = context.getContentResolver().query(Contacts.Groups.CONTENT_URI, null, null, null, null);
		if(c.moveToFirst()){
			do{
				SystemContactGroup group = new SystemContactGroup();
				group.groupName = c.getString(c.getColumnIndex(Contacts.Groups.NAME));
				group.groupId = c.getInt(c.getColumnIndex(Contacts.Groups._ID));
				if(group.groupName.indexOf("My Contacts")<=0){
					// The group name is replaced by its text after the first colon, trimmed; the
					// three known names are swapped for localized strings and any other keeps that
					// trimmed text.
					if(group.groupName.startsWith("System Group")){
						group.groupName = group.groupName.split(":")[1].trim();
						if("Friends".equals(group.groupName)){
							group.groupName = context.getResources().getString(R.string.contacts_utils_friend);
						}else if("Family".equals(group.groupName)){
							group.groupName = context.getResources().getString(R.string.contacts_utils_family);
						}else if("Coworkers".equals(group.groupName)){
							group.groupName = context.getResources().getString(R.string.contacts_utils_coworker);
						}
					}else if("Starred in Android".equals(group.groupName)){
						group.groupName = context.getResources().getString(R.string.contacts_utils_starred);
					}
					groups.add(group);
				}
			}while(c.moveToNext());
		}
		c.close();
		return groups;
	}
		
	/**
	 * get system phones from phone contacts.
	 */
	public static ArrayList<SystemContactPhone> getSystemPhones(Context context){
		ArrayList<SystemContactPhone> phones = new ArrayList<SystemContactPhone>();
		Uri phonesUri = Contacts.Phones.CONTENT_URI;
		Cursor phonesCursor = context.getContentResolver().query(phonesUri, 
				new String[]{Contacts.Phones.DISPLAY_NAME, Contacts.Phones.NUMBER, Contacts.Phones.PERSON_ID},
				null, null, Contacts.Phones.DISPLAY_NAME + " asc");
		if(phonesCursor.moveToFirst())
	     {
	         do
	         {
                 String displayName = phonesCursor.getString
                         (phonesCursor.getColumnIndex(Contacts.Phones.DISPLAY_NAME));
                 String number = phonesCursor.getString
                         (phonesCursor.getColumnIndex(Contacts.Phones.NUMBER));
                 int pId = phonesCursor.getInt(phonesCursor.getColumnIndex(Contacts.Phones.PERSON_ID));
                 SystemContactPhone phone = new SystemContactPhone();
                 phone.peopleId = pId;
                 phone.peopleName = displayName;
                 phone.number = PhoneNumberFormater.format(number, context);
                 // Unlike refreshCommonContactsList, no row is dropped here, even when the
                 // formatted number is null or blank.
                 phone.displayNumber = number;
                 phones.add(phone);
	          } while(phonesCursor.moveToNext());
	     }
		phonesCursor.close();
		return phones;
	}
	
	/**
	 * get system phones by group.
	 */
	public static ArrayList<SystemContactPhone> getSystemPhonesByGroupId(Context context, int groupId){
		ArrayList<SystemContactPhone> phones = new ArrayList<SystemContactPhone>();
		Uri groupUri = Contacts.GroupMembership.CONTENT_URI;
		// The group id is concatenated straight into the selection; each member row then triggers
		// its own phone query below.
		Cursor groupCursor = context.getContentResolver().query(groupUri, 
				new String[]{"name", Contacts.GroupMembership.PERSON_ID, Contacts.GroupMembership.GROUP_ID}, 
				Contacts.GroupMembership.GROUP_ID + " = " + groupId, null, null);
		if(groupCursor.moveToFirst()){
			do{
				int peopleId = groupCursor.getInt(groupCursor.getColumnIndex(Contacts.GroupMembership.PERSON_ID));
				// A member with several numbers contributes one entry per number, and a member
				// with no numbers contributes none.
				phones.addAll(getSystemPhonesByPeopleId(context, peopleId));
			}while(groupCursor.moveToNext());
		}
		groupCursor.close();
		return phones;
	}
	
	/**
	 * get system phones by people id.
	 */
	private static ArrayList<SystemContactPhone> getSystemPhonesByPeopleId(Context context, int peopleId){
		ArrayList<SystemContactPhone> phones = new ArrayList<SystemContactPhone>();	
		Uri phonesUri = Contacts.Phones.CONTENT_URI;
		Cursor phonesCursor = context.getContentResolver().query(phonesUri, 
				new String[]{Contacts.Phones.DISPLAY_NAME, Contacts.Phones.NUMBER, Contacts.Phones.PERSON_ID}, 
				Contacts.Phones.PERSON_ID + " = " + peopleId, null, null);
		if(phonesCursor.moveToFirst()){
			do{
				String displayName = phonesCursor.getString(phonesCursor.getColumnIndex(Contacts.Phones.DISPLAY_NAME));
				String number = phonesCursor.getString(phonesCursor.getColumnIndex(Contacts.Phones.NUMBER));
				int pId = phonesCursor.getInt(phonesCursor.getColumnIndex(Contacts.Phones.PERSON_ID));
				SystemContactPhone phone = new SystemContactPhone();
				phone.peopleId = pId;
				phone.peopleName = displayName;
				phone.displayNumber = number;
				phone.number = PhoneNumberFormater.format(number, context);
				phones.add(phone);
			}while(phonesCursor.moveToNext());
		}
		phonesCursor.close();
		return phones;
	}
	
	/**
	 * reset my contacts into database.
	 * do not call in main ui.
	 */
	public static void resetMyContactsInDatabase(Context context, ContactDBAdapter dbAdapter){
		// The table is emptied before the asset is read, so if reading the pinyin file throws, the
		// method returns with the table left empty.
		dbAdapter.clearContactTable();
		ArrayList<SimpleContact> cForCheckList = new ArrayList<SimpleContact>();

		// pin.txt holds pairs of lines: a character followed by its pinyin
		HashMap<String, String> pinMap = new HashMap<String, String>();
		BufferedReader reader = null;
        try {
                InputStream input = context.getAssets().open("doc/pin.txt");
                reader = new BufferedReader(new UnicodeReader(input, Charset.defaultCharset().name()));
                String tempString = null;
                // Lines come in pairs: the first of a pair is the key, the next its pinyin; with
                // an odd line count the last key maps to null.
                while ((tempString = reader.readLine()) != null) {
                        SimplePinyinMap tempMap = new SimplePinyinMap();
                        tempMap.word = tempString;
                        tempString = reader.readLine();                       
                        if (tempString != null) {
                                tempMap.py = tempString;
                        }
                        pinMap.put(tempMap.word, tempMap.py);
                }
                reader.close();
        } catch (IOException e) {
                e.printStackTrace();
                return;
        } finally {
                if (reader != null) {
                        try {
                                reader.close();
                        } catch (IOException e1) {
                        	e1.printStackTrace();
                        	return;
                        }
                }
        }


		Cursor phonesCursor = context.getContentResolver().query(
				Contacts.Phones.CONTENT_URI,
				new String[]{
						Contacts.Phones.DISPLAY_NAME, 
						Contacts.Phones.NUMBER},
				null,
				null,
				null);

		if(phonesCursor.moveToFirst()){
			do {
				SimpleContact sContact = new SimpleContact();
				sContact.originalNumber = phonesCursor.getString(phonesCursor.getColumnIndex(Contacts.Phones.NUMBER));
				if (sContact.originalNumber == null || sContact.originalNumber.trim().length() == 0) {
					// A continue inside a do-while jumps to the moveToNext() condition, so skipped
					// rows still advance the cursor.
					continue;
				}

				// The number column is read again and formatted; rows whose formatted number is
				// blank are skipped even when the raw number was not.
				sContact.number =
					PhoneNumberFormater.format(
							phonesCursor.getString(phonesCursor.getColumnIndex(Contacts.Phones.NUMBER)),
							context);
				if (sContact.number == null || sContact.number.trim().length() == 0) {
					continue;
				}
				
				String displayName = phonesCursor.getString(phonesCursor.getColumnIndex(Contacts.Phones.DISPLAY_NAME));
				// The name is trimmed before storing, so the first-character lookup below never
				// sees leading spaces.
				sContact.name = displayName != null ? displayName.trim() : null;
				if (sContact.name == null || sContact.name.trim().length() == 0) {
					continue;
				}
				cForCheckList.add(sContact);
			}while(phonesCursor.moveToNext());
		}			
		if (phonesCursor != null) {
			phonesCursor.close();
		}
		
		ArrayList<ContentValues> valuesArray = new ArrayList<ContentValues>();

		Iterator<SimpleContact> ite = cForCheckList.iterator();
		while (ite.hasNext()) {
			SimpleContact c = ite.next();
		
			// Only the first character of the name is looked up; when found, the row's pinyin is
			// that character's entry alone, not a transliteration of the whole name.
			if (pinMap.containsKey(c.name.subSequence(0, 1))) {
				ContentValues values = new ContentValues();
				values.put("formatted_number", c.number);
				values.put("contact_name", c.name);
				values.put("pinyin", pinMap.get(c.name.subSequence(0, 1)));
				valuesArray.add(values);
			} else {
				ContentValues values = new ContentValues();
				values.put("formatted_number", c.number);
				values.put("contact_name", c.name);
				// Names whose first character is not in the map sort by the lowercased full name,
				// so "Bob" gets "bob".
				values.put("pinyin", c.name.toLowerCase());
				valuesArray.add(values);
			}
		}
		// All rows are handed to the adapter in one call after the provider cursor is closed.
		dbAdapter.insertContacts(valuesArray);
	}
	
	/**
	 * Same as resetMyContactsInDatabase; the table is cleared and fully rebuilt on each call.
	 */
	public static void setMyContactsInDatabase(Context context, ContactDBAdapter dbAdapter){
		resetMyContactsInDatabase(context, dbAdapter);
	}
	
	/**
	 * get my contacts list.
	 * do not call in main ui.
	 */
	public static ArrayList<SystemContactPhone> getMyContactsList(Context context, ContactDBAdapter dbAdapter){

		// Rows come only from the local table, so peopleId stays at its default and number and
		// displayNumber both hold the stored formatted number.
		ArrayList<MyContactItem2> items = dbAdapter.getContacts();
		ArrayList<SystemContactPhone> phones = new ArrayList<SystemContactPhone>();
		
		for(int i=0;i<items.size();i++){
			SystemContactPhone phone = new SystemContactPhone();
			phone.number = items.get(i).getNumber();
			phone.displayNumber = items.get(i).getNumber();
			phone.peopleName = items.get(i).getDisplayName();
			phones.add(phone);
		}
		return phones;
	}

	/**
	 * get contact name by phone number.
	 * do not call in main ui.
	 */
	public static String getContactNameByNumber(String number, ContactDBAdapter dbAdapter){
		ArrayList<MyContactItem2> conItems = dbAdapter.getContactByFormattedNumber(number);

		String name = null;
		// The first local row with a non-empty display name wins; later matches are ignored.
		for(int i=0;i<conItems.size();i++){
			if(conItems.get(i).getDisplayName().length()!= 0){
				name = conItems.get(i).getDisplayName();
				break;
			}
		}

		if(name == null){
			ArrayList<CommonContactItem> cItems = dbAdapter.getCommonContactByNumber(number);

			// A nickname from the common contacts table is used only when exactly one row matches;
			// none or several leave the result null.
			if(cItems.size() == 0 || cItems.size() > 1){
				name = null;
			}else{
				CommonContactItem cItem = cItems.get(0);
				name = cItem.getNickname();
			}
		}
		return name;
	}

	/**
	 * contacts MD5 info list.
	 * do not call in main ui.
	 */
	public static ArrayList<String> getContactsMD5Info(Context context){
		ArrayList<String> infos = new ArrayList<String>();
		Cursor cur = context.getContentResolver().query(Contacts.Phones.CONTENT_URI,
	               new String[]{Contacts.Phones.DISPLAY_NAME, Contacts.Phones.NUMBER},
	               null, null, "name ASC");
		if (cur != null && cur.moveToFirst())
	     {
			do
			{
				String phoneNo = cur.getString(cur.getColumnIndex(Contacts.Phones.NUMBER));
				// Only numbers longer than seven characters after trimming are hashed; shorter
				// ones are skipped entirely.
				if(phoneNo != null && phoneNo.trim().length() > 7){
					String formatedPhoneNo = PhoneNumberFormater.format(phoneNo,context);
					if(formatedPhoneNo != null && formatedPhoneNo.length()!=0){
						String md5PhoneNo = MD5Encoder.encode(formatedPhoneNo);
						if(md5PhoneNo != null){
							// Each entry is "t:" followed by the 32-character uppercase hex digest
							// of the formatted number.
							infos.add("t:" + md5PhoneNo);
						}
					}
				}
			}while(cur.moveToNext());
		}
		
		if(cur != null){
			cur.close();
		}
		return infos;
	}
	
	/**
	 * Row holder for resetMyContactsInDatabase; originalNumber serves only to skip rows with a
	 * blank raw number.
	 */
	private static class SimpleContact {
		public String number;
		public String name;
		public String originalNumber;
	}
	/**
	 * One key line from pin.txt and the pinyin line that follows it; py stays null when the file
	 * ends after a key line.
	 */
	private static class SimplePinyinMap {
        public String word;
        public String py;
	}
}
