/*
 * Picks one ActivityConf per mode, chosen by the restored mode. Each getter returns the current
 * mode's value and falls back to the annotation-based value from the parent class when that one is
 * unset. onRestoreInstanceState rejects an undefined mode and must run before the getters.
 */
package com.valmelia.booking.lib.utils.conf;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;
import java.util.TreeMap;

public class MultiModeConfigurationManager extends ConfigurationManager {
    private Map<Integer, ActivityConf> modes;

    public MultiModeConfigurationManager(Activity parentActivity, ActivityConf ... modeConfs) {
        super(parentActivity);
        // Keyed by mode; when two confs share a mode, the later argument replaces the earlier.
        modes = new TreeMap<Integer, ActivityConf>();
        for (ActivityConf modeConf : modeConfs) {
            modes.put(modeConf.getMode(), modeConf);
        }
    }

    private ActivityConf getCurrentConf() {
        return modes.get(getMode());
    }

    public int getOptionMenuId() {
        // A menu of -1 falls back to the annotation menu.
        int menu = getCurrentConf().getMenu();
        return menu == -1 ? super.getOptionMenuId() : menu;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (mode == IConfigurationManager.MODE_UNDEFINED) {
            // Unlike the base class, a mode that neither saved state nor intent supplies is an
            // error here.
            throw new IllegalStateException("Can't detect activity mode");
        }
    }

    @Override
    public Class getHomeView() {
        // A null back view defers to the annotation's home view.
        Class baskView = getCurrentConf().getBackView();
        if (baskView == null) {
            baskView = super.getHomeView();
        }
        return baskView;
    }

    @Override
    public int getTitle() {
        int backTitle = getCurrentConf().getBackTitle();
        // A title of 0 or below counts as unset, e.g. 0 falls back to the annotation title.
        if (backTitle <= 0) {
            backTitle = super.getTitle();
        }
        return backTitle;
    }
}
