/*
 * Drives LocalPush under Robolectric as a Unity host would, printing each step instead of
 * asserting anything. It reads key, delay, title and text from system properties and schedules one
 * push. It then takes the first scheduled alarm, fires it and idles the main looper so the
 * receiver posts its notification. Finally it deletes that notification, cancels the alarm and
 * clears all notifications, printing each result with the counts left. The order matters: the
 * alarm is read before it is fired, and the notification is looked up only after the looper has
 * run.
 */
package jp.co.prirelin.local3push;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Does Unity's part: run with mvn -B test -Dtest=LocalPushExample -Dpush.key=.. -Dpush.sec=..
 * -Dpush.title=.. -Dpush.text=..
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPushExample {

	@Test
	public void run() {
		// Integer.getInteger falls back to the default when the property is unset or not a
		// parsable int, so a bare run uses key 1 and a 60 second delay.
		int key = Integer.getInteger("push.key", 1);
		int sec = Integer.getInteger("push.sec", 60);
		String title = System.getProperty("push.title", "Hello");
		String text = System.getProperty("push.text", "Your stamina is full");

		// setup() runs onCreate, which stores the activity in UnityPlayer.currentActivity before
		// LocalPush is used.
		Context context = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get().getApplicationContext();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager notifications =
			shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		LocalPush push = new LocalPush();

		System.out.println("setLocalPush: " + push.setLocalPush(key, sec, title, text));
		// get(0) expects setLocalPush to have scheduled an alarm; an empty list throws
		// IndexOutOfBoundsException.
		ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		// The delay is the trigger time minus now, rounded to seconds; for example, 59,998 ms
		// becomes 59.998 and prints as 60 s.
		System.out.println("alarm: key " + shadowOf(alarm.operation).getSavedIntent().getIntExtra("KEY", 0) + ", in "
			+ Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0) + " s");

		alarms.fireAlarm(alarm);
		// The fired broadcast is only queued; without idling the looper, getNotification returns
		// nothing and reading its extras fails.
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = notifications.getNotification(key);
		System.out.println("notification: id " + key + ", title " + shown.extras.getString(Notification.EXTRA_TITLE)
			+ ", text " + shown.extras.getString(Notification.EXTRA_TEXT) + ", channel " + shown.getChannelId());

		System.out.println("deleteNotifiedMessage(" + key + "): " + push.deleteNotifiedMessage(key)
			+ "; notifications left " + notifications.size());
		System.out.println("cancelLocalPush: " + push.cancelLocalPush(key) + "; alarms left " + alarms.getScheduledAlarms().size());
		System.out.println("deleteNotifiedMessage(): " + push.deleteNotifiedMessage() + "; notifications left " + notifications.size());
	}
}
