/*
 * Stand-in for the Google Maps renderer: a marker on the map, kept with the options it was added
 * with. The plain map shows no info windows.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public void showInfoWindow() {
    }
}
