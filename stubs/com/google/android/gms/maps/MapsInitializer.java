// Stand-in for play-services-maps' com.google.android.gms.maps.MapsInitializer (the real map
// draws through Google Play services, which no machine here has). Plain: nothing to load, so it
// answers success (ConnectionResult.SUCCESS).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
