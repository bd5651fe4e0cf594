/*
 * Holds the default platform calls for the lowest supported level, and one shared instance whose
 * class getInstance picks once from the running SDK level. Callers go through getInstance, so the
 * chosen subclass may replace any method here. The defaults mostly do nothing, return fixed
 * values, or use deprecated calls.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Constructor;

import app.res.context.AppContext;

/** Access point giving access to various platform specific calls. The default behavior
 * here is intended for v8 and below
 */
@SuppressWarnings({"deprecation", "UnusedParameters", "WeakerAccess"})
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class PlatformHelper {
    
    public static PlatformHelper instance;

    // Synchronized so that concurrent first calls create a single instance; later calls return the
    // cached one.
    public static synchronized PlatformHelper getInstance() {
        
        if (instance == null) {

            final PlatformHelper created;

            // The checks run from the highest level down, so each device gets the first subclass
            // whose minimum level it meets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                created = new NotificationCompatApi26();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {

                created = new DeviceInfoApi20();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                created = new DeviceInfoApi18();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                created = new DeviceInfoApi17();
            } else {

                created = new NotificationCompatBase();
            }
            
            instance = created;
        }
        
        return instance;
    }
    
    /** One processor at this platform level */
    public int getProcessorCount() {

        return 1;
    }

    public int getRequiredLevel() {
        
        return 2;
    }

    /** Returns the available space of the data partition in kilobytes, or -1 on error */
    public int getAvailableStorageKb() {

        int result;

        try {
            final File dataPath = Environment.getDataDirectory();

            StatFs stats = new StatFs(dataPath.getPath());
            long blocks = stats.getAvailableBlocks();
            long blockSize = stats.getBlockSize();
            // The byte count is a long product before dividing, then capped to fit an int:
            // 2,000,000 blocks of 4096 bytes give 8,000,000 KB.
            result = (int) Math.min(blocks * blockSize / 1024, Integer.MAX_VALUE);
        } catch (Throwable e) {

            // Any failure while reading the partition yields -1.
            result = -1;
        }

        return result;
    }

    public Point getScreenSize(Context context) {

        Point result;

        WindowManager windowService = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        Display display = windowService != null ? windowService.getDefaultDisplay() : null;
        // The point stays 0 by 0 when there is no window manager or display.
        result = new Point();

        if (display != null) {

            result.x = display.getWidth();
            result.y = display.getHeight();
        }

        return result;
    }
    
    // No-op at this level; the API 11 helper sets a software layer.
    public void useSoftwareLayer(View view) {
        
        
    }
    
    public String getUserAgent(Context context) {
        
        String result;
        
        try {
            
            // Builds a WebSettings instance through its hidden constructor to read the default user agent
            Class<?> type = WebSettings.class;
            Class<?>[] paramTypes = { Context.class, WebView.class };
            Constructor<?> constructor = type.getDeclaredConstructor(paramTypes);
			constructor.setAccessible(true);
			try {
				
				// A null web view is passed, and only the default user agent string is read from
				// the settings.
				WebSettings settings = (WebSettings) constructor.newInstance(context, null);
				result = settings.getUserAgentString();
			} finally {
				
				// Resets the accessibility flag whether or not construction succeeded.
				constructor.setAccessible(false);
			}
        } catch (Throwable ignore) {
            
            // Any reflection failure falls back to the http.agent system property, which may be
            // null.
            result = System.getProperty("http.agent");
        }
        
        return result;
    }
    
    public int getScreenFlags(Context context) {

        PowerManager pm;
        boolean interactive;

        try {

            pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            interactive = pm.isScreenOn();
        } catch (Throwable e) {

            AppContext.logError("Problem getting screenflags from pm", e);
            // A missing power service or any other failure gives 0, distinct from the 1 and 2
            // below.
            return 0;
        }

        // 2 when the screen is on, 1 when it is off.
        int result = interactive ? 2 : 1;

        return result;
    }


    // No-op here, as are the web view pause and resume calls below.
    public void enableHardwareAccel(Activity activity) {
        
        
    }
    
    public void pauseWebView(WebView webView) {
        
    }

    public void resumeWebView(WebView webView) {

    }

    public Notification.Builder createBuilder(Context context, String channelId) {

        // The channel id is ignored at this level.
        return new Notification.Builder(context);
    }

    /** Does nothing at this platform level */
    public void createChannel(Context context, String channelId, String channelName, String channelDescription) {

    }

    /** Returns null at this platform level */
    public Notification buildNotification(Context context, String channelId, String title, String body,
            PendingIntent contentIntent) {

        return null;
    }

    public void setBackground(View view, Drawable drawable) {

        // Uses the deprecated setter, which exists on every level.
        view.setBackgroundDrawable(drawable);
    }

}
