/*
 * Tests LocalPush under Robolectric: scheduling exact alarms per key, cancelling one key, the
 * notification built when an alarm fires, and deleting notifications by key or all at once. Before
 * each test the activity is built and the shadow alarm and notification managers are captured.
 * alarmFor finds an alarm by the KEY extra of its PendingIntent, and fire schedules, fires and
 * idles in one step. Some tests fake an older platform by overwriting the static
 * Build.VERSION.SDK_INT, and @After puts the real value back.
 */
package jp.co.prirelin.local3push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {

	/**
	 * JUnit creates a new instance for each test, so this holds the runner's real SDK level before
	 * any test changes it.
	 */
	private final int sdk = Build.VERSION.SDK_INT;
	private Context context;
	private ShadowAlarmManager alarms;
	private NotificationManager notificationManager;
	private ShadowNotificationManager notifications;
	private final LocalPush push = new LocalPush();

	@Before
	public void startUnity() {
		context = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get().getApplicationContext();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(notificationManager);
	}

	@After
	public void restoreSdk() {
		// SDK_INT is static, so without this reset a faked level of 22 or 25 would carry into
		// later tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}

	private ScheduledAlarm alarmFor(int key) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// The default of -1 keeps an alarm without a KEY extra from matching key 0.
			if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("KEY", -1) == key) {
				return alarm;
			}
		}
		// Returns null when no alarm carries the key, which the cancel test relies on.
		return null;
	}

	/** Schedules key, fires its alarm as Android would and returns the notification then shown. */
	private Notification fire(int key, String title, String text) {
		// The 60 second delay does not matter here, because fireAlarm triggers the alarm at once.
		push.setLocalPush(key, 60, title, text);
		alarms.fireAlarm(alarmFor(key));
		shadowOf(Looper.getMainLooper()).idle();
		return notifications.getNotification(key);
	}

	@Test
	public void setLocalPushSchedulesOneExactAlarmPerKey() {
		assertEquals("SetLocalPushSuccess", push.setLocalPush(5, 3600, "Title", "Text"));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ScheduledAlarm alarm = alarmFor(5);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.isAllowWhileIdle());
		// 3600 s is 3,600,000 ms; the 1000 ms tolerance absorbs the time between the call and this
		// check.
		assertEquals(System.currentTimeMillis() + 3600_000, alarm.getTriggerAtMs(), 1000);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
		assertEquals(LocalPushReceiver.class.getName(), intent.getComponent().getClassName());
		assertEquals("Title", intent.getStringExtra("TITLE"));
		assertEquals("Text", intent.getStringExtra("TEXT"));

		// Scheduling the same key again must replace the alarm rather than add one, with the new
		// time and extras.
		push.setLocalPush(5, 60, "New title", "New text");
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarm = alarmFor(5);
		assertEquals(System.currentTimeMillis() + 60_000, alarm.getTriggerAtMs(), 1000);
		intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("New title", intent.getStringExtra("TITLE"));
		assertEquals("New text", intent.getStringExtra("TEXT"));

		push.setLocalPush(6, 60, "Other", "Other");
		assertEquals(2, alarms.getScheduledAlarms().size());
	}

	@Test
	public void cancelLocalPushRemovesOnlyThatKey() {
		push.setLocalPush(1, 60, "One", "One");
		push.setLocalPush(2, 60, "Two", "Two");
		// The shadow is taken before cancelling, because alarmFor(1) returns null afterwards.
		ShadowPendingIntent sender = shadowOf(alarmFor(1).operation);

		assertEquals("CancelLocalPushSuccess", push.cancelLocalPush(1));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertNull(alarmFor(1));
		assertNotNull(alarmFor(2));
		assertTrue(sender.isCanceled());
	}

	@Test
	public void firedAlarmShowsNotification() {
		Notification notification = fire(3, "Title", "Text");

		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Title", notification.tickerText.toString());
		assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals("channel_default", notification.getChannelId());
		assertEquals(Notification.VISIBILITY_PRIVATE,
			notificationManager.getNotificationChannel("channel_default").getLockscreenVisibility());
		// getIdentifier returns 0 when no drawable named notify exists, which the next assert
		// rules out.
		int notify = context.getResources().getIdentifier("notify", "drawable", context.getPackageName());
		assertNotEquals(0, notify);
		assertEquals(notify, notification.getSmallIcon().getResId());
		assertNotNull(notification.getLargeIcon());
		ShadowPendingIntent tap = shadowOf(notification.contentIntent);
		assertTrue(tap.isActivityIntent());
		assertEquals(UnityPlayerActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());

		// Posting a second notification must leave the first one's tap PendingIntent uncancelled.
		fire(4, "Other", "Other");
		assertFalse(tap.isCanceled());
	}

	@Test
	public void deleteNotifiedMessageClearsAll() {
		fire(1, "One", "One");
		fire(2, "Two", "Two");

		assertEquals("DeleteNotifiedMessageSuccess", push.deleteNotifiedMessage());
		assertEquals(0, notifications.size());
	}

	@Test
	public void deleteNotifiedMessageWithKeyClearsOnlyThatOne() {
		fire(1, "One", "One");
		fire(2, "Two", "Two");

		// The expected result embeds the key: deleting key 1 returns
		// "DeleteNotifiedMessage=1Success".
		assertEquals("DeleteNotifiedMessage=1Success", push.deleteNotifiedMessage(1));
		assertNull(notifications.getNotification(1));
		assertNotNull(notifications.getNotification(2));
	}

	@Test
	public void intentWithoutKeyShowsNotificationZero() {
		// The broadcast carries no KEY extra, so the notification is expected under id 0.
		context.sendBroadcast(new Intent(context, LocalPushReceiver.class).putExtra("TITLE", "No key"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("No key", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void belowApi23SetsPlainAlarm() {
		// Level 22 is below API 23, where setExactAndAllowWhileIdle first appears, so the alarm
		// must not be allow-while-idle.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		push.setLocalPush(4, 60, "Title", "Text");

		ScheduledAlarm alarm = alarmFor(4);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertFalse(alarm.isAllowWhileIdle());
	}

	@Test
	public void belowApi26BuildsThroughNotificationCompat() {
		// Level 25 is below API 26, which introduced channels, so the notification must have no
		// channel and use high priority with all defaults.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
		Notification notification = fire(3, "Title", "Text");

		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Notification.PRIORITY_HIGH, notification.priority);
		assertEquals(Notification.DEFAULT_ALL, notification.defaults);
		assertNull(notification.getChannelId());
	}
}
