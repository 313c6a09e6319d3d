/*
 * Holds two number strings plus the linked person's id, -1 by default, and name.
 */
package com.weltatia.android.po;

public class SystemContactPhone {

	public String displayNumber;
	public String number;
	
	public int peopleId = -1;
	public String peopleName = null;
	
}
