/*
 * Builds a notification with title, text and tap intent from whatever builder createBuilder
 * returns, and sets view backgrounds through View.setBackground.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NotificationCompatBase extends PlatformApi14 {

	@Override
	public final Notification buildNotification(Context context, String channelId, String title, String body, PendingIntent contentIntent) {
		// The channel id only has an effect if a subclass's createBuilder uses it, as
		// NotificationCompatApi26 does.
		return createBuilder(context, channelId)
				.setContentTitle(title)
				.setContentText(body)
				.setContentIntent(contentIntent)
				.build();
	}

	@Override
	public final void setBackground(View view, Drawable d) {
		view.setBackground(d);
	}
}
