// Stand-in for play-services-maps' com.google.android.gms.maps.Projection (the real map draws
// through Google Play services, which no machine here has). Plain: the region the map view shows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion region;

    Projection(LatLngBounds bounds) {
        region = new VisibleRegion(bounds);
    }

    public VisibleRegion getVisibleRegion() {
        return region;
    }
}
