package com.valmelia.booking.lib.utils;

import android.text.Spannable;
import android.text.style.MetricAffectingSpan;

public class StringUtilities {

    public static boolean isNullOrEmpty(String str) {
        // Trims first, so whitespace-only strings count as empty; the CharSequence overload does
        // not trim.
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean anyIsNullOrEmpty(String... strings) {

        // A null array counts as containing an empty string and gives true.
        boolean result = true;
        if (strings != null) {
            for (String str : strings) {
                if (isNullOrEmpty(str)) {
                    return result;
                }
            }

            result = false;
        }

        return result;
    }

    /**
     * A null or empty array gives true.
     */
    public static boolean allIsNullOrEmpty(String... strings) {
        if (strings != null) {
            for (String str : strings) {
                if (!isNullOrEmpty(str)) {
                    return false;
                }
            }
        }

        return true;
    }

    public static String tag(Class clazz) {
        return clazz.getName();
    }

    /**
     * Checks if string is in given array
     */
    public static boolean in(String str, String... in) {
        // Throws on a null str; null candidates just don't match.
        boolean result = false;
        for (String candidate : in) {
            if (str.equals(candidate)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Adds specified span to the first occurrence of substring in string
     * @param string - where to look for substring
     * @param substring - text to mark with the span
     * @param spannable - spannable to add the span to
     * @param span - span to add to substring
     */
    public static void addSpan(String string, String substring, Spannable spannable,
            MetricAffectingSpan span) {
        if (isNullOrEmpty(substring)) {
            return;
        }

        // Marks only the first match; when the substring is absent nothing is changed.
        int start = string.indexOf(substring);
        if (start >= 0) {
            spannable.setSpan(span, start, start + substring.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public static String toString(Object obj) {
        return obj == null ? "null" : obj.toString();
    }

    public static int compareIgnoreCase(String lhs, String rhs) {
        // Null sorts like the empty string; toLowerCase uses the default locale.
        String lhsSafe = lhs == null ? "" : lhs.toLowerCase();
        String rhsSafe = rhs == null ? "" : rhs.toLowerCase();
        return lhsSafe.compareTo(rhsSafe);
    }

}
