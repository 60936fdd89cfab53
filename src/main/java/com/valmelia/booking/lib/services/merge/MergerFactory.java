/*
 * Maps a model class to a new merger for it, behind a lazily created shared factory. Each call
 * builds a fresh merger, so state held in one merger never carries into the next merge. Classes
 * that are not listed raise IllegalArgumentException naming the class.
 */
package com.valmelia.booking.lib.services.merge;

import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingProperty;
import com.valmelia.booking.lib.model.BookingService;
import com.valmelia.booking.lib.model.Contact;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.Everything;
import com.valmelia.booking.lib.model.ReferenceType;
import com.valmelia.booking.lib.model.SpecialAddress;

public class MergerFactory {

    /**
     * volatile, together with the second null check under the lock, means racing threads create
     * one instance and readers outside the lock see it fully built.
     */
    private static volatile MergerFactory instance;

    public static MergerFactory getInstance() {
        if (instance == null) {
            synchronized (MergerFactory.class) {
                if (instance == null) {
                    instance = new MergerFactory();
                }
            }
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public <T> AbstractMerger<T> createMerger(Class<T> clazz) {
        AbstractMerger<T> merger;
        if (Everything.class.equals(clazz)) {
            merger = (AbstractMerger<T>) new EverythingMerger(Everything.class);
        } else if (Booking.class.equals(clazz)) {
            merger = (AbstractMerger<T>) new BookingMerger(Booking.class);
        } else if (SpecialAddress.class.equals(clazz)) {
            merger = (AbstractMerger<T>) new AddressMerger(SpecialAddress.class);
        } else if (BookingService.class.equals(clazz)) {
            merger = (AbstractMerger<T>) new BookingServiceMerger(BookingService.class);
        } else if (ReferenceType.class.equals(clazz)) {
            merger = (AbstractMerger<T>) new ReferenceTypeMerger(ReferenceType.class);
        } else if (Contact.class.equals(clazz)) {
            merger = (AbstractMerger<T>) new ContactMerger(Contact.class);
        } else if (BookingProperty.class.equals(clazz)) {
            merger = (AbstractMerger<T>) new PropertyMerger(BookingProperty.class);
        } else if (CreditCard.class.equals(clazz)) {
            merger = (AbstractMerger<T>) new CreditCardMerger(CreditCard.class);
        } else {
            throw new IllegalArgumentException("Can't find merger for " + clazz.getName());
        }
        return merger;
    }

}
