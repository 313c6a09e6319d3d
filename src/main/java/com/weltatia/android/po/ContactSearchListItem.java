/*
 * Holds one contact search result as a display name and a formatted number, both null until set
 * through their setters.
 */
package com.weltatia.android.po;

public class ContactSearchListItem {

	private String displayName = null;
	private String formattedNumber = null;

	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getFormattedNumber() {
		return formattedNumber;
	}
	
	public void setFormattedNumber(String formattedNumber) {
		this.formattedNumber = formattedNumber;
	}
	
}
