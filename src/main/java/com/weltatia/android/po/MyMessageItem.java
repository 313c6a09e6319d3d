/*
 * Describes one message, SMS or another kind marked by type, with sender, receiver, subject,
 * content, date, read flag and an attachments JSON object. It turns these into display forms: a
 * relative time text, each attachment's file path, and tagged attachment JSON strings. Items order
 * by date through compareTo, oldest first.
 */
package com.weltatia.android.po;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: MyMessageItem
 * @Description: 表示了右上信息时所需的内容
 * 
 */
public class MyMessageItem implements Comparable<MyMessageItem> {

	private static SimpleDateFormat dayFormat = new SimpleDateFormat("HH:mm");
	private static SimpleDateFormat monthFormat = new SimpleDateFormat("MM'月'dd'日'");

	/**
	 * Values for type; new items default to TYPE_YX.
	 */
	public static final int TYPE_YX = 1;
	public static final int TYPE_SMS = 2;

	private long _id = -1;
	private String sid = null;
	private String sender = null;
	private String receiver = null;
	private String contactName = null;
	private long date = -1;
	private String subject = null;
	private String content = null;
	/**
	 * Null until set; when set, read through its "attachments" array of objects.
	 */
	private JSONObject attachments = null;
	private boolean isRead = false;
	private int type = TYPE_YX;

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public JSONObject getAttachments() {
		return attachments;
	}

	public void setAttachments(JSONObject attachments) {
		this.attachments = attachments;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDisplayDate() {
		return getDisplayDate(date);
	}

	/**
	 * Works for any time: 30 seconds ago gives "30秒前", and a future time is clamped to 0 and gives
	 * "0秒前". Within 24 hours on the same weekday it shows HH:mm, otherwise month and day.
	 */
	public String getDisplayDate(long time) {
		Date nowDate = new Date();
		Date messageDate = new Date(time);
		long dis = nowDate.getTime() - time;
		if (dis < 0) {
			dis = 0;
		}
		int second = (int) (dis / 1000);
		int min = second / 60;
		int hour = min / 60;
		if (hour == 0 && min == 0) {
			return second + "秒前";
		} else if (hour == 0) {
			return min + "分钟前";
		} else if (hour < 24 && nowDate.getDay() == messageDate.getDay()) {
			return dayFormat.format(messageDate);
		} else {
			return monthFormat.format(messageDate);
		}
	}

	/**
	 * Collects each attachment's "filePath" string in array order. Null attachments give an empty
	 * array. Any failure, such as a missing key or a non-object element, returns null rather than
	 * an empty array.
	 */
	public String[] getAttachmentsStringArray() {
		try {
			JSONArray attachmentsJSONArray;
			if (attachments != null) {
				attachmentsJSONArray = attachments.getJSONArray("attachments");
				String[] attachmentsVector = new String[attachmentsJSONArray.length()];
				for (int i = 0; i < attachmentsJSONArray.length(); i++) {
					attachmentsVector[i] = attachmentsJSONArray.getJSONObject(i).getString("filePath");
				}
				return attachmentsVector;
			} else {
				return new String[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String[] getAttachmentsJSONArrayStartWithTag() {
		String[] attachmentsVector = null;
		JSONArray attachmentsJSONArray = null;
		if (attachments == null) {
			attachmentsVector = new String[0];
		} else {
			try {
				attachmentsJSONArray = attachments.getJSONArray("attachments");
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

	@Override
	public int compareTo(MyMessageItem another) {
		// Ascending by date: an earlier item compares as less, so sorting puts the oldest first.
		long time = getDate();
		long anotherTime = another.getDate();
		// compare without narrowing the long difference to int
		if (time < anotherTime) {
			return -1;
		} else if (time == anotherTime) {
			return 0;
		} else {
			return 1;
		}
	}

}
