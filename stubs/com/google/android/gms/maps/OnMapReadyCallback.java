// Stand-in for play-services-maps' com.google.android.gms.maps.OnMapReadyCallback (the real map
// draws through Google Play services, which no machine here has).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
