/*
 * Stand-in for the Google Maps renderer: what a marker is added with.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    /**
     * Kept but never drawn in this stub, unlike Google Maps, which draws it.
     */
    private BitmapDescriptor icon;
    private boolean visible = true;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isVisible() {
        return visible;
    }
}
