/*
 * Stand-in for the Google Maps renderer: a map that draws no tiles. It keeps the markers and the
 * camera position it is given and writes them into its fragment's text view.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {

    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraUpdate camera = new CameraUpdate(null, null);
    private TextView view;

    GoogleMap() {
    }

    public void clear() {
        markers.clear();
        show();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        show();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraUpdate(update.target != null ? update.target : camera.target,
                update.zoom != null ? update.zoom : camera.zoom);
        show();
    }

    /**
     * Moves at once; the plain map has nothing to animate.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Called by SupportMapFragment with its view, and with null when the view goes.
     */
    void showIn(TextView view) {
        this.view = view;
        show();
    }

    private void show() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder("Map");
        if (camera.target != null) {
            text.append(String.format(Locale.US, " at %.5f, %.5f", camera.target.latitude, camera.target.longitude));
        }
        if (camera.zoom != null) {
            text.append(String.format(Locale.US, ", zoom %.0f", camera.zoom));
        }
        for (Marker marker : markers) {
            MarkerOptions options = marker.getOptions();
            if (options.isVisible() && options.getPosition() != null) {
                text.append(String.format(Locale.US, "\nMarker at %.5f, %.5f",
                        options.getPosition().latitude, options.getPosition().longitude));
            }
        }
        view.setText(text);
    }
}
