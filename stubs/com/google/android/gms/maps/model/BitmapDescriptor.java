// Stand-in for play-services-maps' com.google.android.gms.maps.model.BitmapDescriptor (the real
// map draws through Google Play services, which no machine here has). Plain: holds the image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
