/*
 * Posts local notifications right away or schedules them through AlarmManager, and reads the
 * token, planned time and fire time back from the intent that launched the app. A scheduled call
 * takes the next id from LocalNotificationsHelper, packs the notification fields into a broadcast
 * for ScheduledNotificationAlarm, and adds the id to a comma-separated list in the
 * "LocalNotifications" preferences. When that alarm fires, the receiver calls the package-level
 * SetNotification, which posts the notification and drops the id from the list. Cancelling walks
 * the same list, so only ids saved at scheduling time can be cancelled.
 */
package com.peldara.localnotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;

public class LocalNotificationsController{
	/**
	 * Extra keys that carry the three custom strings from scheduling, through the alarm broadcast,
	 * into the launch intent, where GetStartNotificationCustomInfo reads them back.
	 */
	public static final String TokenKey = "token";
	public static final String PlanedKey = "planedTime";
	public static final String FireTimeKey = "fireTime";

	public static void SetDefaultIcons(Context context, String smallIconName, String largeIconName){
		LocalNotificationsHelper.SetDefaultIcons(context,smallIconName, largeIconName);
	}

	/**
	 * Posts at once under the next counter id, which is never added to the saved id list.
	 */
	public static void SetNotification(Context context, String title, String message, String smallIconName, String largeIconName, String sound, String token, String planedTime, String fireTime){
		SetNotification(context, LocalNotificationsHelper.GetNoficiationID(context), title, message, smallIconName, largeIconName, sound, token, planedTime, fireTime);
	}

