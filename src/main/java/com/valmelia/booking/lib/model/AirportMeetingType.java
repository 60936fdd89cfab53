package com.valmelia.booking.lib.model;

/**
 * How the driver meets the passenger at an airport pickup. The codes travel in parcels, where 0
 * also stands for no type, so EMPTY must keep code 0.
 */
public enum AirportMeetingType {
    EMPTY(0),
    MEET_GREET(1),
    WILL_CALL(2);

    private int code;

    AirportMeetingType(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
