// Stand-in for play-services-analytics' com.google.android.gms.analytics.Tracker (its
// implementation artifact is not served). Plain: hits are sent nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    /**
     * Dropped here, while the library's tracker sets it on the hits sent after.
     */
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
