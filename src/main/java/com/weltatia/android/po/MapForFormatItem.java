/*
 * Holds one map_for_format row, pairing a number as stored with its formatted value and a type.
 * Fields are set once and only read.
 */
package com.weltatia.android.po;

/**
 * A row of table map_for_format: a number as stored (sid) and its formatted value.
 */
public class MapForFormatItem {

	private int _id;
	private String sid;
	private String value;
	private int type;

	public MapForFormatItem(int _id, String sid, String value, int type) {
		this._id = _id;
		this.sid = sid;
		this.value = value;
		this.type = type;
	}

	public String getSid() {
		return sid;
	}

	public String getValue() {
		return value;
	}

	public int getType() {
		return type;
	}

}
