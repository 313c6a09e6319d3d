/*
 * Mutable holder for one row of the conversation list. Setters let an existing row's addresses,
 * name, count, date, last content and unread count be updated in place, while the thread id, type
 * and avatar path stay as constructed.
 */
package com.weltatia.android.po;

/**
 * A row of the conversation list: one address or one thread, with its last message and counts.
 */
public class MainMessageListItem {

	/**
	 * The array is stored as given, not copied, so changes made to it elsewhere show through
	 * getAddresses.
	 */
	private String[] addresses;
	private String name;
	private int threadId;
	private int type;
	private String avatarPath;
	private int count;
	private long date;
	private String content;
	/**
	 * Kept apart from count, and the two are never checked against each other.
	 */
	private int notReadCount;

	public MainMessageListItem(String[] addresses, String name, int threadId, int type, String avatarPath,
			int count, long date, String content, int notReadCount) {
		this.addresses = addresses;
		this.name = name;
		this.threadId = threadId;
		this.type = type;
		this.avatarPath = avatarPath;
		this.count = count;
		this.date = date;
		this.content = content;
		this.notReadCount = notReadCount;
	}

	public String[] getAddresses() {
		return addresses;
	}

	public void setAddresses(String[] addresses) {
		this.addresses = addresses;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getThreadId() {
		return threadId;
	}

	public String getAvatarPath() {
		return avatarPath;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getNotReadCount() {
		return notReadCount;
	}

	public void setNotReadCount(int notReadCount) {
		this.notReadCount = notReadCount;
	}

}
