/*
 * Receives the install referrer setup result for InstallReferrerFetcher. On an OK response it
 * saves the referrer string and both timestamps in SDK preferences, puts them on the fetcher and
 * releases the fetcher's latch. The client connection is ended after every setup result.
 */
package ads.banner;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import app.core.PrefsEditor;
import app.core.SdkPrefs;
import app.res.context.AppContext;

public final class ReferrerConnectionListener implements InstallReferrerStateListener {

    public final InstallReferrerFetcher fetcher;
    public final InstallReferrerClient client;

    public ReferrerConnectionListener(
            final InstallReferrerFetcher installReferrerFetcher, final Context context,
            final InstallReferrerClient installReferrerClient, final long startTime) {
        this.fetcher = installReferrerFetcher;
        this.client = installReferrerClient;
    }

    /** On success the details are stored, so later starts read them without connecting. */
    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Other response codes store nothing and leave the latch alone; a later start may retry
        // while fewer than five attempts have been made.
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                ReferrerDetails details = client.getInstallReferrer();
                PrefsEditor editor = new PrefsEditor(SdkPrefs.INSTANCE.getSdkPrefs());
                editor.putString("install_referrer", details.getInstallReferrer());
                editor.putLong("referrer_click_timestamp", details.getReferrerClickTimestampSeconds());
                editor.putLong("install_begin_timestamp", details.getInstallBeginTimestampSeconds());
                SdkPrefs.applyEditor(editor);
                fetcher.referrerDetails = new InstallReferrerFetcher.ReferrerDetails(details.getInstallReferrer(),
                        details.getReferrerClickTimestampSeconds(), details.getInstallBeginTimestampSeconds());
                fetcher.connectedLatch.countDown();
            } catch (RemoteException e) {
                // A RemoteException from getInstallReferrer is only logged; the fetcher's details
                // stay unset and the latch is not released.
                AppContext.logError("get installref", e);
            }
        }
        // Runs for every result, success or not; each attempt builds its own client in
        // startConnection.
        client.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }
}
