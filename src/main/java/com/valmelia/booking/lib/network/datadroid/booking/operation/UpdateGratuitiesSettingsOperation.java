/*
 * Sends the user's name, email, phone and gratuities settings to the server as a contact update,
 * then stores the same contact locally through the merge processor. Both values come from the
 * request's parcelable extras. The local merge runs only after the server call returns, and a
 * local SQLException is logged as a warning instead of failing the operation.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Contact;
import com.valmelia.booking.lib.model.GratuitiesSettings;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.services.merge.MergeProcessor;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;

public class UpdateGratuitiesSettingsOperation extends SessionManagementOperation {
    private static final String TAG = StringUtilities.tag(UpdateGratuitiesSettingsOperation.class);

    @Inject
    private BookingDataBaseHelper dataBaseHelper;

    @Override
    public Bundle doSessionManagement(WsClient client, Context context, Request request) throws BookingException {
        final UserDetails userDetails = request.getParcelable("com.dalmerio.booking.android.extra.user_details");
        final GratuitiesSettings gratuitiesSettings = request.getParcelable("com.dalmerio.booking.android.extra.gratuities_settings");
        // A new Contact is built rather than loaded, so only these four fields are set, all taken
        // from the request.
        final Contact contact = new Contact();
        contact.setFullName(userDetails.getName());
        contact.setEmail(userDetails.getEmail());
        contact.setMobilePhone(userDetails.getPhone());
        contact.setGratuitiesSettings(gratuitiesSettings);
        client.updateContact(contact);

        try {
            final MergeProcessor processor = new MergeProcessor(context, dataBaseHelper);
            // The contact goes in as the only entry of the second list, with an empty first list.
            processor.merge(Contact.class, Collections.<Contact>emptyList(), Arrays.asList(contact));
        } catch (SQLException e) {
            ApplicationLog.w(TAG, e);
        }

        // No result bundle is produced; success shows only as a return without an exception.
        return null;
    }
}
