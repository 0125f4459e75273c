/*
 * Stand-in for Google Play services maps (not served here: the real library needs Google's
 * services and servers). Only the members that MapsActivity calls, plus getters that let a run
 * read back what the app put on the map. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
