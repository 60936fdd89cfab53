package com.valmelia.booking.lib.fragments;

/**
 * Implemented by fragments that reload their data when the hosting activity receives a data
 * update broadcast.
 */
public interface OnUpdateReceiveListener {

    /**
     * @param action the update type received, as listed in the activity's BReceiver annotation;
     *               may be null when called directly to force a reload
     */
    void onReceiveUpdate(String action);
}
