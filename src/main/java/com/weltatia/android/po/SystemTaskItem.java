/*
 * Holds one pending-job row as it was read; all three fields are set once by the constructor and
 * have only getters, so a changed job needs a new item.
 */
package com.weltatia.android.po;

/**
 * A row of table system_task: a pending job, type 1 to fetch a profile, 2 to fetch an avatar.
 */
public class SystemTaskItem {

	private int _id;
	private int type;
	private String content;

	public SystemTaskItem(int _id, int type, String content) {
		this._id = _id;
		this.type = type;
		this.content = content;
	}

	public int get_id() {
		return _id;
	}

	public int getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

}
