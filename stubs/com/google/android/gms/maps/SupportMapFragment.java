/*
 * Stand-in for the Google Maps renderer: the support-library fragment that holds a map. Its view
 * is a plain text view naming the camera position and markers of its GoogleMap.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(0xFFDDE8D0);
        view.setTextColor(0xFF303030);
        map.showIn(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        map.showIn(null);
        super.onDestroyView();
    }
}
