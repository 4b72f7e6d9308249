// Stand-in for Google Play's Install Referrer client: no Play Store runs here, so by default the
// connection answers SERVICE_UNAVAILABLE. Tests may record what the store would hand back.
package com.android.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {
    static int storeResponse = InstallReferrerResponse.SERVICE_UNAVAILABLE;
    static ReferrerDetails storeDetails;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        // Answers the listener at once on the calling thread, unlike the Play library, which
        // answers only after its service binds.
        listener.onInstallReferrerSetupFinished(storeResponse);
    }

    public void endConnection() {
    }

    public ReferrerDetails getInstallReferrer() {
        return storeDetails;
    }

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
    }
}
