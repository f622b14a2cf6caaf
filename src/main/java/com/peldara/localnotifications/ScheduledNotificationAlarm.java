/*
 * Receives the alarm broadcast from SetScheduledNotification and posts the stored notification
 * under its original id, which also removes that id from the saved list.
 */
package com.peldara.localnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ScheduledNotificationAlarm extends BroadcastReceiver{
	@Override
	public void onReceive (Context context, Intent intent) {
		String messageExtrasKey = context.getPackageName() + LocalNotificationsHelper.ScheduledNotificationExtrasKey;
		String notificationIdKey = context.getPackageName() + LocalNotificationsHelper.ScheduledNotificationIdKey;

		Bundle extras = intent.getExtras();
		String[] message = extras.getStringArray(messageExtrasKey);
		// getInt returns 0 when the key is missing.
		Integer id = extras.getInt(notificationIdKey);

		// The indexes follow the array order built at scheduling: title, message, small icon,
		// large icon, sound.
		if (message != null)
			LocalNotificationsController.SetNotification(context, id, message[0], message[1], message[2], message[3], message[4],
					extras.getString(LocalNotificationsController.TokenKey),
					extras.getString(LocalNotificationsController.PlanedKey),
					extras.getString(LocalNotificationsController.FireTimeKey));
	}
}
