/*
 * Packs the state of one chosen display into bits above the parent class's screen flags: the state
 * times two plus one, shifted left by two and added to the superclass result.
 */
package app.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import app.res.context.AppContext;

@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
public class DeviceInfoApi20 extends DeviceInfoApi18 {

	@Override
	public final int getScreenFlags(Context context) {
		int screen = 0;
		try {
			DisplayManager mDisplayService = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

			Display[] displays = mDisplayService.getDisplays();
			if (displays != null && displays.length > 0) {
				if (displays.length == 1) {
					// A display state of 2 gives 5 here, which becomes 20 after the shift; no
					// displays or a failed lookup leave 0.
					screen = displays[0].getState() * 2 + 1;
				} else {
					Display best = displays[0];
					// Starts from the first display, stops at a valid default display, and
					// otherwise lets a valid later display replace an invalid one.
					for (int i = 1; i < displays.length; i++) {
						if (!displays[i].isValid()) {
							continue;
						}
						if (displays[i].getDisplayId() == Display.DEFAULT_DISPLAY) {
							best = displays[i];
							break;
						}
						if (!best.isValid()) {
							best = displays[i];
						}
					}
					screen = best.getState() * 2 + 1;
				}
			}
		} catch (Throwable t) {
			AppContext.logError("Problem getting screenflags", t);
		}
		return (screen << 2) + super.getScreenFlags(context);
	}
}
