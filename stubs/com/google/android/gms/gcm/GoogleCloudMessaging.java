// Stand-in for play-services-gcm's com.google.android.gms.gcm.GoogleCloudMessaging (not served;
// the GCM service itself is shut down). Plain: registration fails as the real client does when
// the push service cannot be reached.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
