/*
 * Sends DATABASE_BROADCAST with opt "on" when created, opens the message database adapter, and on
 * a worker thread sets the NEED_TO_REFRESH_CONTACTS_LIST flag to 1 and stops itself. onDestroy
 * closes the adapter and sends opt "off", so listeners get an on and off pair around the work.
 */
package com.weltatia.android.bgservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.utils.GlobalSharePreference;

public class DatabaseService extends Service {

	/* 进行数据库操作的 DAO */
	private MyMessageDataBaseAdapter mDataBaseAdapter = null;

	/* DatabaseService 发送广播的 ACTION ID */
	public static final String DATABASE_BROADCAST = "com.weltatia.android.DATABASE_BROADCAST" ;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		/* 发送广播，opt 为 on */
		sendBroadCastStart() ;
		
		Log.i("YouX.in Messenger:DatabaseService", "on create");

		mDataBaseAdapter = new MyMessageDataBaseAdapter(this);
		mDataBaseAdapter.open();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread. The stopSelf call at its end is what leads to
				// onDestroy.
				updatePinyin();
			}
		}).start();
	}

	/**
	 * 记录升级完成标志并停止服务
	 * */
	private void updatePinyin() {
		Log.i("YouX.in Messenger:DatabaseService", "update pin");
		GlobalSharePreference.setLong(this, GlobalSharePreference.NEED_TO_REFRESH_CONTACTS_LIST, 1) ;
		stopSelf() ;
	}

	@Override
	public void onDestroy() {
		Log.i("YouX.in Messenger:DatabaseService", "on destroy") ;
		// The adapter is closed but not set to null.
		if(mDataBaseAdapter != null){
			mDataBaseAdapter.close() ;
		}
		
		/* 发出 on destroy 广播，opt 为 off */
		sendBroadCastEnd() ;
		
	}

	/**
	 * 发送 DATABASE_BROADCAST 广播，并携带 opt=on
	 * */
	private void sendBroadCastStart(){

		Intent intent = new Intent( DatabaseService.DATABASE_BROADCAST );
		intent.putExtra("opt","on") ;
		// Unlike NEWS_BROADCAST this broadcast has no package limit.
		sendBroadcast(intent) ;
	}//end - fun...
	
	/**
	 * 发送 DATABASE_BROADCAST 广播，并携带 opt=off
	 * */
	private void sendBroadCastEnd(){

		Intent intent = new Intent( DatabaseService.DATABASE_BROADCAST );
		intent.putExtra("opt","off") ;
		sendBroadcast(intent) ;
	}//end - fun...
}
