/*
 * Fluent wrapper that fills one Android Bundle through chained put calls and hands it out with
 * build. Each overload picks the typed Bundle setter from the static type of the argument. The
 * putNotEmpty variants skip empty values, so nothing is stored for them.
 */
package com.valmelia.booking.lib.utils;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BundleBuilder {

    private Bundle b;

    public BundleBuilder() {
        b = new Bundle();
    }

    public BundleBuilder put(String key, boolean value) {
        b.putBoolean(key, value);
        return this;
    }

    public BundleBuilder put(String key, byte value) {
        b.putByte(key, value);
        return this;
    }

    public BundleBuilder put(String key, char value) {
        b.putChar(key, value);
        return this;
    }

    public BundleBuilder put(String key, short value) {
        b.putShort(key, value);
        return this;
    }

    public BundleBuilder put(String key, int value) {
        b.putInt(key, value);
        return this;
    }

    public BundleBuilder put(String key, long value) {
        b.putLong(key, value);
        return this;
    }

    public BundleBuilder put(String key, float value) {
        b.putFloat(key, value);
        return this;
    }

    public BundleBuilder put(String key, double value) {
        b.putDouble(key, value);
        return this;
    }

    public BundleBuilder put(String key, String value) {
        b.putString(key, value);
        return this;
    }

    public BundleBuilder put(String key, CharSequence value) {
        b.putCharSequence(key, value);
        return this;
    }

    public BundleBuilder put(String key, Parcelable value) {
        b.putParcelable(key, value);
        return this;
    }

    public BundleBuilder put(String key, List<? extends Parcelable> list) {
        // The list is copied into a new ArrayList because the Bundle setter takes an ArrayList, so
        // any List implementation can be passed. A null list throws NullPointerException here.
        b.putParcelableArrayList(key, new ArrayList<Parcelable>(list));
        return this;
    }

    public BundleBuilder putSerializable(String key, Serializable value) {
        b.putSerializable(key, value);
        return this;
    }

    public BundleBuilder putNotEmpty(String key, String str) {
        // When isNullOrEmpty rejects the string, nothing is stored, and an earlier value under the
        // same key is left in place.
        if (!StringUtilities.isNullOrEmpty(str)) {
            put(key, str);
        }
        return this;
    }

    public BundleBuilder putNotEmpty(String key, Parcelable value) {
        if (value != null) {
            put(key, value);
        }
        return this;
    }

    public Bundle build() {
        // Returns the same Bundle every time, so puts made after build still change a bundle
        // already handed out.
        return b;
    }
}
