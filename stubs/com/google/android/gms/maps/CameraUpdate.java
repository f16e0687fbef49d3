// Stand-in for the Google Maps SDK's CameraUpdate: a camera move that GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        /** The new position from the current one and the map size in px (0 before layout). */
        CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
