/*
 * Owns a single progress notification under a fixed id: createNotification registers the channel
 * and posts it at 0%, progressUpdate rebuilds it from the same builder with a new percentage, and
 * completed removes it. progressUpdate does nothing before createNotification, and every update
 * replaces the same notification because the id never changes.
 */
package net.rendavia.orpheodroid.ui.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import net.rendavia.orpheodroid.R;

/**
 * The notification that shows a site download's progress, in percent, and its end.
 */
public class NotificationHelper {
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "download";

	private Context mContext;
	private NotificationManager mNotificationManager;
	private Notification.Builder mBuilder;

	public NotificationHelper(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void createNotification() {
		// Notification.Builder with a channel id needs a registered channel; IMPORTANCE_LOW keeps
		// the updates silent, and registering the same id again does not add a second channel.
		mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, mContext.getString(R.string.Downloading), NotificationManager.IMPORTANCE_LOW));
		// Ongoing, so the user cannot swipe it away before completed cancels it.
		mBuilder = new Notification.Builder(mContext, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(mContext.getString(R.string.Downloading))
				.setContentText("0%")
				.setProgress(100, 0, false)
				.setOngoing(true);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	public void progressUpdate(int percent) {
		if (mBuilder != null) {
			// Percent is out of the fixed maximum of 100, so 42 shows a bar 42% full and the text
			// "42%".
			mBuilder.setProgress(100, percent, false).setContentText(percent + "%");
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
	}

	public void completed() {
		mNotificationManager.cancel(NOTIFICATION_ID);
	}
}
