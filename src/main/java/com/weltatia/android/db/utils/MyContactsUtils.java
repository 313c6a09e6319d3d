/*
 * Reads phone entries from the legacy Contacts.Phones provider and returns them as MyContactItem2
 * objects holding row id, number and display name; ContactModel feeds this list into its contact
 * table.
 */
package com.weltatia.android.db.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.weltatia.android.po.MyContactItem2;

import java.util.ArrayList;
import java.util.List;

public class MyContactsUtils
{
	public static List<MyContactItem2> getCommonContacts(Context context)
	{
		List<MyContactItem2> contactsList = new ArrayList<MyContactItem2>();
		Uri uri = Contacts.Phones.CONTENT_URI;
        // Only the id, name and number columns are requested, with no selection and no sort order,
        // so rows come back in the provider's default order.
        Cursor cursor = context.getContentResolver().query(uri, new String[]
        		{Contacts.Phones._ID,Contacts.Phones.DISPLAY_NAME,Contacts.Phones.NUMBER}, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst()) 
            {
                do 
                {
                    long _id=cursor.getLong(cursor.getColumnIndex(Contacts.Phones._ID));
                    String number=cursor.getString(cursor.getColumnIndex(Contacts.Phones.NUMBER));
                    String displayName=cursor.getString(cursor.getColumnIndex(Contacts.Phones.DISPLAY_NAME));
                    // Rows whose number or name is null or only whitespace are skipped; for
                    // example, a name of "  " yields no item.
                    if (number!=null && number.trim().length() != 0 && displayName!=null && displayName.trim().length()!=0)
                    {
                        MyContactItem2 item=new MyContactItem2(_id,number,displayName);
                        contactsList.add(item);
                    }
                } 
                while (cursor.moveToNext());
            }
            cursor.close();
        }
		return contactsList;
	}
}
