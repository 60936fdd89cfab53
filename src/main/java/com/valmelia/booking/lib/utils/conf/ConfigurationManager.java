/*
 * Per-activity configuration from two sources: the mode, restored from the saved state bundle or
 * the launching intent, and action bar settings from the BActionBar annotation on the activity's
 * class. mode is 0 until onRestoreInstanceState runs, so that call must come first for getMode to
 * be meaningful. The annotation getters return -1, false or null when the class has no annotation.
 */
package com.valmelia.booking.lib.utils.conf;

import android.app.Activity;
import android.os.Bundle;

import com.google.inject.Key;
import com.google.inject.name.Names;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.annotations.AnnotationHelper;
import com.valmelia.booking.lib.utils.annotations.BActionBar;

import roboguice.RoboGuice;

public class ConfigurationManager implements IConfigurationManager {
    private Activity parentActivity;
    private AnnotationHelper<BActionBar> annotationHelper;

    protected int mode;

    public ConfigurationManager(Activity parentActivity) {
        this.parentActivity = parentActivity;
        this.annotationHelper = new AnnotationHelper<BActionBar>(parentActivity.getClass(), BActionBar.class);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A saved value wins; only when the bundle is null or lacks the mode does the intent extra
        // supply it, and MODE_UNDEFINED remains if neither does.
        this.mode = savedInstanceState == null ? MODE_UNDEFINED : savedInstanceState.getInt(IConfigurationManager.EXTRA_ACTIVITY_MODE, MODE_UNDEFINED);
        if (mode == MODE_UNDEFINED) {
            mode = parentActivity.getIntent().getIntExtra(IConfigurationManager.EXTRA_ACTIVITY_MODE, MODE_UNDEFINED);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the mode under the same key the restore step reads, so a recreated activity keeps
        // it.
        outState.putInt(IConfigurationManager.EXTRA_ACTIVITY_MODE, mode);
    }

    public final int getMode() {
        return mode;
    }

    public Class getHomeView() {
        Class result = null;

        BActionBar annotation = annotationHelper.getAnnotation();
        if (annotation != null) {
            String homeViewName = annotation.homeViewName();
            Class clazz = null;
            if (!StringUtilities.isNullOrEmpty(homeViewName)) {
                // A non-empty homeViewName takes precedence over homeView and is resolved as the
                // Class bound under that name in the activity's RoboGuice injector.
                clazz = RoboGuice.getInjector(parentActivity).getInstance(Key.get(Class.class, Names.named(homeViewName)));
            } else {
                clazz = annotation.homeView();
            }
            // Default is the annotation's default homeView, so it means none was set and null is
            // returned.
            if (!BActionBar.Default.class.equals(clazz)) {
                result = AnnotationHelper.getTargetClass(clazz);
            }
        }

        return result;
    }

    public boolean isHome() {
        BActionBar annotation = annotationHelper.getAnnotation();
        return annotation != null && annotation.home();
    }

    public int getTitle() {
        BActionBar annotation = annotationHelper.getAnnotation();
        return annotation != null ? annotation.title() : -1;
    }

    public int getOptionMenuId() {
        BActionBar annotation = annotationHelper.getAnnotation();
        return (annotation != null ? annotation.menu() : -1);
    }
}
