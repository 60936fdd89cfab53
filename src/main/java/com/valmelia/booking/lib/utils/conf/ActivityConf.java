/*
 * Holds the settings for one activity mode: mode number, option menu id, back view class and back
 * title id. MultiModeConfigurationManager treats menu -1, a null back view and a back title of 0
 * or less as unset.
 */
package com.valmelia.booking.lib.utils.conf;

public class ActivityConf {
    private int mode;
    private int menu = -1;
    private Class backView = null;
    private int backTitle;

    public ActivityConf(int mode, int menu, Class backView, int backTitle) {
        this.backView = backView;
        this.menu = menu;
        this.mode = mode;
        this.backTitle = backTitle;
    }

    public int getMenu() {
        return menu;
    }

    public Class getBackView() {
        return backView;
    }

    public int getMode() {
        return mode;
    }

    public int getBackTitle() {
        return backTitle;
    }
}
