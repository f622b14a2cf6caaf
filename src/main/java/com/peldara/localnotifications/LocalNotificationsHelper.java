/*
 * Keeps the preference state behind the notifications: an id counter, the list of scheduled ids
 * stored as text, and the default icon names. It also resolves icon and sound names to resources.
 * Icon lookups fall back from the given name, to the stored default, to a mipmap named "app_icon".
 * All state sits in one private preferences file, and each write is committed synchronously.
 */
package com.peldara.localnotifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;

public class LocalNotificationsHelper{

	// Shared preferences
	public static final String SharedPrefsKey = "LocalNotifications";

	// Notification ID
	public static final String NotificationsIDCounterKey = "NotificationsIDCounter";
	public static final String NotificationPrefsKey = "ScheduleNotificationId";

	// Default icons
	public static final String DefaultSmallIconKey = ".DefaultSmallIcon";
	public static final String DefaultLargeIconKey = ".DefaultLargeIcon";

	// Scheduled Notifications
	public static final String ScheduledNotificationExtrasKey = ".Message";
	public static final String ScheduledNotificationIdKey = ".ID";

	/**
	 * The counter starts at 0, so the first id is 1 and the next is 2. commit() writes before
	 * returning, so the next call reads the new value.
	 */
	public static int GetNoficiationID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences( SharedPrefsKey, Context.MODE_PRIVATE);

		int id = prefs.getInt(NotificationsIDCounterKey, 0 );
		id++;

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(NotificationsIDCounterKey, id);
		editor.commit();

		return id;
	}

	/**
	 * Appends the id only when it is absent, so the list never holds duplicates.
	 */
	public static void SaveNotificationId(Context context, int id ){
		SharedPreferences prefs = context.getSharedPreferences( SharedPrefsKey, Context.MODE_PRIVATE);

		String notificationIdsString = prefs.getString( NotificationPrefsKey, "");
		ArrayList<Integer> notificationIds = StringToList(notificationIdsString);

		if(!notificationIds.contains(id)){
			notificationIds.add(id);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString( NotificationPrefsKey, ListToString(notificationIds));
			editor.commit();
		}
	}

	/**
	 * getIdentifier returns 0 when a name is not found, which is why each step checks for a value
	 * of 0 or less before falling back.
	 */
	public static int GetSmallIconID(Context context, String smallIcon){
		int smallIconID = 0;
		Resources res = context.getResources();

		if(smallIcon != null)
			smallIconID = GetIconID(context, smallIcon);

		if(smallIconID <= 0)
			smallIconID = GetIconID(context, GetDefaultSmallIconName( context));

		if(smallIconID <= 0)
			smallIconID = res.getIdentifier("app_icon", "mipmap", context.getPackageName());

		return smallIconID;
	}

	/**
	 * Same fallback chain as GetSmallIconID, then the chosen resource is decoded into a Bitmap.
	 */
	public static Bitmap GetLargeIcon(Context context, String largeIcon){
		int largeIconID = 0;
		Resources res = context.getResources();

		if(largeIcon != null)
			largeIconID = GetIconID(context, largeIcon);

		if(largeIconID <= 0)
			largeIconID = GetIconID(context, GetDefaultLargeIconName( context));

		if(largeIconID <= 0)
			largeIconID = res.getIdentifier("app_icon", "mipmap", context.getPackageName());

		return BitmapFactory.decodeResource(context.getResources(), largeIconID);
	}

	/**
	 * A null name gives the system default notification sound. Otherwise the lowercased name is
	 * looked up as a raw resource, and a URI is built from its numeric id.
	 */
	public static Uri GetSound(Context context, String sound){
		if(sound == null)
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		int resId = context.getResources().getIdentifier(sound.toLowerCase(), "raw", context.getApplicationInfo().packageName);
		return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
	}

	/**
	 * Each id is followed by a comma, so [3, 7] becomes "3,7,".
	 */
	static String ListToString(ArrayList<Integer> list){
		String listString = "";
		for (Integer notificationID : list) {
			listString += Integer.toString(notificationID) + ",";
		}
		return listString;
	}

	/**
	 * "3,7," gives [3, 7], because split drops trailing empty pieces. Pieces that fail to parse,
	 * including an empty one, are skipped rather than thrown.
	 */
	static ArrayList<Integer> StringToList(String string){
		String[] notificationIdStrings = string.split("\\,");
		ArrayList<Integer> notificationIds = new ArrayList<Integer>();
		for(String notificationIdString : notificationIdStrings) {
			try{
				notificationIds.add(Integer.parseInt(notificationIdString));
			}
			catch(NumberFormatException nfe) {}
		}
		return notificationIds;
	}

	/**
	 * A null or empty name removes the stored default, so icon lookup falls through to "app_icon".
	 */
	static void SetDefaultIcons(Context context, String smallIconName, String largeIconName){
		SharedPreferences prefs = context.getSharedPreferences( SharedPrefsKey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if(smallIconName != null && !smallIconName.isEmpty()){
			editor.putString(DefaultSmallIconKey, smallIconName);
		}else{
			editor.remove(DefaultSmallIconKey);
		}
		if(largeIconName != null && !largeIconName.isEmpty()){
			editor.putString(DefaultLargeIconKey, largeIconName);
		}else{
			editor.remove(DefaultLargeIconKey);
		}
		editor.commit();
	}

	/**
	 * Looks only among drawables, using the lowercased name.
	 */
	private static int GetIconID(Context context, String iconName){
		return context.getResources().getIdentifier(iconName.toLowerCase(), "drawable", context.getPackageName());
	}
	private static String GetDefaultSmallIconName(Context context){
		SharedPreferences prefs = context.getSharedPreferences( SharedPrefsKey, Context.MODE_PRIVATE);
		return prefs.getString(DefaultSmallIconKey, "");
	}
	private static String GetDefaultLargeIconName(Context context){
		SharedPreferences prefs = context.getSharedPreferences( SharedPrefsKey, Context.MODE_PRIVATE);
		return prefs.getString(DefaultLargeIconKey, "");
	}
}
