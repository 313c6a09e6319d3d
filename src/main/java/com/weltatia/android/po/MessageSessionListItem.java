/*
 * Describes one entry of a message session list: an id, address, content, sid, date, a message
 * kind and a box type. It also holds an attachments JSON object whose "attachments" array is
 * turned into tagged strings. Both constructors give attachments an empty array and a zero
 * numCount unless a non-null object is supplied.
 */
package com.weltatia.android.po;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageSessionListItem {

	/**
	 * Values for messageType; the default is MESSAGE_TYPE_ALL.
	 */
	public static final int MESSAGE_TYPE_ALL = 0;
	public static final int MESSAGE_TYPE_YX = 1;
	public static final int MESSAGE_TYPE_SMS = 2;

	/**
	 * Values for type, numbered 0 to 7; the default is TYPE_ALL.
	 */
	public static final int TYPE_ALL = 0;
	public static final int TYPE_INBOX = 1;
	public static final int TYPE_SENT = 2;
	public static final int TYPE_DRAFT = 3;
	public static final int TYPE_OUTBOX = 4;
	public static final int TYPE_FAILED = 5;
	public static final int TYPE_QUEUED = 6;
	public static final int TYPE_IMPORTANT_QUEUED = 7;

	private int _id = -1;
	private String address = null;
	private String content = null;
	private String sid = null;
	/**
	 * Shape used here: an "attachments" array and a "numCount" number.
	 */
	private JSONObject attachmentsJSONObject = new JSONObject();
	private long date = -1;
	private int messageType = MESSAGE_TYPE_ALL;
	private int type = TYPE_ALL;

	public MessageSessionListItem() {
		this._id = -1;
		this.address = null;
		this.content = null;
		this.sid = null;
		// On a JSON error the stack trace is printed and construction continues with the other
		// fields.
		try {
			attachmentsJSONObject.put("attachments", new JSONArray());
			attachmentsJSONObject.put("numCount", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.date = -1;
		this.messageType = MESSAGE_TYPE_ALL;
		this.type = TYPE_ALL;
	}

	public MessageSessionListItem(int _id, String address, String content, String sid, JSONObject attachmentsObject,
			long date, int messageType, int type) {
		this._id = _id;
		this.address = address;
		this.content = content;
		this.sid = sid;
		if (attachmentsObject == null) {
			attachmentsJSONObject = new JSONObject();
			try {
				attachmentsJSONObject.put("attachments", new JSONArray());
				attachmentsJSONObject.put("numCount", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Stored by reference, so later changes to the caller's object show through this item.
			attachmentsJSONObject = attachmentsObject;
		}
		this.date = date;
		this.messageType = messageType;
		this.type = type;
	}

	public int get_id() {
		return _id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public JSONObject getAttachmentsJSONObject() {
		return attachmentsJSONObject;
	}

	/**
	 * Replaces the whole attachments object with the argument instead of appending to its array.
	 * getAttachmentsVectorStartWithTag then reads the new object's "attachments" array.
	 */
	public void addAttachment(JSONObject attachmentObject) {
		attachmentsJSONObject = attachmentObject;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String[] getAttachmentsVectorStartWithTag() {
		String[] attachmentsVector = null;
		JSONArray attachmentsJSONArray = null;
		if (attachmentsJSONObject == null) {
			attachmentsVector = new String[0];
		} else {
			try {
				attachmentsJSONArray = attachmentsJSONObject.getJSONArray("attachments");
				attachmentsVector = new String[attachmentsJSONArray.length()];
				for (int i = 0; i < attachmentsJSONArray.length(); i++) {
					attachmentsVector[i] = "@tag[json:attachment]"
							+ attachmentsJSONArray.getJSONObject(i).toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				attachmentsVector = new String[0];
			}
		}
		return attachmentsVector;
	}

}
