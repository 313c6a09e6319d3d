/*
 * Holds one common contact row. Every field is set once by the constructor and only read
 * afterwards, so a changed row needs a new object. Callers get the identifying and profile values
 * through plain getters.
 */
package com.weltatia.android.po;

/**
 * A row of table common_contact in contact.db: a contact who uses the app, with its profile.
 */
public class CommonContactItem {

	private int _id;
	private String sid;
	private String username;
	private String nickname;
	private String contactName;
	private String number;
	private String email;

	public CommonContactItem(int _id, String sid, String username, String nickname, String contactName,
			String number, String email) {
		this._id = _id;
		this.sid = sid;
		this.username = username;
		this.nickname = nickname;
		this.contactName = contactName;
		this.number = number;
		this.email = email;
	}

	public int get_id() {
		return _id;
	}

	public String getSid() {
		return sid;
	}

	public String getUsername() {
		return username;
	}

	public String getNickname() {
		return nickname;
	}

	public String getNumber() {
		return number;
	}

	public String getEmail() {
		return email;
	}

}
