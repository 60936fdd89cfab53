/*
 * Maps one key/value pair to a row through ORMLite annotations, with MagentaBaseDao as the DAO
 * class named for the table. The no-argument constructor serves ORMLite when reading rows, and the
 * two-argument one builds rows in code.
 */
package com.valmelia.booking.lib.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;

/**
 * One account setting from the server's booking settings, stored as a key/value row of the
 * booking_properties table.
 */
@DatabaseTable(tableName = "booking_properties", daoClass = MagentaBaseDao.class)
public class BookingProperty extends AbstractStorableEntity {

    @DatabaseField(columnName = "property_key")
    private String key;

    @DatabaseField(columnName = "property_value")
    private String value;

    /**
     * ORMLite creates the object with this constructor before it fills the columns from a row.
     */
    public BookingProperty() {
    }

    public BookingProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
