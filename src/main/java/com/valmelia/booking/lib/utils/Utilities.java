/*
 * Static helpers shared across the booking library: null-tolerant checks on collections and
 * arrays, reflective enum lookup, theme attribute reads, view and keyboard handling, and small
 * value helpers. No state is shared beyond the log tag. Several methods lean on safeEquals and
 * isNullOrEmpty, and getRequestContext maps the activity's configuration mode to a request context
 * constant.
 */
package com.valmelia.booking.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.valmelia.booking.lib.activities.BaseActivity;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.MapPoint;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.utils.conf.IConfigurationManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class Utilities {
    private static final String TAG = StringUtilities.tag(Utilities.class);

    public static boolean isNullOrEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullOrEmpty(Object[] objects) {
        return objects == null || objects.length == 0;
    }

    public static int size(Collection collection) {
        return collection == null ? 0 : collection.size();
    }

    /**
     * Returns a growable ArrayList, so callers can add or remove items later, unlike the
     * fixed-size list from Arrays.asList.
     */
    public static <T> List<T> asList(T... elems) {
        ArrayList<T> list = new ArrayList<T>(elems.length);
        Collections.addAll(list, elems);
        return list;
    }

    /**
     * Scans constants in declaration order and returns the first whose named field equals
     * entityFieldVal by safeEquals, so a null value matches a null field. getDeclaredField only
     * sees fields declared on clazz itself. A missing field is logged and yields null, as does no
     * match.
     */
    public static <T extends Enum> T lookupEnumBy(Class<T> clazz, String entityFieldName, Object entityFieldVal) {

        try {
            Field fieldToTest = clazz.getDeclaredField(entityFieldName);
            fieldToTest.setAccessible(true);

            T[] enums = clazz.getEnumConstants();
            for (T e : enums) {
                Object valueToTest = fieldToTest.get(e);
                if (Utilities.safeEquals(entityFieldVal, valueToTest)) {
                    return e;
                }
            }

        } catch (NoSuchFieldException e) {
            ApplicationLog.w(TAG, "error", e);
        } catch (IllegalAccessException e) {
            ApplicationLog.w(TAG, "error", e);
        }

        return null;
    }

    /**
     * Returns null instead of throwing for a null or empty name or one matching no constant; the
     * name must match exactly, case included.
     */
    public static <T extends Enum> T lookupEnumByName(Class<T> clazz, String name) {
        T result = null;

        if (!StringUtilities.isNullOrEmpty(name)) {
            try {
                result = (T) Enum.valueOf(clazz, name);
            } catch (NullPointerException ignored) {
            } catch (IllegalArgumentException ignored) {
            }
        }

        return result;
    }

    public static boolean safeEquals(Object obj1, Object obj2) {
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }

    /**
     * A null array yields false; a null elem matches a null item.
     */
    public static <T> boolean in(T elem, T... array) {
        boolean result = false;

        if (array != null) {
            for (T item : array) {
                if (Utilities.safeEquals(item, elem)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static int compare(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    public static String getStackTrace(Throwable throwable) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);

        return writer.toString();
    }

    /**
     * Only descendants change; the viewGroup passed in keeps its own enabled state. Nested groups
     * are walked recursively, so every level below is reached.
     */
    public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) view, enabled);
            }
        }
    }

    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    public static void hideKeyboard(Activity parentActivity) {
        View view = parentActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) parentActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Clamps value into [from, to], e.g. limit(15, 0, 10) gives 10 and limit(-3, 0, 10) gives 0;
     * if from exceeds to, from wins, so limit(3, 5, 2) gives 5.
     */
    public static int limit(int value, int from, int to) {
        return Math.max(from, Math.min(value, to));
    }

    public static int getResourceIdByAttrId(Context context, int attributeId) {
        // resolve attribute to an actual resource ID
        TypedValue value = new TypedValue();
        int[] attr = new int[]{attributeId};
        TypedArray a = context.obtainStyledAttributes(value.data, attr);
        // -1 comes back when the attribute does not resolve to a resource.
        int resourceId = a.getResourceId(0, -1);
        // TypedArray instances are pooled and must be recycled after reading.
        a.recycle();
        return resourceId;
    }

    /**
     * Latitude and longitude each get their own random offset from generateDelta, so the two move
     * independently from the fixed base.
     */
    public static MapPoint generateFakePoint() {
        double longitude = -0.220314;
        longitude += generateDelta();

        double latitude = 51.556417;
        latitude += generateDelta();

        MapPoint point = new MapPoint();
        point.setLongitude(longitude);
        point.setLatitude(latitude);
        return point;
    }

    public static boolean getBooleanAttr(Context context, int attributeId, boolean defaultValue) {
        TypedValue value = new TypedValue();
        int[] attr = new int[]{attributeId};
        TypedArray a = context.obtainStyledAttributes(value.data, attr);
        boolean booleanValue = a.getBoolean(0, defaultValue);
        a.recycle();
        return booleanValue;
    }

    //Delta is in [-0.01, 0.02)
    private static double generateDelta() {
        double max = 1;
        double min = -(max);

        // Math.random() * 3 gives [0, 3), adding -1 gives [-1, 2), and dividing by 100 gives the
        // stated range; a random of 0.5 yields 0.005.
        return ((Math.random() * ((max - min) + 1)) + min) / 100;
    }


    /**
     * trg goes in first, and TreeSet.add keeps an element already present, so when src holds an
     * element the comparator finds equal, the trg one is kept. The result is sorted by the
     * comparator with no comparator-equal duplicates.
     */
    public static <T> List<T> union(Collection<T> src, Collection<T> trg, Comparator<T> comparator) {
        TreeSet<T> diff = new TreeSet<T>(comparator);

        diff.addAll(trg);
        diff.addAll(src);

        return new ArrayList<T>(diff);
    }

    public static int getRequestContext(BaseActivity activity) {
        final IConfigurationManager cm = activity.getConfigurationManager();
        // Only MODE_NB maps to the operations context; any other mode, MODE_UNDEFINED included,
        // maps to sales.
        return cm.getMode() == IConfigurationManager.MODE_NB ? BookingRequestFactory.CONTEXT_OPERATIONS : BookingRequestFactory.CONTEXT_SALES;
    }

    public static <T> T getFirst(List<T> items) {
        return isNullOrEmpty(items) ? null : items.get(0);
    }

}
