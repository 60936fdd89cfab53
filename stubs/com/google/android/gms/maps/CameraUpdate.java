/*
 * Stand-in for the Google Maps renderer: a camera move, to a new target or a new zoom level (null
 * where it leaves the camera as it is).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
