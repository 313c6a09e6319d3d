/*
 * Maintains the app's contact tables through a ContactDBAdapter, which init must supply before any
 * other call. Until then each method reports ERROR_NOT_INIT through the optional IStatus and
 * returns an empty list, null or -1. resetContacts rebuilds the contact table from the phone's
 * contacts and adds a pinyin sort key from the asset map. The other methods read or write the
 * contact and common-contact tables through the adapter. The two getContentValues overloads map
 * fields to the column names of MyContact2 and CommonContact.
 */
package com.weltatia.android.model;

import android.content.ContentValues;
import android.content.Context;

import com.weltatia.android.db.adapter.ContactDBAdapter;
import com.weltatia.android.db.map.CommonContact;
import com.weltatia.android.db.map.MyContact2;
import com.weltatia.android.db.utils.AssetsUtils;
import com.weltatia.android.db.utils.MyContactsUtils;
import com.weltatia.android.po.CommonContactItem;
import com.weltatia.android.po.MyContactItem2;
import com.weltatia.android.utils.PhoneNumberFormater;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactModel extends Model
{
	/**
	 * Used by resetContacts to read the pinyin asset and the phone's contacts.
	 */
	private Context context;
	private ContactDBAdapter contactDBAdapter;
	
	public ContactModel(Context context)
	{
		this.context = context;
	}
	
	public void init(ContactDBAdapter contactDBAdapter)
	{
		this.contactDBAdapter = contactDBAdapter;
	}
	
	public void resetContacts(IStatus status)
	{
		if(contactDBAdapter==null)
		{
			if(status!=null)
			{
				status.onError(ERROR_NOT_INIT, null);
			}
			return;
		}
		//First:delete existed contact items
		contactDBAdapter.clearContactTable();
		
		//Second:build contact items
		List<ContentValues> valuesList = new ArrayList<ContentValues>();
        try 
        {
        	Map<String, String> pyMap = AssetsUtils.getPinyinMap(context);
        	List<MyContactItem2> contactsList = MyContactsUtils.getCommonContacts(context);
        	CharSequence subSequence;
        	for(MyContactItem2 item:contactsList)
        	{
        		// Null names are skipped; an empty name is stored with its lowercased self as the
        		// key.
        		if(item.getDisplayName()==null)
        		{
        			continue;
        		}
        		if(item.getDisplayName().length()==0)
        		{
        			valuesList.add(this.getContentValues(PhoneNumberFormater.format(item.getNumber(),context), item.getDisplayName(), item.getDisplayName().toLowerCase()));
        			continue;
        		}
				// The key is looked up by the name's first character: if that character is a word
				// in the map, its pinyin line is stored; otherwise the whole name is lowercased,
				// so "Bob" gives "bob".
				subSequence = item.getDisplayName().subSequence(0, 1);
				if(pyMap.containsKey(subSequence))
				{
					valuesList.add(this.getContentValues(PhoneNumberFormater.format(item.getNumber(),context), item.getDisplayName(), pyMap.get(subSequence)));
				}
				else
				{
					valuesList.add(this.getContentValues(PhoneNumberFormater.format(item.getNumber(),context), item.getDisplayName(), item.getDisplayName().toLowerCase()));
				}
        	}
        }
        catch (IOException e) 
        {
        	if(status!=null)
    		{
    			// The exception itself is passed as the error object.
    			status.onError(ERROR_IOEXCEPTION,e);
    		}
        	return;
		}
        
        //Third:write down to database
        contactDBAdapter.insertContacts(valuesList);
	}
	
	public ArrayList<MyContactItem2> getContacts(IStatus status)
	{
		if(contactDBAdapter==null)
		{
			if(status!=null)
			{
				status.onError(ERROR_NOT_INIT, null);
			}
			return new ArrayList<MyContactItem2>();
		}
		return contactDBAdapter.getContacts();
	}
	
	public String getContactNameByFormattedNumber(String formattedNumber,IStatus status)
	{
		if(contactDBAdapter==null)
		{
			if(status!=null)
			{
				status.onError(ERROR_NOT_INIT, null);
			}
			return null;
		}
		ArrayList<MyContactItem2> contacts = contactDBAdapter.getContactByFormattedNumber(formattedNumber);
		// Falls back to the common-contact table only when no stored contact has this formatted
		// number, and returns a nickname only when exactly one row matches; zero or several
		// matches give null. With several local matches, the first one's name is returned.
		if(contacts.isEmpty())
		{
			ArrayList<CommonContactItem> cItems = contactDBAdapter.getCommonContactByNumber(formattedNumber);
			if(cItems.size()==0||cItems.size()>1)
			{
				return null;
			}
			CommonContactItem cItem = cItems.get(0);
			return cItem.getNickname();
		}
		else
		{
			return contacts.get(0).getDisplayName();
		}
		
	}
	
	public ArrayList<MyContactItem2> getContactsByNameLikeOrNumberLike(String name,String number,IStatus status)
	{
		if(contactDBAdapter==null)
		{
			if(status!=null)
			{
				status.onError(ERROR_NOT_INIT, null);
			}
			return new ArrayList<MyContactItem2>();
		}
		return contactDBAdapter.getContactByNameLikeOrNumberLike(name, number);
	}
	
	public int insertCommonContact(ContentValues values,IStatus status)
	{
		if(contactDBAdapter==null)
		{
			if(status!=null)
			{
				status.onError(ERROR_NOT_INIT, null);
			}
			return -1;
		}
		long _id = contactDBAdapter.insertCommonContact(values);
		// The adapter's long row id is narrowed to int with intValue, which keeps only its low 32
		// bits.
		return new Long(_id).intValue();
	}
	
	public int updateCommonContact(int _id,ContentValues values,IStatus status)
	{
		if(contactDBAdapter==null)
		{
			if(status!=null)
			{
				status.onError(ERROR_NOT_INIT, null);
			}
			return -1;
		}
		return contactDBAdapter.updateCommonContact(_id, values);
	}
	
	public ArrayList<CommonContactItem> getCommonContactByNumber(String number,IStatus status)
	{
		if(contactDBAdapter==null)
		{
			if(status!=null)
			{
				status.onError(ERROR_NOT_INIT, null);
			}
			return new ArrayList<CommonContactItem>();
		}
		return contactDBAdapter.getCommonContactByNumber(number);
	}
	
	/**
	 * Builds one contact row; resetContacts passes the formatted number, the display name and the
	 * key chosen above.
	 */
	public ContentValues getContentValues(String formattedNumber,String name,String pinyin)
	{
		ContentValues values = new ContentValues();
		values.put(MyContact2.KEY_FORMATTED_NUMBER, formattedNumber);
		values.put(MyContact2.KEY_CONTACT_NAME, name);
		values.put(MyContact2.KEY_PINYIN, pinyin);
		return values;
	}
	
	public ContentValues getContentValues(String sid,String username,String nickname,String contactName,String number,String email)
	{
		ContentValues values = new ContentValues();
		values.put(CommonContact.KEY_SID, sid);
		values.put(CommonContact.KEY_USERNAME, username);
		values.put(CommonContact.KEY_NICKNAME, nickname);
		values.put(CommonContact.KEY_CONTACT_NAME, contactName);
		values.put(CommonContact.KEY_NUMBER, number);
		values.put(CommonContact.KEY_EMAIL, email);
		return values;
	}
}
