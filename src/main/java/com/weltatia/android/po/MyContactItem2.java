/*
 * Read-only pair of a formatted number and a display name. MessageSessionActivity uses the first
 * match's display name as the contact name of a queued reply.
 */
package com.weltatia.android.po;

/**
 * A row of table contact in contact.db: the formatted number and the name shown for it.
 */
public class MyContactItem2 {

	private long id;
	private String number;
	private String displayName;

	public MyContactItem2(long id, String number, String displayName) {
		this.id = id;
		this.number = number;
		this.displayName = displayName;
	}

	public String getNumber() {
		return number;
	}

	public String getDisplayName() {
		return displayName;
	}

}
