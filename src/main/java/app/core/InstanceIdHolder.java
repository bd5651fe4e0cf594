/*
 * Lazily provides an instance id: the stored value if present, otherwise "2:" plus nine random
 * bytes in unpadded URL-safe Base64, saved in the background.
 */
package app.core;

import android.util.Base64;

import java.security.SecureRandom;

public final class InstanceIdHolder {

	public static final LazyValue instanceId = new LazyValue(new Provider() {
		@Override
		public final Object get() {
			PrefsStore p = SdkPrefs.INSTANCE.getSdkPrefs();
			String id = p.getString("prefixed_instance_id_key", null);
			if (id == null) {
				// Nine bytes encode to exactly twelve Base64 characters.
				byte[] random = new byte[9];
				new SecureRandom().nextBytes(random);
				id = "2:" + Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
				Runnable r = new InstanceIdSaver(id);
				BackgroundTask.THREAD_POOL_EXECUTOR.execute(r);
			}
			return id;
		}
	});
}
