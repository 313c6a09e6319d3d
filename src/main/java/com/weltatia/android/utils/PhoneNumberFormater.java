/*
 * Normalizes phone numbers into an international "+" form using the user's country code, which
 * falls back to "+86". It also derives display names and picture file keys from numbers. Values
 * starting with "YX:" are account identifiers rather than phone numbers, and each method passes
 * them through or handles them separately.
 */
package com.weltatia.android.utils;

import android.content.Context;

import com.weltatia.android.R;
import com.weltatia.android.service.UserService;

public class PhoneNumberFormater {
	
	/**
	 * With country code "+86": "+86 12345" becomes " 12345", then digits "12345", giving
	 * "+8612345". "0044 20" gives "+4420". "+44 20" keeps its plus and gives "+4420". "012345"
	 * loses its leading zero and gives "+8612345".
	 */
	public static String format(String phoneNumber, Context context) {
		
		String resultPhoneNumber = phoneNumber;
		
		if(phoneNumber == null || phoneNumber.length() == 0) {
			return null;
		}
		
		if(phoneNumber.startsWith("YX:")) {
			return resultPhoneNumber;
		}
		
		String countryCode = UserService.getCountryCode(context);
		if(countryCode == null) {
			countryCode = "+86";
		}
		
		// Removing the user's own code first means it is added back once at the end instead of
		// being doubled.
		if(phoneNumber.startsWith(countryCode)) {
			phoneNumber = phoneNumber.replaceFirst("\\" + countryCode, "");
		}
		
		// Must be checked before the non-digit strip, which removes the plus.
		boolean startFlag = phoneNumber.startsWith("+");
		phoneNumber = phoneNumber.replaceAll("\\D", "");
		
		if(phoneNumber.startsWith("00")) {
			resultPhoneNumber = phoneNumber.replaceFirst("00", "+");
		} else {
			if(phoneNumber.startsWith("0")) {
				phoneNumber = phoneNumber.substring(1);
			}
			
			if(startFlag) {
				resultPhoneNumber = "+" + phoneNumber;
			} else if(phoneNumber.trim().length() == 0) {
				resultPhoneNumber = "";
			} else {
				resultPhoneNumber = countryCode + phoneNumber;
			}
		}
		
		return resultPhoneNumber;
	}
	
	/**
	 * phoneNumber must be non-null, and only the "YX:" marker is removed.
	 */
	public static String forshow(String phoneNumber) {
		
		String resultPhoneNumber = phoneNumber;
		
		if(phoneNumber.startsWith("YX:")) {
			resultPhoneNumber = phoneNumber.replace("YX:", "");
		}
		
		return resultPhoneNumber;
	}
	
	/**
	 * 根据手机号码格式化要显示的姓名.
	 * 1.如果是自己返回“我自己”
	 * 2.YX:开头的用户，返回去掉YX:
	 * 3.其它返回本身
	 * 
	 * @param phoneNumber
	 * @param context
	 * @return
	 */
	public static String forshow(String phoneNumber, Context context) {
		
		String resultPhoneNumber = phoneNumber;
		
		if(phoneNumber.startsWith("YX:")) {
			resultPhoneNumber = phoneNumber.replace("YX:", "");
		} else if(phoneNumber.equals(UserService.getMobilePhone())){
			resultPhoneNumber = context.getString(R.string.displayname_myself);
		} 
		
		return resultPhoneNumber;
	}
	
	/**
	 * "+8612345" becomes "8612345" because every plus is removed. "YX:" identifiers are passed
	 * through Base64Coder.encodeString instead.
	 */
	public static String forPicName(String phoneNumber) {
		
		String resultPhoneNumber = phoneNumber;
		
		if(phoneNumber.startsWith("YX:")) {
			resultPhoneNumber = Base64Coder.encodeString(phoneNumber);
		} else if(phoneNumber.startsWith("+")) {
			resultPhoneNumber = phoneNumber.replace("+", "");
		}
		
		return resultPhoneNumber;
	}
	
	/**
	 * Returns bare digits for sending. "+86 123-45" loses every "+86" occurrence, then non-digits,
	 * giving "12345". Null, blank or digit-free input returns null.
	 */
	public static String formatSendMessageNumber(String number) {
		
		if(number == null) {
			return null;
		}
		
		String resultNumber = number. trim ();
		if (resultNumber. length () == 0) {
			return null;
		}
		
		if (resultNumber. startsWith ( "+86" ))
		{
			resultNumber = resultNumber. replace ( "+86" , "" );
		}
		resultNumber = resultNumber.replaceAll("\\D", "");
		
		if (resultNumber. length () == 0) {
			return null;
		}
		
		return resultNumber;
	}

}
