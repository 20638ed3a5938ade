// Stand-in for the 12CM Echoss stamp SDK's com.stamp12cm.echosdk.EchossManager (proprietary,
// served by no registry). Plain: the real one signs in to the Echoss service with the access code
// and retries until it answers; with no such service this one never answers, so neither OnInit
// nor OnInitError is called.
package com.stamp12cm.echosdk;

import android.content.Context;

public class EchossManager {

    public interface OnEchossManagerListener {
        void OnInit(String accessCode, String userGroup);

        void OnInitError(String errorCode, String errorMessage);
    }

    public static void initEchossLibAutoRetry(Context context, String accessCode, boolean flag1, boolean flag2,
            OnEchossManagerListener listener, long retryMillis) {
    }

    public static void stopEchossLibAutoRetry() {
    }
}
