/*
 * Holds one country entry. A Spinner of these shows the name through toString, and the dialling
 * code is read back with getCode once an entry is picked.
 */
package com.weltatia.android.po;

/**
 * A country of the sign-up Spinner: its name, ISO code and dialling code (without '+').
 */
public class CountryCode {

	private String name;
	private String isoCode;
	private String code;

	public CountryCode(String name, String isoCode, String code) {
		this.name = name;
		this.isoCode = isoCode;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	/**
	 * The Spinner shows the name.
	 */
	@Override
	public String toString() {
		return name;
	}

}
