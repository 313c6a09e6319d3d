/*
 * Holds one SMS from the phone's store; every field but type is set once by the constructor, and
 * type stays 0 until setType gives it a value.
 */
package com.weltatia.android.po;

/**
 * A message of the phone's SMS store; type is the store's box (1 inbox, 2 sent).
 */
public class SMSMessageItem {

	private int _id;
	private String address;
	private long date;
	/**
	 * The store's int value is kept as given; no mapping to a boolean happens here.
	 */
	private int read;
	private String body;
	private int type;

	public SMSMessageItem(int _id, String address, long date, int read, String body) {
		this._id = _id;
		this.address = address;
		this.date = date;
		this.read = read;
		this.body = body;
	}

	public int get_id() {
		return _id;
	}

	public String getAddress() {
		return address;
	}

	public long getDate() {
		return date;
	}

	public int getRead() {
		return read;
	}

	public String getBody() {
		return body;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
