/*
 * Turns the alarm broadcast from LocalPush into a visible notification. It reads title, text and
 * key, then builds a tap action that opens the app's launch activity. It posts under the key as
 * the id, so a later alarm with the same key replaces the shown notification. From API 26 it first
 * registers a default channel and uses the platform builder. Below that, it uses the compat
 * builder with high priority and default sound, vibration and lights. If the app's own package
 * info can't be read, nothing is posted.
 */
package jp.co.prirelin.local3push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class LocalPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		//getExtraの値を取り出す
		String title = intent.getStringExtra("TITLE");
		String text = intent.getStringExtra("TEXT");
		// A broadcast without KEY falls back to id 0.
		Integer key = intent.getIntExtra("KEY",0);

		//タップ時に起動するIntentを用意
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The tap intent, which relaunches the app, uses the key as its request code, so a newer
		// notification doesn't cancel the tap intent of one shown under another key.
		PendingIntent contentIntent = PendingIntent.getActivity(context, key, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo app;

		try {
			// Needed for app.icon, the large icon; failure ends the broadcast with no
			// notification.
			app = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}

		//アイコン、スモールアイコンを取得
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), app.icon);
		// The small icon is resolved by drawable name at runtime; getIdentifier yields 0 if no
		// such drawable exists.
		int smallIcon = context.getResources().getIdentifier("notify", "drawable", context.getPackageName());

		//通知の生成
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists does not reset its importance, so running
			// this on every broadcast leaves user changes in place.
			String CHANNEL_ID = "channel_default";
			// NotificationChannelの生成
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "プリパズ", NotificationManager.IMPORTANCE_DEFAULT);
			// ロック画面上での表示
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			// Notification Channel を追加
			notificationManager.createNotificationChannel(channel);
			Notification notification = new Notification.Builder(context)
				.setContentIntent(contentIntent)
				.setSmallIcon(smallIcon)
				.setLargeIcon(largeIcon)
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(text)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setChannelId(CHANNEL_ID)
				.build();
			// Notification を通知する
			notificationManager.notify(key, notification);
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentIntent(contentIntent);
			builder.setSmallIcon(smallIcon);
			builder.setLargeIcon(largeIcon);
			builder.setTicker(title);
			builder.setContentTitle(title);
			builder.setContentText(text);
			builder.setWhen(System.currentTimeMillis());
			// Priority and defaults are set only here; on API 26 and later, the channel governs
			// them.
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			builder.setDefaults(NotificationCompat.DEFAULT_ALL);
			builder.setAutoCancel(true);
			notificationManager.notify(key, builder.build());
		}
	}
}
