// Stand-in for the store's install referrer library, which is not served here. It answers OK
// with the referrer given in the system property "install.referrer" (timestamps: now), and
// SERVICE_UNAVAILABLE when the property is unset.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

public class InstallReferrerClient {

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
    }

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public ReferrerDetails details;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        String referrer = System.getProperty("install.referrer");
        if (referrer == null) {
            listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE);
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        details = new ReferrerDetails(referrer, now, now);
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (details == null) {
            throw new RemoteException("not connected");
        }
        return details;
    }

    public void endConnection() {
        details = null;
    }
}
