/*
 * Fetches the install referrer once, keeps it in SDK preferences, and stops trying after five
 * connection attempts across app starts. The constructor runs on the prefs background executor: it
 * restores the attempt count and any stored details, then either starts a connection or releases
 * connectedLatch at once. startConnection raises and saves the attempt count before connecting. On
 * success, ReferrerConnectionListener fills referrerDetails and releases the latch. getInstance
 * keeps one fetcher per process, built from the application context.
 */
package ads.banner;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;

import java.util.concurrent.CountDownLatch;

import app.core.PrefsEditor;
import app.core.PrefsStore;
import app.core.SdkPrefs;
import app.model.Metric;
import app.res.context.AppContext;

public final class InstallReferrerFetcher {

	/**
	 * Volatile because it is written on the background or listener thread and read elsewhere; it
	 * stays null until details are restored or fetched.
	 */
	public volatile ReferrerDetails referrerDetails;

    public static InstallReferrerFetcher instance;

    /**
     * Released in the constructor when no connection is started, and by the listener after a
     * successful fetch.
     */
    public final CountDownLatch connectedLatch = new CountDownLatch(1);

    /**
     * Attempts so far, saved as "install_referrer_attempts". It is raised and saved before each
     * connection starts, so an attempt that never reports back still counts toward the limit.
     */
    public int attemptCount;

    public static final class ReferrerDetails {

        public final String installReferrer;

        public final int referrerClickTimestamp;

        public final int installBeginTimestamp;

        /**
         * Timestamps arrive in seconds and are narrowed to int by a cast.
         */
        public ReferrerDetails(
                String installReferrer, long referrerClickTimestamp, long installBeginTimestamp) {
            this.installReferrer = installReferrer;
            this.referrerClickTimestamp = (int) referrerClickTimestamp;
            this.installBeginTimestamp = (int) installBeginTimestamp;
        }

        @Override
        public String toString() {
            return "InstallReferrerDetails{"
                    + "installReferrer='"
                    + installReferrer
                    + '\''
                    + ", referrerClickTimestamp="
                    + referrerClickTimestamp
                    + ", installBeginTimestamp="
                    + installBeginTimestamp
                    + '}';
        }
    }

    /**
     * Fields are read and set inside the runInBackground task, so they are filled only once that
     * task has run.
     */
    public InstallReferrerFetcher(final Context context) {
        SdkPrefs.INSTANCE.runInBackground(new Runnable() {
            @Override
            public void run() {
                PrefsStore prefs =
                        SdkPrefs.INSTANCE.getSdkPrefs();
                attemptCount = prefs.getInt("install_referrer_attempts", 0);
                String installReferrer = prefs.getString("install_referrer", null);
                if (installReferrer != null) {
                    referrerDetails = new ReferrerDetails(
                            installReferrer,
                            prefs.getInt("referrer_click_timestamp", 0),
                            prefs.getInt("install_begin_timestamp", 0)
                    );
                }
                // Connects only when no details are stored and fewer than five attempts have been
                // made; otherwise the latch is released at once.
                if (referrerDetails == null && attemptCount < 5) {
                    startConnection(InstallReferrerFetcher.this, context);
                } else {
                    connectedLatch.countDown();
                }
            }
        });
    }

    /**
     * Synchronized so concurrent first calls create one instance; the application context keeps
     * the fetcher from holding an activity.
     */
    public static synchronized InstallReferrerFetcher getInstance(Context context) {
        if (instance == null) {
            instance = new InstallReferrerFetcher(context.getApplicationContext());
        }
        return instance;
    }

    public static void startConnection(InstallReferrerFetcher fetcher, Context context) {
        fetcher.attemptCount++;

        PrefsEditor editor = new PrefsEditor(SdkPrefs.INSTANCE.getSdkPrefs());
        editor.putInt("install_referrer_attempts", fetcher.attemptCount);
        SdkPrefs.applyEditor(editor);
        // Catches Throwable because a missing referrer library shows up as NoClassDefFoundError or
        // ClassNotFoundException. That case logs REFERRER_DEP_NOT_PRESENT and an error; other
        // failures go to logError.
        try {
            final long startTime = SystemClock.elapsedRealtime();
            final InstallReferrerClient installReferrerClient =
                    InstallReferrerClient.newBuilder(context).build();
            installReferrerClient.startConnection(new ReferrerConnectionListener(
                    fetcher, context, installReferrerClient, startTime));
            // Logged only if building the client and starting the connection did not throw.
            Analytics.getInstance().logEvent(Analytics.create(Metric.REFERRER_DEP_PRESENT));
        } catch (Throwable t) {
            if (t instanceof NoClassDefFoundError || t instanceof ClassNotFoundException) {
                Analytics.getInstance().logEvent(Analytics.create(Metric.REFERRER_DEP_NOT_PRESENT));

                Log.println(Log.ERROR, "AppBrain",
                        "Couldn't find referrer API dependency. Please check https://bit.ly/2LjzK2N for the correct AppBrain SDK setup.");
            } else {
                AppContext.logError("conn installref", t);
            }
        }
    }


}
