/*
 * Drives a full sync by handing each section of the stored and server snapshots to the processor
 * in turn, one section after another, and OR-ing the code each child merge returns into the
 * inherited updateCode. Credit cards are not part of this pass.
 */
package com.valmelia.booking.lib.services.merge;

import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingProperty;
import com.valmelia.booking.lib.model.BookingService;
import com.valmelia.booking.lib.model.Contact;
import com.valmelia.booking.lib.model.Everything;
import com.valmelia.booking.lib.model.ReferenceType;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.utils.Utilities;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class EverythingMerger extends AbstractMerger<Everything> {

    /**
     * Each mask is a distinct bit, so OR-ing child codes together never loses one: 0x1 | 0x8 = 0x9
     * keeps both the address and reference bits.
     */
    public static final int ADDRESS_MASK = 0x1;
    public static final int SERVICE_MASK = 0x2;
    public static final int BOOKING_MASK = 0x4;
    public static final int REFERENCE_MASK = 0x8;
    public static final int CONTACT_MASK = 0x10;

    protected EverythingMerger(Class<Everything> clazz) {
        super(clazz);
    }

    @Override
    public void merge(Everything item1, Everything item2) throws SQLException {
        updateCode |= processor.merge(ReferenceType.class, item1.getReferenceTypes(), item2.getReferenceTypes());
        updateCode |= processor.merge(SpecialAddress.class, item1.getAddresses(), item2.getAddresses());
        // Meeting places are routed to MeetingPlaceMerger directly, since the factory maps
        // SpecialAddress to AddressMerger; the new instance starts with an empty list of merged
        // ids.
        updateCode |= processor.merge(new MeetingPlaceMerger(SpecialAddress.class), item1.getSpecialAddresses(),
                item2.getSpecialAddresses());
        updateCode |= processor.merge(BookingService.class, item1.getServices(), item2.getServices());
        updateCode |= processor.merge(Booking.class, item1.getBookings(), item2.getBookings());
        // The stored side is always empty, so the server's contact is never paired and always goes
        // through the contact merger's server-only path.
        updateCode |= processor.merge(Contact.class, Collections.<Contact>emptyList(),
                Utilities.asList(item2.getContact()));
        updateCode |= processor.merge(BookingProperty.class, item1.getSettings(), item2.getSettings());

    }

    @Override
    public void processServerOnly(List<Everything> list) {
        //do nothing
    }

    @Override
    protected int getUpdateMask() {
        return 0;
    }

}
