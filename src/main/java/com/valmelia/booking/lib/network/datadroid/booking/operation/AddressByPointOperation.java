/*
 * Looks up addresses near a coordinate: reads the latitude and longitude extras and asks the
 * client for addresses at that point, while AbstractAddressOperation.execute handles an empty
 * result and the favourite correction.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import com.valmelia.booking.lib.exception.CommunicationException;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;

import java.util.List;

public class AddressByPointOperation extends AbstractAddressOperation {

    @Override
    protected List<Address> doFind(WsClient client, Request request) throws CommunicationException {
        double latitude = request.getDouble("com.dalmerio.booking.android.extra.latitude");
        double longitude = request.getDouble("com.dalmerio.booking.android.extra.longitude");
        return client.findAddressesByPoint(latitude, longitude);
    }

}
