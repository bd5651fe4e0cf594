package ads.banner;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

public final class ReferrerConnectionListener implements InstallReferrerStateListener {

    /**
     * Built once per connection attempt with the fetcher, client and elapsedRealtime at the
     * attempt's start.
     */
    public ReferrerConnectionListener(
            final InstallReferrerFetcher installReferrerFetcher, final Context context,
            final InstallReferrerClient installReferrerClient, final long startTime) {
    }

}
