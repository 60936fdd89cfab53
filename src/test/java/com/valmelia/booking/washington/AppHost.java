package com.valmelia.booking.washington;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmelia.booking.lib.network.datadroid.service.MultiThreadedIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric: it runs the services the app starts and
 * the work they post back, and opens the activities the app starts, as Android would.
 */
public class AppHost {

    private static final long QUIET_MILLIS = 700;
    private static final long LIMIT_MILLIS = 20000;

    private Activity current;

    public Activity getCurrent() {
        return current;
    }

    /** Opens the manifest's launcher activity and follows the app until it rests. */
    public Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(intent);
    }

    public Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        current = Robolectric.buildActivity(cls, intent).setup().get();
        return follow();
    }

    /**
     * Runs the main looper, started services and background loaders until nothing happens for a
     * while, opening each activity the app starts on the way.
     */
    public Activity follow() throws Exception {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + LIMIT_MILLIS;
        while (System.currentTimeMillis() - quietSince < QUIET_MILLIS && System.currentTimeMillis() < end) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= runStartedServices();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(cls, next).setup().get();
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(20);
            }
        }
        return current;
    }

    private boolean runStartedServices() throws Exception {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
            if (service instanceof MultiThreadedIntentService) {
                // Request services stop themselves once their work is done.
                long end = System.currentTimeMillis() + LIMIT_MILLIS;
                while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
                service.onDestroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
            ran = true;
        }
        return ran;
    }

    /** The activity's name and the texts that show on its screen. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName());
        if (activity.getTitle() != null) {
            out.append(" \"").append(activity.getTitle()).append('"');
        }
        appendTexts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void appendTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendTexts(group.getChildAt(i), out);
            }
        }
    }
}
