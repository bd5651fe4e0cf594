/*
 * Overrides the platform calls available from API 11. It switches views to a software layer, sets
 * the window hardware acceleration flag, and forwards web view pause and resume.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PlatformApi11 extends PlatformHelper {
    
    @Override
    public final void useSoftwareLayer(View view) {
        
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    
    @Override
    public final void enableHardwareAccel(Activity activity) {

        int flag = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        
        // Passing the flag as both value and mask turns on just that flag.
        activity.getWindow().setFlags(flag, flag);
    }
    
    @Override
    public final void pauseWebView(WebView webView) {

        webView.onPause();
    }

    @Override
    public final void resumeWebView(WebView webView) {

        webView.onResume();
    }
}
