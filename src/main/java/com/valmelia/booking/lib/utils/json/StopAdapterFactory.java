/*
 * Customizes BookingStop JSON for its stop type, scheduled landing date, address, special place
 * type and airport meeting type. On write, the type's code goes under the name from
 * getJsonFieldName and the date is formatted by the default FormatUtilities. Address and place
 * type are copied, meetingPlaceTypeName is dropped, and the airport meeting type is added by name
 * unless it is empty. On read, the type is required, while every other value is applied only when
 * present and not null.
 */
package com.valmelia.booking.lib.utils.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valmelia.booking.lib.model.AirportMeetingType;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;
import com.valmelia.booking.lib.utils.Utilities;

public class StopAdapterFactory extends TypeAdapterFactory<BookingStop> {

    public StopAdapterFactory(Class<? extends BookingStop> customizedClass) {
        super(customizedClass);
    }

    @Override
    protected void beforeWrite(BookingStop source, JsonElement toSerialize) {
        JsonObject obj = (JsonObject) toSerialize;

        String jsonFieldName = getJsonFieldName("type");
        // getType() must be non-null, since its code field is read directly.
        obj.addProperty(jsonFieldName, source.getType().code);

        obj.addProperty("scheduledLandingDate", FormatUtilitiesFactory
                .getDefaultInstance().getFormatUtilities().formatDateForJson(source.getScheduledLandingDate()));
        
        obj.addProperty("address", source.getAddress());
        obj.addProperty("specialPlaceType", source.getSpecialPlaceType());
        // Removing this key keeps meetingPlaceTypeName out of the JSON sent, even when the default
        // write put it on the object.
        obj.remove("meetingPlaceTypeName");

        final AirportMeetingType airportMeetingType = source.getAirportMeetingType();
        // Null and AirportMeetingType.EMPTY both write nothing. The reader then finds no key and
        // leaves the stop's meeting type unchanged.
        if (airportMeetingType != null && !AirportMeetingType.EMPTY.equals(airportMeetingType)) {
            obj.addProperty("airportMeetingType", airportMeetingType.name());
        }
    }

    @Override
    protected void afterRead(BookingStop deserialized, JsonElement tree) {
        JsonObject obj = (JsonObject) tree;

        String jsonFieldName = getJsonFieldName("type");
        JsonElement elem = obj.get(jsonFieldName);
        // The type key must be present and numeric, since there is no null check before getAsInt.
        // StopType.lookup then maps the number back to a stop type.
        deserialized.setType(BookingStop.StopType.lookup(elem.getAsInt()));

        elem = obj.get("scheduledLandingDate");
        if (!isNull(elem)) {
            deserialized.setScheduledLandingDate(FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities()
                    .parseDateFromJson(elem.getAsString()));
        }

        elem = obj.get("address");
        if (!isNull(elem)) {
            deserialized.setAddress(elem.getAsString());
        }

        elem = obj.get("specialPlaceType");
        if (!isNull(elem)) {
            deserialized.setSpecialPlaceType(elem.getAsInt());
        }

        final JsonElement airportMeetingTypeElement = obj.get("airportMeetingType");
        if (!isNull(airportMeetingTypeElement)) {
            // This pairs with name() in beforeWrite, so the string must be a constant name of
            // AirportMeetingType.
            deserialized.setAirportMeetingType(Utilities.lookupEnumByName(AirportMeetingType.class, airportMeetingTypeElement.getAsString()));
        }
    }
}
