/*
 * Contract for per-activity configuration: the extra and bundle key for the mode, mode constants
 * with -1 as undefined, save and restore hooks, and action bar getters.
 */
package com.valmelia.booking.lib.utils.conf;

import android.os.Bundle;

public interface IConfigurationManager {
    String EXTRA_ACTIVITY_MODE = "com.dalmerio.booking.android.intent.extra.activity_mode";

    int MODE_UNDEFINED = -1;

    int MODE_NB = 1;
    int MODE_NF = 2;

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    int getMode();

    int getTitle();

    Class getHomeView();

    boolean isHome();

    int getOptionMenuId();

}
