/*
 * Lists supported card brands, each with a fixed numeric code used when parceling a card.
 */
package com.valmelia.booking.lib.model;

public enum CreditCardType {

	AMEX(1),
	MASTERCARD(2),
	SWITCH_SOLO(3),
	VISA_DELTA(4),	
	DISCOVER(5),
	DINERS_CLUB(6),
	JCB(7);
	
	
	
	private int code;
	
	CreditCardType(int code) {
		this.code = code;
	}
	
	public int code() {
		return code;
	}
}
