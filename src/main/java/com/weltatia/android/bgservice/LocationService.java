/*
 * Tracks the device location through GPS and network providers and saves each as a "lat,lng"
 * string in GlobalSharePreference. onCreate clears both stored values, seeds the network value
 * from the last known fix, and registers both listeners. Network fixes are saved at once. GPS
 * fixes are saved, and LOCATION_BROADCAST is sent, only after a run of at least three fixes whose
 * timestamps are each within 2000 ms of the one before. onDestroy removes both listeners.
 */
package com.weltatia.android.bgservice;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.weltatia.android.utils.GlobalSharePreference;

/**
 * the user Location service. listens for GPS and network location
 *   updates in the background and saves them into GlobalSharePreference.
 * */
public class LocationService extends Service {
	public final static String  LOCATION_BROADCAST = "com.weltatia.android.LOCATION_BROADCAST" ; 
	
	private LocationManager			lManager ;
	/**
	 * The last GPS fix in the current stable run, which each new fix is compared against.
	 */
	private Location				gpsLocCache ;		// 用来缓存连续几次的 GPS 定位结果
	/**
	 * Shared by the GPS listener's callbacks. Setting it to 0 makes the next fix start a new run.
	 */
	private int cacheCount ;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("YouX.in Messenger:LocationService" , "on create") ;
		cacheCount = 0 ;
		// cacheCount 表示连续稳定的 GPS 定位结果的个数
		lManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		// 开始执行前修改 SharePreference 两字段
		GlobalSharePreference.clear(this, GlobalSharePreference.GPS_LOCATION);
		GlobalSharePreference.clear(this, GlobalSharePreference.NETWORK_LOCATION);
		
		// 总是先记录经 network 得到的一次粗位置信息
	
			Location lastLoc = lManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// An empty string marks "no previous network fix", which differs from the cleared key.
			if (lastLoc == null) {
				/* 上次未曾利用 network 获取过位置信息 */
				GlobalSharePreference.setString(this,GlobalSharePreference.NETWORK_LOCATION, "");
			} else {
				// Stored as "lat,lng". For example, 31.2 and 121.5 give "31.2,121.5".
				GlobalSharePreference.setString(this,GlobalSharePreference.NETWORK_LOCATION,String.valueOf(lastLoc.getLatitude()) + ","+ String.valueOf(lastLoc.getLongitude())) ;
			}//end if...else...
		
		// Updates are requested at least 1000 ms apart with no minimum distance, so fixes keep
		// arriving even when the device is still.
		lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000, 0, gpsLocationListener) ;
		lManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,1000, 0, networkLocationListener) ;		
	}//end function .. onCreate

	@Override
	public void onDestroy() {
		Log.i("YouX.in Messenger:LocationService", "on destroy") ;
		lManager.removeUpdates(gpsLocationListener) ;
		lManager.removeUpdates(networkLocationListener) ;
	}

	/**
	 * GPS路线定位信息监听器
	 * */
	private final LocationListener gpsLocationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			Log.i("YouX.in Messenger:LocationService", "on gps location changed") ;
			// 收到新的 GPS 定位建议后，逻辑上总是针对缓存中存储的上个定位建议来根据一些条件进行缓存
			if (cacheCount == 0) {
				// 第一次收到 gps 定位结果，直接存入 gpsLocCache 并且更新 cacheCount 为1
				gpsLocCache = location ;
				cacheCount ++ ;
			} else {
				// 这个最新的定位建议同前一个比较看是否是稳定的
				if( Math.abs(location.getTime() - gpsLocCache.getTime()) < 2000 ){
					gpsLocCache = location ;
					cacheCount ++ ;
				} else {
					cacheCount=0;
				}//end if...else...
				
				if( cacheCount>=3 ){
					// 缓存满了之后，就把每个稳定的定位信息都写入并广播
					GlobalSharePreference.setString(LocationService.this,GlobalSharePreference.GPS_LOCATION,String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude()));
					updateLocation() ;
				}//end if...
			}//end if...else...
		}//end func...

		public void onProviderDisabled(String provider) {
			Log.i("YouX.in Messenger:LocationService", "on gps provider disabled") ;
			// Turning GPS off or on clears the stored GPS value and restarts the stability count.
			GlobalSharePreference.clear(LocationService.this, GlobalSharePreference.GPS_LOCATION) ;
			cacheCount=0;
		}

		public void onProviderEnabled(String provider) {
			Log.i("YouX.in Messenger:LocationService", "on gps provider enabled") ;
			GlobalSharePreference.clear(LocationService.this, GlobalSharePreference.GPS_LOCATION) ;
			cacheCount=0;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.i("YouX.in Messenger:LocationService", "on gps status changed") ;
		}
	};	//end func, gpsLocationListener
	
	/**
	 * NetWork路线定位信息监听器
	 * */
	private final LocationListener networkLocationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			Log.i("YouX.in Messenger:LocationService", "on network location changed") ;
			// Network fixes are saved with no stability check and no broadcast.
			GlobalSharePreference.setString(LocationService.this,GlobalSharePreference.NETWORK_LOCATION,String.valueOf(location.getLatitude()) + ","+ String.valueOf(location.getLongitude())) ;
		}

		public void onProviderDisabled(String provider) {
			Log.i("YouX.in Messenger:LocationService", "on network provider disabled") ;
			GlobalSharePreference.clear(LocationService.this,GlobalSharePreference.NETWORK_LOCATION) ;
		}

		public void onProviderEnabled(String provider) {
			Log.i("YouX.in Messenger:LocationService", "on network provider enabled") ;
			GlobalSharePreference.clear(LocationService.this,GlobalSharePreference.NETWORK_LOCATION) ;
			// 激活 network 后立即记录一次最近的定位信息
			Location lastLoc = lManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastLoc == null) {
				/* 上次未曾利用 network 获取过位置信息 */
				GlobalSharePreference.setString(LocationService.this,GlobalSharePreference.NETWORK_LOCATION, "");
			} else {
				GlobalSharePreference.setString(LocationService.this,GlobalSharePreference.NETWORK_LOCATION,
						String.valueOf(lastLoc.getLatitude()) + ","
								+ String.valueOf(lastLoc.getLongitude()));
			}//end if...else...
		}//end fun ... onProviderEnabled

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.i("YouX.in Messenger:LocationService", "on network status changed") ;
		}
	};	//end func, networkLocationListener
	
	/**
	 * 发送 LOCATION_BROADCAST 广播
	 * */
	private void updateLocation (){

		Intent intent = new Intent( LOCATION_BROADCAST );	
		// The broadcast carries no extras, so receivers must read the location from
		// GlobalSharePreference.
		sendBroadcast(intent) ;
	}//end - fun... updateLocation 
}	//end class...
