/*
 * Stand-in for Google Play services: the outcome of a failed connection. The stand-in clients
 * never fail to connect, so it carries nothing.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
