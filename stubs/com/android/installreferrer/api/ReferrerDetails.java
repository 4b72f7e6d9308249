// Stand-in for Google Play's install referrer details: the values the store hands back.
package com.android.installreferrer.api;

/**
 * Public fields and this constructor replace the Play library's getters and its Bundle-based
 * construction.
 */
public class ReferrerDetails {
    public final String installReferrer;
    public final long referrerClickTimestampSeconds;
    public final long installBeginTimestampSeconds;
    public final String installVersion;
    public final boolean googlePlayInstantParam;

    public ReferrerDetails(String installReferrer, long referrerClickTimestampSeconds,
            long installBeginTimestampSeconds, String installVersion, boolean googlePlayInstantParam) {
        this.installReferrer = installReferrer;
        this.referrerClickTimestampSeconds = referrerClickTimestampSeconds;
        this.installBeginTimestampSeconds = installBeginTimestampSeconds;
        this.installVersion = installVersion;
        this.googlePlayInstantParam = googlePlayInstantParam;
    }
}
