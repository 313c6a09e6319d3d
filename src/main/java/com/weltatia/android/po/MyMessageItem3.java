/*
 * Holds one message row as read from the database. MessageSessionActivity groups these by sid and
 * type into shown items, marks unread ones read through the model by get_id, and passes the
 * attachments on to the list.
 */
package com.weltatia.android.po;

import org.json.JSONObject;

/**
 * A row of table message3 (db/map/MyMessage3): one message, queued, sent or received.
 */
public class MyMessageItem3 {

	private int _id;
	/**
	 * Shared by all rows of one message sent to several members, because sendReply gives them a
	 * single sid.
	 */
	private String sid;
	private int threadId;
	private String address;
	private String contactName;
	private long date;
	private String subject;
	private String content;
	/**
	 * Stored as given and returned by reference, so changes made through getAttachments affect
	 * this item.
	 */
	private JSONObject attachments;
	private boolean read;
	/**
	 * Copied into the shown item, where it decides both grouping and whether the retry option
	 * appears.
	 */
	private int type;

	public MyMessageItem3(int _id, String sid, int threadId, String address, String contactName, long date,
			String subject, String content, JSONObject attachments, boolean read, int type) {
		this._id = _id;
		this.sid = sid;
		this.threadId = threadId;
		this.address = address;
		this.contactName = contactName;
		this.date = date;
		this.subject = subject;
		this.content = content;
		this.attachments = attachments;
		this.read = read;
		this.type = type;
	}

	public int get_id() {
		return _id;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public int getThreadId() {
		return threadId;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	public String getAddress() {
		return address;
	}

	public String getContactName() {
		return contactName;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getSubject() {
		return subject;
	}

	public String getContent() {
		return content;
	}

	public JSONObject getAttachments() {
		return attachments;
	}

	public void setAttachments(JSONObject attachments) {
		this.attachments = attachments;
	}

	public boolean isRead() {
		return read;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
