/*
 * Merges reference types: pairs that compare equal are skipped, and stored types the server no
 * longer lists are marked deleted instead of being removed.
 */
package com.valmelia.booking.lib.services.merge;

import com.valmelia.booking.lib.model.ReferenceType;

import java.sql.SQLException;
import java.util.List;

public class ReferenceTypeMerger extends AbstractMerger<ReferenceType> {
    protected ReferenceTypeMerger(Class<ReferenceType> clazz) {
        super(clazz);
    }

    @Override
    public void merge(ReferenceType item1, ReferenceType item2) throws SQLException {
        // Equal pairs skip the inherited merge entirely.
        if (!item1.equals(item2)) {
            super.merge(item1, item2);
        }
    }

    @Override
    public void processDbOnly(List<ReferenceType> list) throws SQLException {
        boolean updated = false;
        for (ReferenceType type : list) {
            // Only CURRENT types are marked DELETED, so types already deleted are not rewritten;
            // if none changed, updateCode() is not called.
            if (type.getStatus() == ReferenceType.Status.CURRENT) {
                updated = true;
                type.setStatus(ReferenceType.Status.DELETED);
                getDao().update(type);
            }
        }
        if (updated) {
            updateCode();
        }
    }

    @Override
    protected int getUpdateMask() {
        return EverythingMerger.REFERENCE_MASK;
    }

}
