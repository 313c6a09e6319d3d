/*
 * Formats a timestamp in milliseconds for display relative to the current time: recent times as
 * counts of seconds or minutes, otherwise through one of two caller-supplied date formats.
 */
package com.weltatia.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * Date utilities
 */
public class DateUtils {
	/**
	 * get time string
	 * @param date
	 * @return time string
	 */
	public static final String getDisplayDate(long date, String secondAgo,
												String muniteAgo, SimpleDateFormat dayFormat, 
												SimpleDateFormat monthFormat) {
		Date now = new Date();
		Date messageDate = new Date(date);

		long dis = now.getTime() - date;
		
		// Timestamps in the future are clamped to zero, so they show as "0" followed by the
		// seconds suffix.
		if (dis < 0) {
			dis = 0;
		}
		
		int sec = (int)(dis / 1000);
		int min = sec / 60;
		int hour = min / 60;
		
		// 45000 ms gives sec 45, min 0, hour 0, so the result is "45" plus secondAgo; 3,700,000 ms
		// gives min 61, hour 1 and falls to the date formats.
		if (hour == 0 && min == 0) {
			return sec + secondAgo;
		} else if (hour == 0) {
			return min + muniteAgo;
		} else if (hour < 24) {
			// Within 24 hours a matching weekday means the same calendar day, so today's messages
			// use dayFormat and yesterday's use monthFormat.
			if (now.getDay() == messageDate.getDay()) {
				return dayFormat.format(messageDate);
			} else {
				return monthFormat.format(messageDate);
			}
		} else {
			return monthFormat.format(messageDate);
		}
	}
	
	/**
	 * Same day-or-not rule as the overload above, without the relative seconds and minutes text.
	 */
	public static final String getDisplayDate(long date, SimpleDateFormat dayFormat, 
												SimpleDateFormat monthFormat) {
		Date now = new Date();
		Date messageDate = new Date(date);

		long dis = now.getTime() - date;
		
		if (dis < 0) {
			dis = 0;
		}
		
		int sec = (int)(dis / 1000);
		int min = sec / 60;
		int hour = min / 60;
		
		if ((hour < 24) && (now.getDay() == messageDate.getDay())) {
			return dayFormat.format(messageDate);
		} else {
			return monthFormat.format(messageDate);
		}
	}
}
