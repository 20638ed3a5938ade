// Stand-in for play-services-maps' com.google.android.gms.maps.model.Marker (the real map draws
// through Google Play services, which no machine here has). Plain: a marker made from its options,
// keeping what the app changes on it (icon, anchor, z-index).
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private float zIndex;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public void setIcon(BitmapDescriptor icon) {
        // Unlike the real marker, this changes the MarkerOptions it was added with.
        options.icon(icon);
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getZIndex() {
        return zIndex;
    }
}
