/*
 * Reports free space on the data partition in kilobytes, or -1 when it cannot be read.
 */
package app.core;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DeviceInfoApi18 extends DeviceInfoApi17 {

	@Override
	public final int getAvailableStorageKb() {
		try {
			StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
			long statsBytes = stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
			// Clamped to Integer.MAX_VALUE before the narrowing cast; for example 4096 free blocks
			// of 4096 bytes give 16384 KB.
			return (int) Math.min(statsBytes / 1024, Integer.MAX_VALUE);
		} catch (Throwable e) {
			// Storage size could not be determined
			return -1;
		}
	}
}
