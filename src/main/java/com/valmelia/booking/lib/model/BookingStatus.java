/*
 * Lists booking lifecycle states, each paired with the text returned by getJsonName, for example
 * "on route" for ON_ROUTE.
 */
package com.valmelia.booking.lib.model;

public enum BookingStatus {
    BOOKED("booked"), 
    ALLOCATED("allocated"),
    ON_ROUTE("on route"),
    ARRIVED("arrived"),
    IN_PROGRESS("in progress"),
    COMPLETED("completed"),
    CANCELLED("cancelled"),
    COA("cancelled on arrival");
    
    private String jsonName;

    private BookingStatus(String jsonName) {
        this.jsonName = jsonName;
    }
    
    public String getJsonName() {
        return this.jsonName;
    }
    
}
