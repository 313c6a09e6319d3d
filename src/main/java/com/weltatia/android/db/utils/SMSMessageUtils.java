package com.weltatia.android.db.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.weltatia.android.db.map.MyMessage3;
import com.weltatia.android.po.SMSMessageItem;
import com.weltatia.android.utils.Log;

import java.util.ArrayList;

public class SMSMessageUtils 
{
	/**
	 * This value is written into the protocol column of every row built by getContentValues.
	 */
	private final static int PROTOCOL_SMS = 0;
	
	/**
	 * Inserts into the sent box and returns the URI that the resolver reports for the new row.
	 */
	public static Uri insertSentSMSMessage(Context context,ContentValues values)
	{
		Uri uri = Uri.parse("content://sms/sent");
		return context.getContentResolver().insert(uri, values);
	}
	
	public static ArrayList<SMSMessageItem> getSMSMessages(Context context)
	{
		Uri uri = Uri.parse("content://sms");
		// Keeps only rows of type 1 or 2; the null projection asks for all columns, newest first.
		String selection = "type=1 OR type=2";
		Cursor cur = context.getContentResolver().query(uri, null, selection, null, "date DESC");
		ArrayList<SMSMessageItem> items = new ArrayList<SMSMessageItem>();
		SMSMessageItem item;
		if(cur !=null)
		{	
			if (cur.moveToFirst()) 
			{
			    do 
			    {
			    	int _id = cur.getInt(cur.getColumnIndex("_id"));
			    	String address = cur.getString(cur.getColumnIndex("address"));
			    	int read = cur.getInt(cur.getColumnIndex("read"));
			    	String body = cur.getString(cur.getColumnIndex("body"));
			    	long date = cur.getLong(cur.getColumnIndex("date"));
			    	int type = cur.getInt(cur.getColumnIndex("type"));
			    	
			    	item = new SMSMessageItem(_id, address, date, read, body);
			    	item.setType(type);
			    	
			    	items.add(item);
			    } while (cur.moveToNext());
			    
			}
			cur.close();
		}
		return items;
	}
	
	public static ArrayList<SMSMessageItem> getSMSMessagesAfterDate(Context context,long afterDate)
	{
		Uri uri = Uri.parse("content://sms");
		String keyOfType = "(type=1 OR type=2)";
		// The bound is exclusive, so a message dated exactly afterDate is left out; for afterDate
		// 1000 the selection is "(type=1 OR type=2) AND date>1000".
		String selection = keyOfType + " AND date>"+afterDate;
		Cursor cur = context.getContentResolver().query(uri, null, selection, null, "date DESC");
		ArrayList<SMSMessageItem> items = new ArrayList<SMSMessageItem>();
		SMSMessageItem item;
		if(cur !=null)
		{	
			if (cur.moveToFirst()) 
			{
			    do 
			    {
			    	int _id = cur.getInt(cur.getColumnIndex("_id"));
			    	String address = cur.getString(cur.getColumnIndex("address"));
			    	int read = cur.getInt(cur.getColumnIndex("read"));
			    	String body = cur.getString(cur.getColumnIndex("body"));
			    	long date = cur.getLong(cur.getColumnIndex("date"));
			    	int type = cur.getInt(cur.getColumnIndex("type"));
			    	
			    	item = new SMSMessageItem(_id, address, date, read, body);
			    	item.setType(type);
			    	
			    	items.add(item);
			    } while (cur.moveToNext());
			    
			}
			cur.close();
		}
		return items;
	}
	
