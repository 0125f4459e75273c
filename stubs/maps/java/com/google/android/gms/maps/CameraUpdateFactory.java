/*
 * Stand-in for Google Play services maps (not served here: the real library needs Google's
 * services and servers). Only the members that MapsActivity calls, plus getters that let a run
 * read back what the app put on the map. Nothing is drawn.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }
}
