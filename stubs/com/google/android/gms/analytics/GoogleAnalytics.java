// Stand-in for play-services-analytics' com.google.android.gms.analytics.GoogleAnalytics (its
// implementation artifact is not served). Plain: there is no analytics service to report to.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Ignored here; the library's client stops sending hits once opted out.
     */
    public void setAppOptOut(boolean optOut) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
