package com.valmelia.booking.lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * The custom permission string is what other code passes when checking or requesting map
     * permission.
     */
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.valmelia.booking.washington.permission.MAPS_RECEIVE";
    }
}
