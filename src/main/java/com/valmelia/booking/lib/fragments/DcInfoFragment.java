package com.valmelia.booking.lib.fragments;

/**
 * Info tab of the washington app, bound in place of InfoFragment by DcGuiceModule. It shows the
 * same content.
 */
public class DcInfoFragment extends InfoFragment {
}