	public static ArrayList<SMSMessageItem> getSMSMessagesByNumbers(Context context,ArrayList<String> numbers)
	{
		ArrayList<SMSMessageItem> items = new ArrayList<SMSMessageItem>();
		// An empty list returns an empty result without a query, so the OR group below always has
		// at least one term.
		if(numbers.size()==0)
		{
			return items;
		}
		Uri uri = Uri.parse("content://sms");
		String selection;
		StringBuilder selectionSB = new StringBuilder();
		String keyOfType = "(type=1 OR type=2)";
		//build selection string
		selectionSB.append(keyOfType).append(" ");
		selectionSB.append("AND").append(" ");
		selectionSB.append("(");
		// quotes are doubled so each number stays a single SQL literal
		if(numbers.size()>0)
		{
			selectionSB.append(MyMessage3.KEY_ADDRESS).append("='").append(String.valueOf(numbers.get(0)).replace("'", "''")).append("'");
		}
		// For numbers {"100","O'x"} the selection becomes "(type=1 OR type=2) AND (address='100'
		// OR address='O''x')".
		for(int i=1;i<numbers.size();i++)
		{
			selectionSB.append(" OR ").append(MyMessage3.KEY_ADDRESS).append("='").append(String.valueOf(numbers.get(i)).replace("'", "''")).append("'");
		}
		selectionSB.append(")");

		selection = selectionSB.toString();
		// The full selection, including the numbers it contains, is written to the log.
		Log.i("YouX.in Messenger:SMSMessageUtils", selection);
		
		Cursor cur = context.getContentResolver().query(uri, null, selection, null, "date DESC");
		SMSMessageItem item;
		if(cur !=null)
		{	
			if (cur.moveToFirst()) 
			{
			    do 
			    {
			    	int _id = cur.getInt(cur.getColumnIndex("_id"));
			    	String address = cur.getString(cur.getColumnIndex("address"));
			    	int read = cur.getInt(cur.getColumnIndex("read"));
			    	String body = cur.getString(cur.getColumnIndex("body"));
			    	long date = cur.getLong(cur.getColumnIndex("date"));
			    	int type = cur.getInt(cur.getColumnIndex("type"));
			    	
			    	item = new SMSMessageItem(_id, address, date, read, body);
			    	item.setType(type);
			    	
			    	items.add(item);
			    } while (cur.moveToNext());
			    
			}
			cur.close();
		}
		return items;
	}
	
	public static int deleteSMSMessageById(Context context,long _id)
	{
		Uri uri = Uri.parse("content://sms");
		// The long id is concatenated into the where clause; the method returns the count the
		// provider reports as deleted.
		String where = MyMessage3.KEY_ID + "=" + _id;
		return context.getContentResolver().delete(uri, where, null);
	}
	
	public static int deleteSMSMessageByNumbers(Context context,ArrayList<String> numbers)
	{
		Uri uri = Uri.parse("content://sms");
		StringBuilder whereSB = new StringBuilder();
		// With no numbers, nothing is sent to the provider and 0 is returned. Unlike
		// getSMSMessagesByNumbers, this clause has no type filter, so rows of any type at those
		// addresses are deleted.
		if(numbers.size()>0)
		{
			whereSB.append(MyMessage3.KEY_ADDRESS).append("='").append(String.valueOf(numbers.get(0)).replace("'", "''")).append("'");
			for(int i=1;i<numbers.size();i++)
			{
				whereSB.append(" OR ").append(MyMessage3.KEY_ADDRESS).append("='").append(String.valueOf(numbers.get(i)).replace("'", "''")).append("'");
			}
			String where = whereSB.toString();
			return context.getContentResolver().delete(uri, where, null);
		}
		else
		{
			return 0;
		}
		
	}
	
	public static int updateSMSMessageById(Context context,long _id,ContentValues values)
	{
		Uri uri = Uri.parse("content://sms");
		// Only the columns present in values change on the row with this id; the method returns
		// the updated count.
		String where = MyMessage3.KEY_ID + "=" + _id;
		return context.getContentResolver().update(uri, values, where, null);
	}

	/**
	 * These are SMS provider column names: the text goes in body, whereas MyMessage3 calls its
	 * text column content.
	 */
	public static ContentValues getContentValues(String address,long date,String body,int read,int status)
	{
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("date", date);
		values.put("body", body);
		values.put("read", read);
		values.put("status", status);
		values.put("protocol", PROTOCOL_SMS);
		return values;
	}
	
}
