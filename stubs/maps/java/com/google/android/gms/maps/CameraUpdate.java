/*
 * Stand-in for Google Play services maps (not served here: the real library needs Google's
 * services and servers). Only the members that MapsActivity calls, plus getters that let a run
 * read back what the app put on the map. Nothing is drawn.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
