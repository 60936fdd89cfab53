/*
 * Lists loggable outcomes: RESULT_ values classify HTTP calls and EVENT_ values mark user actions.
 */
package com.valmelia.booking.lib.log;

public enum Event {
    RESULT_AUTH_ERROR,
    RESULT_CONNECTION_ERROR,
    RESULT_HANDLED_SERVER_ERROR,
    RESULT_SUCCESSFUL,
    RESULT_UNHANDLED_SERVER_ERROR,
    EVENT_REGISTER_USER,
    EVENT_CREATE_BOOKING,
}
