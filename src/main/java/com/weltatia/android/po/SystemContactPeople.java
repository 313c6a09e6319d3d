/*
 * Holds a contact person's id and name as public fields.
 */
package com.weltatia.android.po;

public class SystemContactPeople {

	public int id;
	public String name;
	
}
