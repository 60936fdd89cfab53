/*
 * Empty marker interface with no methods, implemented by Contact.
 */
package com.valmelia.booking.lib.model;

public interface EndpointDependent {

}
