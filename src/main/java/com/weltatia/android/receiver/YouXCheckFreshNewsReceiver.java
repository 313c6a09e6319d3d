/*
 * Starts CheckFreshNewsService with an explicit intent on each alarm broadcast; the receiver keeps
 * no state and only logs before handing off.
 */
package com.weltatia.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weltatia.android.bgservice.CheckFreshNewsService;
import com.weltatia.android.utils.Log;

public class YouXCheckFreshNewsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("YouX.in Messenger:YouXCheckFreshNewsReceiver", "on receive");
		context.startService(new Intent(context, CheckFreshNewsService.class));
	}

}
