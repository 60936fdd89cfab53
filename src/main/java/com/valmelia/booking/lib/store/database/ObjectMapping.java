/*
 * String constants naming database tables and their columns, with one nested interface per table.
 * The three top-level columns (local id, remote id, account id) are shared by every table. DAOs
 * such as ReferenceTypeDao pass these strings straight into query builders, so each value must
 * match the column name actually present in the table. Nested interfaces reuse short names like
 * COLUMN_TYPE or COLUMN_NAME without clashing, because each is reached through its own interface.
 */
package com.valmelia.booking.lib.store.database;

public interface ObjectMapping {

    /**
     * Local key column. ReferenceTypeDao orders by it ascending.
     */
    String COLUMN_LOCAL_ID = "_id";
    String COLUMN_REMOTE_ID = "remote_id";
    /**
     * Queries match this column against the current account id, so only that account's rows are
     * returned.
     */
    String COLUMN_ACCOUNT_ID = "account_id";

    interface CreditCardMapping {
        String TABLE_NAME = "credit_cards";

        String COLUMN_NUMBER = "card_number";
        String COLUMN_EXP_DATE = "card_exp_date";
        String COLUMN_HOLDER = "card_holder";
        String COLUMN_TYPE = "card_type";
    }

    interface BookingMapping {
        String TABLE_NAME = "bookings";

        String COLUMN_SERVICE = "service";
        /**
         * Booking column names mix camelCase and snake_case. The strings are used exactly as
         * given, so tidying one here also means changing the column in the table.
         */
        String COLUMN_JOURNEY_TIME = "journeyTime";
        String COLUMN_INSTRUCTIONS = "additionalInstructions";
        String COLUMN_NEED_CONFIRMATION = "needConfirmation";
        String COLUMN_LAST_UPDATE = "lastUpdateTimestamp";
        String COLUMN_RATING = "rating";
        String COLUMN_STATUS = "status";
        String COLUMN_DATE = "date";
        String COLUMN_DATE_TYPE = "date_type";
        String COLUMN_CALLER_PHONE = "phone";
        String COLUMN_CALLER_MAIL = "mail";
        String COLUMN_MOP = "mop";
        String COLUMN_DIRECTED_BOOKING = "directed";
        String COLUMN_UNKNOWN_DESTINATION_BOOKING = "unknown_destination";
        String COLUMN_ADDITIONAL_PASSENGERS = "add_passengers";
        String COLUMN_PRICING_INFO = "pricing_info";
        String COLUMN_GRATUITIES_PERCENT = "gratuities_percent";
        String COLUMN_MAPPOINT_LAT = "mp_lat";
        String COLUMN_MAPPOINT_LONG = "mp_long";
        String COLUMN_MAPPOINT_TIMESTAMP = "mp_timestamp";
    }

    interface StopMapping {
        String TABLE_NAME = "stops";

        /**
         * Holds the booking a stop belongs to, so one booking can have several stop rows.
         */
        String COLUMN_BOOKING_ID = "booking_id";
        String COLUMN_TYPE = "type";
        String COLUMN_CLIENT_ADDRESS_ID = "client_addr_id";
        String COLUMN_FLIGHT_NUMBER = "flight_number";
        String COLUMN_FLIGHT_STATUS = "flight_status";
        String COLUMN_SCHEDULED_LANDING_DATE = "landing";
        String COLUMN_HOLD_OFF_TIME = "hold_off";
        String COLUMN_AIRPORT_MEETING_TYPE = "airport_meeting_type";
        String COLUMN_POSTCODE = "postcode";
    }

    /**
     * Unlike the other groups, this one has no TABLE_NAME and gives only column names.
     */
    interface AddressMapping {

        String COLUMN_ADDR_ID = "address_id";
        String COLUMN_ADDRESS = "address";
        String COLUMN_NOTES = "notes";
        String COLUMN_LATITUDE = "latitude";
        String COLUMN_LONGITUDE = "longitude";
        String COLUMN_PLACE = "place";
        String COLUMN_MEETING_PLACE = "meeting_place";
        String COLUMN_SPECIAL_TYPE = "special_type";
        String COLUMN_ALIAS = "alias";
        String COLUMN_SPECIAL_TYPE_NAME = "special_type_name";

    }

    interface BookingServiceMapping {
        String TABLE_NAME = "services";

        String COLUMN_NAME = "name";
        String COLUMN_ACTIVE = "active";
        String COLUMN_MODE = "mode";

    }

    interface BookingPropertyMapping {
        String TABLE_NAME = "booking_properties";

        /**
         * Key and value are separate columns, so each property is stored as its own row rather
         * than as its own column.
         */
        String COLUMN_KEY = "property_key";
        String COLUMN_VALUE = "property_value";

    }

    interface ReferenceTypeMapping {
        String TABLE_NAME = "reference_type";

        String COLUMN_NAME = "name";
        String COLUMN_STATUS = "status";
        String COLUMN_MANDATORY = "mandatory";
    }

    interface SpecialAddressMapping {
        String TABLE_NAME = "special_addresses";

        String COLUMN_ADDRESS_ID = "address_id";
        String COLUMN_TYPE = "type";
        /**
         * Repeats the top-level COLUMN_REMOTE_ID with the same value. Inside this interface the
         * local declaration hides the outer one, so changing only one of them would make the two
         * disagree.
         */
        String COLUMN_REMOTE_ID = "remote_id";
        String COLUMN_SPEC_DATA = "spec_data";
        String COLUMN_ADDRESS_STR = "address_str";
    }

}
