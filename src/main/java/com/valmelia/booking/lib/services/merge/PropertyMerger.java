/*
 * Writes server-only user properties into the database. Each one is matched to a stored row by
 * account id and property key, not by remote id, so a property sent again updates its row in
 * place.
 */
package com.valmelia.booking.lib.services.merge;

import com.j256.ormlite.stmt.SelectArg;
import com.valmelia.booking.lib.model.BookingProperty;
import com.valmelia.booking.lib.utils.Utilities;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Merger for user properties.
 * The only operation need to do on property merging:
 * add new properties to database and update existing properties
 */
public class PropertyMerger extends AbstractMerger<BookingProperty> {

    protected PropertyMerger(Class<BookingProperty> clazz) {
        super(clazz);
    }

    @Override
    public void processServerOnly(List<BookingProperty> list) throws SQLException {
        // list must not be null; MergeProcessor always passes a list, possibly an empty one.
        if (!list.isEmpty()) {
            Map<String, Object> queryParams = new HashMap<String, Object>(2);
            for (BookingProperty property : list) {
                queryParams.clear();
                queryParams.put("account_id", new SelectArg(property.getAccountId()));
                queryParams.put("property_key", new SelectArg(property.getKey()));
                List<BookingProperty> existedProperty = getDao().queryForFieldValues(queryParams);
                if (!Utilities.isNullOrEmpty(existedProperty)) {
                    // Reusing the stored local id turns createOrUpdate into an update; with no
                    // match it inserts a new row.
                    property.setLocalId(existedProperty.get(0).getLocalId());
                }

                getDao().createOrUpdate(property);
            }
        }
    }

    @Override
    protected int getUpdateMask() {
        return 0;
    }
}
