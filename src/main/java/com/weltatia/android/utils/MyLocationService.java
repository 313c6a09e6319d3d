/*
 * Keeps the device's public IP address, province and city in static fields, filled once by a
 * blocking HTTP fetch and parse in init. The synchronous getters run init on the calling thread
 * whenever their own field is still null. The asynchronous variants do the same check on a new
 * thread and then pass the value to the callback. init is synchronized, so threads that arrive
 * together wait, and later ones return early once all three fields are set.
 */
package com.weltatia.android.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyLocationService {
	
	/**
	 * All three stay null until init assigns them, and a null field makes the next getter retry
	 * the fetch.
	 */
	private static String ipAddress = null;
	private static String province = null;
	private static String city = null;
	
	public interface IGatIpAddress {
		public void setIpAddress(String ipAddress);
	}
	
	public interface IGatProvince {
		public void setProvince(String province);
	}
	
	public interface IGatCity {
		public void setCity(String city);
	}
	
	/**
	 * Blocks on network I/O when nothing is cached, and returns null if the fetch failed before
	 * this field was set.
	 */
	public static String getIpAddress() {
		if(ipAddress == null) {
			init();
		}
		return ipAddress;
	}
	
	public static String getProvince() {
		
		if(province == null) {
			init();
		}
		return province;
	}
	
	public static String getCity() {
		if(city == null) {
			init();
		}
		return city;
	}
	
	/**
	 * The callback runs on the new background thread, not the caller's, even when the value is
	 * already cached, and it may receive null.
	 */
	public static void getIpAddressAsyn(final IGatIpAddress gatIpAddress) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				if(ipAddress == null) {
					init();
				}
				gatIpAddress.setIpAddress(ipAddress);
			}
		}).start();
	}
	
	public static void getProvinceAsyn(final IGatProvince gatProvince) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				if(province == null) {
					init();
				}
				gatProvince.setProvince(province);
			}
		}).start();
	}
	
	public static void getCityAsyn(final IGatCity gatCity) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(city == null) {
					init();
				}
				gatCity.setCity(city);
			}
		}).start();
	}
	
	/**
	 * The all-set check lets threads that waited on the lock return without fetching again.
	 */
	private static synchronized void init() {
		
		if(ipAddress != null && province != null && city != null) {
			return;
		}
		
		try {
			System.out.println("initing MyLocation...");
			URL url = new URL("http://fw.qq.com/ipaddress");
			InputStream inputStream = url.openStream();
			
			// The response is decoded as GBK and only its first line is read.
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "GBK"));
	        String line;
	        try {
	        	line = br.readLine();
	        } finally {
	        	br.close();
	        }
	        
	        // The response line holds quoted fields: ip, (skipped), province, city
	        Pattern pattern = Pattern.compile("\"(.*?)\"");
	        Matcher matcher = pattern.matcher(line);
			int pos = 0;
			
			// Each find restarts at the end of the previous match, so the quoted values are taken
			// in order. With a line holding "a","b","c","d", ipAddress is a, b is skipped,
			// province is c and city is d. If there are fewer quoted values, group throws and the
			// catch below handles it.
			matcher.find(pos);
			ipAddress = matcher.group(1);
			pos = matcher.end();
			
			matcher.find(pos);
			pos = matcher.end();
			
			matcher.find(pos);
			province = matcher.group(1);
			pos = matcher.end();
			matcher.find(pos);
			city = matcher.group(1);
			pos = matcher.end();
			
			// Drops one trailing 市 character, so a value "XY市" becomes "XY".
			if(province.endsWith("市")) {
				province = province.substring(0, province.length() - 1);
			}
			if(city.endsWith("市")) {
				city = city.substring(0, city.length() - 1);
			}
			// A blank city falls back to the already trimmed province.
			if(city.trim().length() == 0) {
				city = province;
			}
			
			System.out.println("ip = " + ipAddress);
			System.out.println("province = " + province);
			System.out.println("city = " + city);
			
		} catch(Exception e) {
			// The exception is printed and swallowed. Fields assigned before the failure keep
			// their new values and the rest stay null.
			e.printStackTrace();
			System.out.println("get location failed!");
		}
	}
}
