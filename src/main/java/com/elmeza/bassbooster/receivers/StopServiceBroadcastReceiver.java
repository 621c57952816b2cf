/*
 * Cancels the notification whose id arrives in the intent's notificationId extra, falling back to
 * 111 (the id MusicServices posts under), then forwards the same intent to ObservableObject's
 * shared instance.
 */
package com.elmeza.bassbooster.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elmeza.bassbooster.activity.MainActivity;

public class StopServiceBroadcastReceiver extends BroadcastReceiver {
	MainActivity acti;
	Context mContext;
	public void onReceive(Context context, Intent intent){
		mContext=context;
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		int id=intent.getIntExtra("notificationId",111);
	    // Cancelling an id that is not showing has no effect, so repeated taps are harmless.
	    mNotificationManager.cancel(id);
	    ObservableObject.getInstance().updateValue(intent);
	}
}
