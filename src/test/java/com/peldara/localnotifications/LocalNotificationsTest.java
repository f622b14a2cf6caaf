/*
 * Robolectric tests of LocalNotificationsController's static calls: immediate and scheduled
 * notifications, cancelling alarms, dismissing, default icons, and reading the custom info that a
 * tapped notification hands to the launcher activity. setUp registers GameActivity as the
 * package's launcher and keeps shadows of the notification and alarm managers for the checks. The
 * helper posted() applies rules that every shown notification must meet: exactly one is posted,
 * its channel was created, and its tap intent states a mutability flag.
 */
package com.peldara.localnotifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.peldara.dungeoncrusher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The static calls that the game makes; GameActivity stands for the game's own launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    public static class GameActivity extends Activity {
    }

    private Application context;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(context, GameActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // GameActivity is added with a MAIN/LAUNCHER filter, so the package has a launcher
        // activity for a tapped notification to start.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private Notification posted() {
        // Exactly one notification must be showing, so a test that posts again dismisses the
        // earlier one first.
        assertEquals(1, notifications.size());
        Notification n = notifications.getAllNotifications().get(0);
        // From API 26 on, the platform shows only notifications of a channel that was made.
        assertNotNull(n.getChannelId());
        assertNotNull(manager.getNotificationChannel(n.getChannelId()));
        assertMutabilityGiven(n.contentIntent);
        return n;
    }

    /**
     * From target SDK 31 on, the platform refuses to make a PendingIntent without one of these flags.
     */
    private static void assertMutabilityGiven(PendingIntent intent) {
        // Either flag is enough: the AND is nonzero when FLAG_IMMUTABLE or FLAG_MUTABLE is set.
        assertTrue((shadowOf(intent).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) != 0);
    }

    @Test
    public void setNotificationPostsItNow() {
        LocalNotificationsController.SetNotification(context, "Chest ready", "Open it", "app_icon", "app_icon", null, "t1", "p1", "f1");

        Notification n = posted();
        assertEquals("Chest ready", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Open it", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The icon name resolves to the mipmap resource of that name, and a large icon is set as
        // well.
        assertEquals(R.mipmap.app_icon, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
    }

    @Test
    public void scheduledNotificationsArePostedWhenTheirAlarmFiresAndCanBeCancelled() throws Exception {
        long before = System.currentTimeMillis();
        LocalNotificationsController.SetScheduledNotification(context, "Energy full", "Play again", null, null, null, 2.5, "t2", "p2", "f2");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertMutabilityGiven(alarm.operation);
        // The delay 2.5 is expected to fire three minutes (180000 ms) after the call; the bounds
        // allow for the time the call itself took.
        assertTrue(alarm.getTriggerAtMs() >= before + 3 * 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 3 * 60000);
        // Nothing is shown until the alarm fires.
        assertEquals(0, notifications.size());

        alarm.operation.send();
        // The alarm's broadcast runs only when the main looper is idled, and the notification
        // appears after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Energy full", posted().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        LocalNotificationsController.SetScheduledNotification(context, "A", "a", null, null, null, 10, "", "", "");
        LocalNotificationsController.SetScheduledNotification(context, "B", "b", null, null, null, 20, "", "", "");
        LocalNotificationsController.SetScheduledNotification(context, "C", "c", null, null, null, 30, "", "", "");
        LocalNotificationsController.CancelScheduledNotification(context, 3);
        // Cancelling one id removes only its alarm, so two scheduled alarms remain; cancelling all
        // leaves none.
        assertEquals(2, alarms.getScheduledAlarms().size());
        LocalNotificationsController.CancelScheduledNotifications(context);
        assertEquals(0, alarms.getScheduledAlarms().size());

        // Dismissing removes the notification that the fired alarm posted.
        LocalNotificationsController.DismissNotifications(context);
        assertEquals(0, notifications.size());
    }

    @Test
    public void defaultIconsAreUsedAndATapStartsTheGameWithTheNotificationsInfo() throws Exception {
        LocalNotificationsController.SetDefaultIcons(context, "Unity_Static_Splash", "unity_static_splash");
        LocalNotificationsController.SetNotification(context, "Gift", "A gift waits", null, "missing", null, "t3", "p3", "f3");
        Notification n = posted();
        // With defaults set, a null icon name and the unresolvable "missing" still give the
        // drawable unity_static_splash as the small icon.
        assertEquals(R.drawable.unity_static_splash, n.getSmallIcon().getResId());

        n.contentIntent.send();
        Intent started = shadowOf(context).getNextStartedActivity();
        Activity game = Robolectric.buildActivity(GameActivity.class, started).setup().get();
        // The tap must start GameActivity carrying the three custom strings. Building the activity
        // from that started intent lets GetStartNotificationCustomInfo read them back in order.
        assertArrayEquals(new String[] {"t3", "p3", "f3"}, LocalNotificationsController.GetStartNotificationCustomInfo(game));

        // A plain start carries none; an empty name removes the default, leaving app_icon.
        Activity plain = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Without that data, the result is three empty strings rather than nulls.
        assertArrayEquals(new String[] {"", "", ""}, LocalNotificationsController.GetStartNotificationCustomInfo(plain));
        // Dismissing first keeps the count at one for the next posted() check.
        LocalNotificationsController.DismissNotifications(context);
        LocalNotificationsController.SetDefaultIcons(context, "", null);
        LocalNotificationsController.SetNotification(context, "Gift", "Another", null, null, null, "", "", "");
        assertEquals(R.mipmap.app_icon, posted().getSmallIcon().getResId());
    }

    @Test
    public void cancellingScheduledNotificationsKeepsTheIdCounterAndTheDefaultIcons() {
        // A null second name is accepted; the first alone sets the small icon.
        LocalNotificationsController.SetDefaultIcons(context, "unity_static_splash", null);
        LocalNotificationsController.SetNotification(context, "One", "1", null, null, null, "", "", "");
        // Cancelling between two posts must not reset the id counter. A repeated id would replace
        // the first notification, so the count would be 1 rather than 2.
        LocalNotificationsController.CancelScheduledNotifications(context);
        LocalNotificationsController.SetNotification(context, "Two", "2", null, null, null, "", "", "");
        assertEquals(2, notifications.size());
        // Both posts keep the default small icon, which shows that cancelling left the defaults in
        // place.
        for (Notification n : notifications.getAllNotifications())
            assertEquals(R.drawable.unity_static_splash, n.getSmallIcon().getResId());
    }
}
