/*
 * Reads and writes the message3 table and related rows through a MyMessageDataBaseAdapter, which
 * init must supply first. Before that, every operation reports ERROR_NOT_INIT through the optional
 * IStatus and returns -1 or an empty list. Queued messages are type 6 and important queued ones
 * type 7, both requested in ascending date order, while getMessages requests rows by descending
 * date. getSessionMessages turns either a set of addresses or a thread id into a selection string
 * for the adapter. The other two getContentValues overloads build rows with sid, value and type
 * columns, and with file fields for a message.
 */
package com.weltatia.android.model;

import android.content.ContentValues;
import android.content.Context;

import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.db.map.MyMessage3;
import com.weltatia.android.po.MyMessageItem3;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessageModel extends Model
{
	private Context context;
	private MyMessageDataBaseAdapter messageDBAdapter;
	
	public MessageModel(Context context)
	{
		this.context = context;
	}
	
	public void init(MyMessageDataBaseAdapter messageDBAdapter)
	{
		this.messageDBAdapter = messageDBAdapter;
	}
	
	/**
	 * This matches the literal 6 used by getQueuedMessages and by the session selection, so keep
	 * them in step if it changes.
	 */
	public int getQueuedType()
	{
		return 6;
	}
	
	/**
	 * The same applies to 7 and getImportantQueuedMessages.
	 */
	public int getImportantQueuedType()
	{
		return 7;
	}
	
	public int deleteMessage(int _id,IStatus status)
	{
		if(messageDBAdapter==null)
		{
			if(status!=null)
			{
				status.onError(ERROR_NOT_INIT, null);
			}
			return -1;
		}
		return messageDBAdapter.deleteMessage3(_id);
	}
	
	public int insertMessage(ContentValues values,IStatus status)
	{
		if(messageDBAdapter==null)
		{
			if(status!=null)
			{
				status.onError(ERROR_NOT_INIT, null);
			}
			return -1;
		}
		long _id = messageDBAdapter.insertMessage3(values);
		// A negative row id from the adapter is reported as -1; a non-negative id is narrowed to
		// int.
		if(_id<0)
		{
			return -1;
		}
		return new Long(_id).intValue();
	}

	public int insertMessages(ArrayList<ContentValues> valuesList,IStatus status)
	{
		if(messageDBAdapter==null)
		{
			if(status!=null)
			{
				status.onError(ERROR_NOT_INIT, null);
			}
			return -1;
		}
		ArrayList<Long> _ids = messageDBAdapter.insertMessage3s(valuesList);
		// A null list from the adapter gives -1; otherwise the result is the count of ids the
		// adapter returned, not the size of valuesList.
		if(_ids==null)
		{
			return -1;
		}
		return _ids.size();
	}
	
	public ArrayList<MyMessageItem3> getSessionMessages(String[] numbers,int thread_id,IStatus status)
	{
		if(messageDBAdapter==null)
		{
			if(status!=null)
			{
				status.onError(ERROR_NOT_INIT, null);
			}
			return new ArrayList<MyMessageItem3>();
		}
		
		String selection;
		StringBuilder selectionSB = new StringBuilder();
		
		// A thread id of 0 means select by address; any other value selects by thread alone and
		// ignores numbers.
		if(thread_id==0)
		{
			// With no numbers and no thread there is nothing to match, so no query is made.
			if(numbers==null || numbers.length==0)
			{
				return new ArrayList<MyMessageItem3>();
			}
			// quotes are doubled so each number stays a single SQL literal
			selectionSB.append("(").append(MyMessage3.KEY_ADDRESS).append("='").append(String.valueOf(numbers[0]).replace("'", "''")).append("'");
			// For numbers {"100"} the built selection is "(address='100' OR address='100') AND
			// (type=1 OR type=5 OR type=6 OR type=7 OR type=2)".
			for(String number:numbers)
			{
				selectionSB.append(" OR ").append(MyMessage3.KEY_ADDRESS).append("='").append(String.valueOf(number).replace("'", "''")).append("'");
			}
			selectionSB.append(")");
			
			selectionSB.append(" AND ");
			selectionSB.append("(");
			selectionSB.append("type=1");
			selectionSB.append(" OR ");
			selectionSB.append("type=5");
			selectionSB.append(" OR ");
			selectionSB.append("type=6");
			selectionSB.append(" OR ");
			selectionSB.append("type=7");
			selectionSB.append(" OR ");
			selectionSB.append("type=2");
			selectionSB.append(")");
		}
		else
		{
			// For thread 12 the selection is just "thread_id=12".
			selectionSB.append(MyMessage3.KEY_THREAD_ID).append("=").append(thread_id);
		}
		
		selection = selectionSB.toString();
		
		return messageDBAdapter.getMessage3sBySelection(selection);
	}
	
	public ArrayList<MyMessageItem3> getQueuedMessages(IStatus status)
	{
		if(messageDBAdapter==null)
		{
			if(status!=null)
			{
				status.onError(ERROR_NOT_INIT, null);
			}
			return new ArrayList<MyMessageItem3>();
		}
		// Type 6 rows come back oldest first, so queued messages return in date order.
		return messageDBAdapter.getMessage3sByTypeAndOrder(6, "date ASC");
	}
	
	public ArrayList<MyMessageItem3> getImportantQueuedMessages(IStatus status)
	{
		if(messageDBAdapter==null)
		{
			if(status!=null)
			{
				status.onError(ERROR_NOT_INIT, null);
			}
			return new ArrayList<MyMessageItem3>();
		}
		return messageDBAdapter.getMessage3sByTypeAndOrder(7, "date ASC");
	}
	
	public ArrayList<MyMessageItem3> getMessages(IStatus status)
	{
		if(messageDBAdapter==null)
		{
			if(status!=null)
			{
				status.onError(ERROR_NOT_INIT, null);
			}
			return new ArrayList<MyMessageItem3>();
		}
		// Newest first, the reverse of the two queued lists.
		return messageDBAdapter.getMessage3sByOrder("date DESC");
	}
	
	public ArrayList<String> getNumbersByMapFormatValue(String mapForFormat,IStatus status)
	{
		if(messageDBAdapter==null)
		{
			if(status!=null)
			{
				status.onError(ERROR_NOT_INIT, null);
			}
			return new ArrayList<String>();
		}
		return messageDBAdapter.getNumbersByMapForFormatValue(mapForFormat);
		
	}
	
	public int updateMessage(int _id,ContentValues values,IStatus status)
	{
		if(messageDBAdapter==null)
		{
			if(status!=null)
			{
				status.onError(ERROR_NOT_INIT, null);
			}
			return -1;
		}
		return messageDBAdapter.updateMessage3(_id, values);
	}
	
	public int updateMapForFormat(ContentValues values,IStatus status)
	{
		if(messageDBAdapter==null)
		{
			if(status!=null)
			{
				status.onError(ERROR_NOT_INIT, null);
			}
			return -1;
		}
		long position = messageDBAdapter.updateMapForFormatValues(values);
		// The adapter's long result is narrowed to int.
		return new Long(position).intValue();
	}
	
	public int insertDownload(ContentValues values,IStatus status)
	{
		if(messageDBAdapter==null)
		{
			if(status!=null)
			{
				status.onError(ERROR_NOT_INIT, null);
			}
			return -1;
		}
		// As in updateMapForFormat, the long result is narrowed to int.
		long position = messageDBAdapter.insertDownloadItem(values);
		return new Long(position).intValue();
	}
	
	public ContentValues getContentValues(String sid,int thread_id,String address,String contactname,long date,String subject,String content,JSONObject attachments,boolean read,int type)
	{
		ContentValues values = new ContentValues();
		values.put(MyMessage3.KEY_SID, sid);
		values.put(MyMessage3.KEY_THREAD_ID, thread_id);
		values.put(MyMessage3.KEY_ADDRESS, address);
		values.put(MyMessage3.KEY_CONTACT_NAME, contactname);
		values.put(MyMessage3.KEY_DATE, date);
		values.put(MyMessage3.KEY_SUBJECT, subject);
		values.put(MyMessage3.KEY_CONTENT, content);
		// attachments must not be null because toString is called on it; read is stored as 1 or 0.
		values.put(MyMessage3.KEY_ATTACHMENTS, attachments.toString());
		values.put(MyMessage3.KEY_READ, read?1:0);
		values.put(MyMessage3.KEY_TYPE, type);
		return values;
	}
	
	public ContentValues getContentValues(String sid,String value,int type)
	{
		ContentValues values = new ContentValues();
		// The column names here are literal strings, not constants from a table class.
		values.put("sid", sid);
		values.put("value", value);
		values.put("type", type);
		return values;
	}
	
	public ContentValues getContentValues(String messageId,String sender,String receiver,String name,String path,long size,long date,String thumbPath,String objectKey,String thumbKey)
	{
		ContentValues values = new ContentValues();
		values.put("messageId", messageId);
		values.put("sender", sender);
		values.put("receiver", receiver);
		values.put("name", name);
		values.put("path", path);
		values.put("size", size);
		values.put("date", date);
		values.put("thumbPath", thumbPath);
		values.put("objectKey", objectKey);
		values.put("thumbKey", thumbKey);
		return values;
	}
	
	
}
