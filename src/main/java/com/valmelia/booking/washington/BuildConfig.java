package com.valmelia.booking.washington;

// Auto-generated file. Do not modify!
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
