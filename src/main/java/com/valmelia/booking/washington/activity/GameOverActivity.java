/*
 * Shows a static screen from a layout and makes the links inside three of its text views respond
 * to taps.
 */
package com.valmelia.booking.washington.activity;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.valmelia.booking.washington.R;

public final class GameOverActivity extends RoboSherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById lookups below, or they return null and
        // the calls on them fail.
        setContentView(R.layout.a_game_over);

        ((TextView) findViewById(R.id.item_3)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.item_4)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.item_5)).setMovementMethod(LinkMovementMethod.getInstance());
    }


}
