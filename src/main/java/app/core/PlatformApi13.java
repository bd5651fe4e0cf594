/*
 * Reads the screen size through Display.getSize on API 13 and up, inheriting every other call.
 */
package app.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class PlatformApi13 extends PlatformApi11 {
    
    @Override
    public final Point getScreenSize(Context context) {
        
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager == null ? null : manager.getDefaultDisplay();
        Point result = new Point();
        
        // Without a window manager or display, the result stays 0 by 0.
        if (display != null) display.getSize(result);
        
        return result;
    }
}
