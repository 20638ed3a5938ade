// Stand-in for play-services-maps' com.google.android.gms.maps.model.BitmapDescriptorFactory (the
// real map draws through Google Play services, which no machine here has).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        // Works before any map is ready, whereas the real factory throws until the maps library is
        // initialized.
        return new BitmapDescriptor(image);
    }
}
