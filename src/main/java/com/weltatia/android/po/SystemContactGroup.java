/*
 * Holds a contact group's id, -1 by default, and its name.
 */
package com.weltatia.android.po;

public class SystemContactGroup {

	public int groupId = -1;
	public String groupName = null;

}
