/*
 * Hands out view ids from one counter shared across all instances, skipping any id already used by
 * a view in the activity.
 */
package com.valmelia.booking.lib.utils;

import android.app.Activity;

public class IdGenerator {

    private static int id = 1;

    public int generateViewId(Activity activity) {
        while (activity.findViewById(id) != null) {
            id++;
        }

        return id++;
    }
}
