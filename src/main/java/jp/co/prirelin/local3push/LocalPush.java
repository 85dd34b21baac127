/*
 * Schedules, cancels and clears local notifications for Unity callers, using the application
 * context from UnityPlayer.currentActivity, which must be set at call time. setLocalPush arms an
 * alarm that broadcasts TITLE, TEXT and KEY extras to LocalPushReceiver. The same key is the
 * PendingIntent request code here and the notification id in the receiver, so cancelLocalPush and
 * deleteNotifiedMessage(int) reach the same item by key. Each method returns a fixed status
 * string.
 */
package jp.co.prirelin.local3push;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalPush {

	public String setLocalPush(int key, int sec, String title, String text) {

		Context context = UnityPlayer.currentActivity.getApplicationContext();

		Intent intent = new Intent(context, LocalPushReceiver.class);
		intent.putExtra("TITLE", title);
		intent.putExtra("TEXT", text);
		intent.putExtra("KEY", key);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Fire time is now plus sec seconds; for example, sec = 3600 fires one hour later.
		calendar.add(Calendar.SECOND, sec);

		// Reusing a key matches the earlier PendingIntent, so its extras are updated and the new
		// alarm replaces the old one.
		PendingIntent sender = PendingIntent.getBroadcast(context, key, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// From API 23, the exact, idle-allowed call keeps the alarm on time under Doze; the older
		// set call may be delivered inexactly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			set_alarm_exact_and_allow_while_idle(am, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		}

		return "SetLocalPushSuccess";
	}

	public String cancelLocalPush(int key) {

		Context context = UnityPlayer.currentActivity.getApplicationContext();

		Intent intent = new Intent(context, LocalPushReceiver.class);
		// Extras are ignored when PendingIntents are matched, so a bare intent with the same
		// receiver and key finds the one setLocalPush made.
		PendingIntent sender = PendingIntent.getBroadcast(context, key, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		am.cancel(sender);
		// Also voids the PendingIntent itself, not just the scheduled alarm.
		sender.cancel();

		return "CancelLocalPushSuccess";
	}

	public String deleteNotifiedMessage() {

		NotificationManager notificationManager =
		   (NotificationManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		// Clears every notification this app has shown, not only those posted by the receiver.
		notificationManager.cancelAll();

		return "DeleteNotifiedMessageSuccess";
	}

	public String deleteNotifiedMessage(int key) {
		NotificationManager notificationManager =
		   (NotificationManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.cancel(key);

		return "DeleteNotifiedMessage=" + key +"Success";
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void set_alarm_exact(AlarmManager am, int type, long triggerAtMillis, PendingIntent operation) {
		am.setExact(type, triggerAtMillis, operation);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void set_alarm_exact_and_allow_while_idle(AlarmManager am, int type, long triggerAtMillis, PendingIntent operation) {
		am.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
	}
}
