/*
 * Runs one background thread for the service's lifetime: onCreate builds and initialises a
 * CheckFreshNewsThread with the service as its context, and onStart starts it only while it is
 * still new. The thread keeps that context both as a Context and cast to Service, and init clears
 * its running flag.
 */
package com.weltatia.android.controller.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class CheckFreshNewsService extends Service {

	private CheckFreshNewsThread checkFreshNewsThread;
	public static final String CHECK_FRESH_NEWS_BROADCAST = "com.weltatia.android.controller.service.CHECK_FRESH_NEWS_BROADCAST";
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	
	private class CheckFreshNewsThread extends Thread {
		private Context context;
		private Service service;
		private boolean isRunning;
		private int state;

		public CheckFreshNewsThread(Context context) {
			this.context = context;
			service = (Service) context;
		}

		public void init() {
			isRunning = false;
		}

		public boolean isRunning() {
			return isRunning;
		}

	}

	@Override
	public void onCreate() {
		initThreads();
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Thread.start may be called only once, so repeated start commands leave an already
		// started thread alone.
		if (checkFreshNewsThread.getState() == Thread.State.NEW) {
			checkFreshNewsThread.start();
		}
	}

	private void initModels() {
		
	}

	private void initThreads() {
		checkFreshNewsThread = new CheckFreshNewsThread(this);
		checkFreshNewsThread.init();
	}
}
