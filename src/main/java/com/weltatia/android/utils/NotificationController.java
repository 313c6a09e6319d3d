/*
 * Posts one new-message notification that opens MessageSessionActivity for the sending number, and
 * removes notifications by id. Sound is always on, and vibration and lights follow a stored
 * preference.
 */
package com.weltatia.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.weltatia.android.R;
import com.weltatia.android.controller.activity.MessageSessionActivity;

public class NotificationController {
	
	/**
	 * Every notify call uses this id, so a new message replaces the previous notification. Pass it
	 * to cancel to remove that notification.
	 */
	public static final int ID_NORMAL_NOTIFICATION = 101035;
	
	public static void notify(Context context, String number, String messageStr) {
		NotificationManager nm = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		
		CharSequence from = context.getResources().getString(R.string.app_name);
		CharSequence message = messageStr;
		
		Intent intent = new Intent(context, MessageSessionActivity.class);
		
        //设置会话参数
        String [] membersVector = new String[1];
        membersVector[0] = number;
        // The session screen receives a one-element members array holding only the sender's
        // number.
        intent.putExtra("members_vector", membersVector);
        
		// Needed because the context passed in may not be an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap always opens the latest sender.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent , PendingIntent.FLAG_UPDATE_CURRENT);
        
        String tickerText = messageStr;
		Notification notif = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());
		notif.setLatestEventInfo(context, from, message, contentIntent);
        
		notif.defaults = Notification.DEFAULT_SOUND;
		
		// This file name matches the package's default shared preferences, and the flag defaults
		// to true when unset.
		SharedPreferences preferences = context.getSharedPreferences("com.weltatia.android_preferences", Context.MODE_PRIVATE);
		boolean shake_on_newmessage = preferences.getBoolean("shake_on_newmessage", true);
        if(shake_on_newmessage) {
    		// DEFAULT_ALL adds vibration and lights on top of sound.
    		notif.defaults = Notification.DEFAULT_ALL;
        }
		
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		
		nm.notify(ID_NORMAL_NOTIFICATION, notif);
	}
	
	public static void cancel(Context context, int nid) {
		NotificationManager nm = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		nm.cancel(nid);
	}

}
