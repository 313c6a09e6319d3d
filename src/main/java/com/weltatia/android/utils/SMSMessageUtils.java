/*
 * Reads, deletes and updates rows of the SMS content provider. Both getSMSMessages variants query
 * received and sent messages newest first. They convert each cursor row into an SMSMessageItem the
 * same way, and the second limits rows to a list of addresses. The delete and update methods
 * target either one _id or a set of addresses and return the provider's affected row count.
 */
package com.weltatia.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.weltatia.android.po.SMSMessageItem;

import java.util.ArrayList;

public class SMSMessageUtils {

	/**
	 * 取所有的短信
	 * @param context
	 * @return
	 */
	public static ArrayList<SMSMessageItem> getSMSMessages(Context context) {
        final String SMS_URI_ALL = "content://sms";
        Uri uri = Uri.parse(SMS_URI_ALL);

        // A null projection returns every column, and the columns used below are looked up by
        // name.
        Cursor cur = context.getContentResolver().query(uri, null, "type=1 OR type=2", null, "date DESC"); // 获取手机内部短信

        ArrayList<SMSMessageItem> items = new ArrayList<SMSMessageItem>();
        // A null or empty cursor leaves the list empty.
        if (cur != null && cur.moveToFirst()) {
            do {
                int _id = cur.getInt(cur.getColumnIndex("_id")); // 获取短信的id
                String address = cur.getString(cur.getColumnIndex("address")); // 获取短信中“地址”列值
                int read = cur.getInt(cur.getColumnIndex("read")); // 获取短信是否是已读
                                                                    // 0未读，1已读
                String body = cur.getString(cur.getColumnIndex("body")); // 获取短信"body"列值
                long date = cur.getLong(cur.getColumnIndex("date")); // 获取短信日期
                int type = cur.getInt(cur.getColumnIndex("type")); // 获取短信类型 1已收 2已发

                // The constructor takes date before read, unlike the order the columns are read.
                // type is set separately.
                SMSMessageItem item = new SMSMessageItem(_id, address, date, read, body);
                item.setType(type);
                
                items.add(item);
            } while (cur.moveToNext());
        }
        if (cur != null) {
            cur.close();
        }
        
        return items;
    }
	
	/**
	 * 返回与某些人所有的短信
	 * @param context
	 * @param numbers
	 * @return
	 */
	public static ArrayList<SMSMessageItem> getSMSMessages(Context context, ArrayList<String> numbers) {
        
		ArrayList<SMSMessageItem> items = new ArrayList<SMSMessageItem>();
		
		// Without this, the selection would end in an empty address group.
		if(numbers.size() == 0) {
			return items;
		}
		
		final String SMS_URI_ALL = "content://sms";
        Uri uri = Uri.parse(SMS_URI_ALL);

        StringBuilder selectionSB = new StringBuilder();
        // For two numbers this builds "(type=1 OR type=2) AND (address=? OR address=?)". The
        // parentheses keep the address ORs from mixing with the type test.
        selectionSB.append("(type=1 OR type=2)").append(" ");
        selectionSB.append("AND").append(" ");
        selectionSB.append("(");
        if(numbers.size() > 0) {
        	selectionSB.append("address=?");
        }
        for(int i=1; i<numbers.size(); i++) {
        	selectionSB.append(" OR " + "address=?");
        }
        selectionSB.append(")");
        String selection = selectionSB.toString();
        // One placeholder per number, bound in list order. Addresses match exactly, so numbers
        // must be in the form the provider stores.
        String[] selectionArgs = numbers.toArray(new String[numbers.size()]);
        
        Log.i("YouX.in Messenger:" + SMSMessageUtils.class.getSimpleName(), selection);
        
        // Rows are converted exactly as in the method above.
        Cursor cur = context.getContentResolver().query(uri, null, selection, selectionArgs, "date DESC"); // 获取手机内部短信

        
        if (cur != null && cur.moveToFirst()) {
            do {
                int _id = cur.getInt(cur.getColumnIndex("_id")); // 获取短信的id
                String address = cur.getString(cur.getColumnIndex("address")); // 获取短信中“地址”列值
                int read = cur.getInt(cur.getColumnIndex("read")); // 获取短信是否是已读
                                                                    // 0未读，1已读
                String body = cur.getString(cur.getColumnIndex("body")); // 获取短信"body"列值
                long date = cur.getLong(cur.getColumnIndex("date")); // 获取短信日期
                int type = cur.getInt(cur.getColumnIndex("type")); // 获取短信类型 1已收 2已发

                SMSMessageItem item = new SMSMessageItem(_id, address, date, read, body);
                item.setType(type);
                
                items.add(item);
            } while (cur.moveToNext());
        }
        if (cur != null) {
            cur.close();
        }
        
        return items;
    }
	
	/**
	 * 根据_id删除短信
	 * @param context
	 * @param _id
	 * @return
	 */
	public static int deleteSMSMessageById(Context context, long _id) {
		Uri uri = Uri.parse("content://sms");
		// The id is concatenated into the where clause, and the result is the number of rows
		// deleted.
		String where = "_id=" + _id;
		return context.getContentResolver().delete(uri, where, null);
	}
	
	/**
	 * 根据号码删除短信
	 * @param context
	 * @param numbers
	 * @return
	 */
	public static int deleteSMSMessageByNumbers(Context context, ArrayList<String> numbers) {
		// An empty condition would delete every message
		if(numbers.size() == 0) {
			return 0;
		}
		Uri uri = Uri.parse("content://sms");
		// For three numbers the clause is "address=? OR address=? OR address=?". It has no type
		// filter, so matching rows of every type are deleted.
		StringBuilder whereSB = new StringBuilder();
		if(numbers.size() > 0) {
			whereSB.append("address=?");
		}
		for(int i=1; i<numbers.size(); i++) {
			whereSB.append(" OR " + "address=?");
		}
		String where = whereSB.toString();
		String[] whereArgs = numbers.toArray(new String[numbers.size()]);
		
		return context.getContentResolver().delete(uri, where, whereArgs);
	}
	
	/**
	 * 根据_id更新短信
	 * @param context
	 * @param _id
	 * @param values
	 * @return
	 */
	public static int updateSMSMessageById(Context context, long _id, ContentValues values) {
		Uri uri = Uri.parse("content://sms");
		String where = "_id=" + _id;
		// Applies the given column values to the one row with this id, and returns how many rows
		// changed.
		return context.getContentResolver().update(uri, values, where, null);
	}
}
