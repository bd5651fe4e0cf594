/*
 * Top of a class chain adding one platform level per class: builds notifications bound to a
 * channel id and creates channels through the system NotificationManager.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.O)
public final class NotificationCompatApi26 extends DeviceInfoApi20 {

	@Override
	public final Notification.Builder createBuilder(Context context, String channelId) {
		return new Notification.Builder(context, channelId);
	}

	@Override
	public final void createChannel(Context context, String channelId, String channelName, String channelDescription) {
		// Every channel created here gets IMPORTANCE_LOW, with the given name and description.
		NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
		channel.setDescription(channelDescription);
		NotificationManager mgr = context.getSystemService(NotificationManager.class);
		mgr.createNotificationChannel(channel);
	}

}
