// Stand-in for play-services-maps' com.google.android.gms.maps.model.VisibleRegion (the real map
// draws through Google Play services, which no machine here has). The bounds the map view shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
