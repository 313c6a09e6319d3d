/*
 * Schedules a repeating wake-up alarm that broadcasts to YouXCheckFreshNewsReceiver, with the
 * period read from the app's default preferences, and then sets START_ALARM.
 */
package com.weltatia.android.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.weltatia.android.utils.Log;

public class YouXBootCompleteReceiver extends BroadcastReceiver {
	
	/**
	 * Set to true after every delivery, even when the stored frequency left the alarm off.
	 */
	public static boolean START_ALARM = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("YouX.in Messenger:YouXBootCompleteReceiver", "on receive");
		Intent i = new Intent(context, YouXCheckFreshNewsReceiver.class);      
		// Request code 0 and no flags give a matching PendingIntent on each delivery, so
		// setRepeating replaces any alarm already set for it instead of adding another.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, 0);
		// The first check runs 60 000 ms after boot, then repeats every stored number of minutes;
		// 0 or less leaves it off.
		long firstTime = SystemClock.elapsedRealtime()+1000*60;
		// The value is stored as a string of minutes and defaults to "1" when missing; for
		// example, 15 gives a period of 15*60*1000 = 900 000 ms.
		int frequency = Integer.parseInt(context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("fetch_fresh_news_frequency", "1"));
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if (frequency > 0) am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, frequency*60*1000, sender);
		START_ALARM = true;
	}

}
