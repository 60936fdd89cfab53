/*
 * Holds a pickup date and whether the booking is ASAP or timed; the Date constructor chooses ASAP
 * for null, and getTimeInMillis gives 0 when no date is set.
 */
package com.valmelia.booking.lib.model;

import java.util.Date;

public class BookingDate {

    public enum Type {
        ASAP, PICKUP;
    }

	private Date date;
    private Type type;

    public BookingDate() {
        this((Date) null);
    }
    
	public BookingDate(Date day) {
		super();

		this.type = day == null? Type.ASAP : Type.PICKUP;
		this.date = day;
	}
	
	/**
	 * The copy shares the source's Date object, so mutating that Date affects both copies.
	 */
	public BookingDate(BookingDate source) {
	    this.type = source.type;
	    this.date = source.date;
	}
	
	public Date getDate() {
		return this.date;
	}
	
	public long getTimeInMillis() {
	    return this.date == null? 0 : this.date.getTime();
	}

    public Type getType() {
        return this.type;
    }

    public boolean isAsap() {
        return this.type == Type.ASAP;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setType(Type type) {
        this.type = type;
    }

}
