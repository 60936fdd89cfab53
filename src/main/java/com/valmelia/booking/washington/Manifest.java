/*
 * Holds, as a constant, a permission name under this app's own package.
 */
package com.valmelia.booking.washington;

public final class Manifest {

	public static final class permission {
		public static final String MAPS_RECEIVE = "com.valmelia.booking.washington.permission.MAPS_RECEIVE";
	}
}
