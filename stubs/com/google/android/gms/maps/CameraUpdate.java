// Stand-in for play-services-maps' com.google.android.gms.maps.CameraUpdate (the real map draws
// through Google Play services, which no machine here has). Plain: the camera position a move
// leads to, from the position before it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition from(CameraPosition before);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