	public static void SetScheduledNotification(Context context, String title, String message, String smallIconName, String largeIconName, String sound, double delayInMinutes, String token, String planedTime, String fireTime){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Rounds to whole minutes: a delay of 2.5 becomes floor(3.0) = 3 and 2.4 becomes
		// floor(2.9) = 2, so any part of a minute is lost.
		calendar.add(Calendar.MINUTE, (int)Math.floor(delayInMinutes+0.5));

		AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// ScheduledNotificationAlarm builds these keys the same way, package name plus suffix, so
		// both sides must keep the same suffixes.
		String messageExtrasKey = context.getPackageName()+LocalNotificationsHelper.ScheduledNotificationExtrasKey;
		String notificationIdKey = context.getPackageName()+LocalNotificationsHelper.ScheduledNotificationIdKey;

		int id = LocalNotificationsHelper.GetNoficiationID(context);

		// The id as request code keeps one PendingIntent per notification, and
		// CancelScheduledNotification finds it again by component and request code alone. The
		// array order (title, message, small icon, large icon, sound) is the order the receiver
		// reads by index.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context,
				id, new Intent(context, ScheduledNotificationAlarm.class)
						.putExtra(messageExtrasKey, new String[]{title, message, smallIconName, largeIconName, sound}).putExtra(notificationIdKey, id)
						.putExtra(TokenKey, token)
						.putExtra(PlanedKey, planedTime)
						.putExtra(FireTimeKey, fireTime),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Saving the id lets CancelScheduledNotifications reach this alarm later.
		LocalNotificationsHelper.SaveNotificationId(context, id);

		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm goes off.
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), contentIntent);
	}

	public static void CancelScheduledNotifications(Context context){
		for(Integer id : GetNotificationIds(context))
			CancelScheduledNotification(context, id);
		// Only the id list is removed; the id counter and the stored default icon names stay.
		RemoveAllNotificationIds(context);
	}

	/**
	 * Extras do not count when PendingIntents are matched, so a bare intent with the same
	 * component and request code finds the scheduled one. The id stays in the saved list.
	 */
	public static void CancelScheduledNotification(Context context, Integer id){
		Intent intent = new Intent(context, ScheduledNotificationAlarm.class);
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(contentIntent); //cancel the alarm manager of the pending intent
	}

	/**
	 * Only clears notifications already shown; alarms still pending will post later.
	 */
	public static void DismissNotifications(Context context){
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	/**
	 * The context must be an Activity, or the cast throws. The result always has three entries, in
	 * the order token, planned time, fire time, and a missing one becomes "".
	 */
	public static String[] GetStartNotificationCustomInfo(Context context)
	{
		Activity activity = (Activity)context;
		// reads the extras set when the app was started from a notification

		String[] startInfo = new String[3]; // token, planedTime, fireTime;
		if(activity != null)
		{
			Intent intent = activity.getIntent();
			if(intent != null) {
				startInfo[0] = intent.getStringExtra(TokenKey);
				startInfo[1] = intent.getStringExtra(PlanedKey);
				startInfo[2] = intent.getStringExtra(FireTimeKey);
			}
			else
			{
				Log.w("LocalNotifications", "intend is null");
			}

		}
		else {
			Log.w("LocalNotifications", "activity is null");
		}

		// replace missing values with empty strings
		if (startInfo[0] == null) {
			Log.w("LocalNotifications", "'token' is null");
			startInfo[0] = "";
		}

		if (startInfo[1] == null) {
			Log.w("LocalNotifications", "'planedTime' is null");
			startInfo[1] = "";
		}

		if (startInfo[2] == null) {
			Log.w("LocalNotifications", "'fireTime' is null");
			startInfo[2] = "";
		}

		return startInfo;
	}

	/**
	 * The id serves as both the PendingIntent request code and the notification id, so posting
	 * again with the same id replaces the earlier notification.
	 */
	static void SetNotification(Context context, int id, String title, String message, String smallIconName, String largeIconName, String sound, String token, String planedTime, String fireTime){
		 // Intent to start the main Activity
		Intent notificationIntent = context.getPackageManager ()
				.getLaunchIntentForPackage (context.getPackageName());

		notificationIntent.putExtra(TokenKey, token);
		notificationIntent.putExtra(PlanedKey, planedTime);
		notificationIntent.putExtra(FireTimeKey, fireTime);

		// With SINGLE_TOP, an instance already on top receives this intent rather than a new one
		// being created.
		notificationIntent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel whose id already exists has no effect, so calling this on every post
		// is harmless.
		NotificationChannel channel = new NotificationChannel("LocalNotifications", "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
		notificationManager.createNotificationChannel(channel);
		Notification n = new NotificationCompat.Builder(context, channel.getId())
				.setSmallIcon(LocalNotificationsHelper.GetSmallIconID(context, smallIconName))
				.setLargeIcon(LocalNotificationsHelper.GetLargeIcon(context, largeIconName))
				.setSound(LocalNotificationsHelper.GetSound(context, sound))
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.build();

		notificationManager.notify(id, n);
		// For an immediate post the fresh id was never saved, so this changes nothing.
		RemoveNotificationId(context, id);
	}
	/**
	 * The literal file and key names match SharedPrefsKey and NotificationPrefsKey in
	 * LocalNotificationsHelper and must stay in step with them.
	 */
	private static void RemoveNotificationId(Context context, int id){
		SharedPreferences prefs = context.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE);
		String notificationIdsString = prefs.getString("ScheduleNotificationId", "");
		ArrayList<Integer> notificationIds = LocalNotificationsHelper.StringToList(notificationIdsString);
		if(notificationIds.contains(id)) {
			notificationIds.remove(Integer.valueOf(id));
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("ScheduleNotificationId", LocalNotificationsHelper.ListToString(notificationIds));
			editor.commit();
		}
	}
	private static void RemoveAllNotificationIds(Context context){
		SharedPreferences prefs = context.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("ScheduleNotificationId");
		editor.commit();
	}
	private static ArrayList<Integer> GetNotificationIds(Context context){
		SharedPreferences prefs = context.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE);
		String notificationIdsString = prefs.getString("ScheduleNotificationId", "");
		return LocalNotificationsHelper.StringToList(notificationIdsString);
	}
}
