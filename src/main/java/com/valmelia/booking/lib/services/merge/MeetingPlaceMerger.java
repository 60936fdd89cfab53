/*
 * Syncs meeting places, kept as special addresses of type 2. merge records the local id of each
 * paired place, processServerOnly matches the remaining places to stored rows by remote id and
 * place id, and deleteDeprecated then removes the current account's type-2 rows that neither step
 * kept. This relies on MergeProcessor calling merge for every pair before processServerOnly.
 */
package com.valmelia.booking.lib.services.merge;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;
import com.valmelia.booking.lib.utils.Utilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MeetingPlaceMerger extends AbstractMerger<SpecialAddress> {
    /**
     * Local ids of the stored places the server still returns; merge runs before
     * processServerOnly, which keeps these rows.
     */
    private List<Long> mergedAddresses = new ArrayList<Long>();

    protected MeetingPlaceMerger(Class<SpecialAddress> clazz) {
        super(clazz);
    }

    @Override
    public void merge(SpecialAddress item1, SpecialAddress item2) throws SQLException {
        super.merge(item1, item2);
        // The server item already carries the stored row's local id, copied over by MergeProcessor
        // before merge is called.
        mergedAddresses.add(item2.getLocalId());
    }

    @Override
    public void processServerOnly(List<SpecialAddress> list) throws SQLException {
        MagentaBaseDao<SpecialAddress, Long> dao = (MagentaBaseDao<SpecialAddress, Long>) getDao();
        List<Long> processedAddresses = new ArrayList<Long>(mergedAddresses);
        for (SpecialAddress address : list) {
            Long addressRemoteId = address.getRemoteId();
            List<SpecialAddress> existedAddress = dao.createSelectHelper()
                    .param("remote_id", addressRemoteId)
                    .param("type", 2)
                    .query();
            if (!Utilities.isNullOrEmpty(existedAddress)) {
                boolean placeNotChanged = false;
                // A remote id match counts as the same place only if its place id is equal too.
                // Example: stored row 7 for remote id 9 with the same place id is updated. If the
                // place id changed, a new row is created and row 7, not being kept, is deleted
                // below.
                for (SpecialAddress existed : existedAddress) {
                    String oldPlaceId = existed.getAddressRef().getPlaceId();
                    String newPlaceId = address.getAddressRef().getPlaceId();
                    if (Utilities.safeEquals(oldPlaceId, newPlaceId)) {
                        placeNotChanged = true;
                        address.setLocalId(existed.getLocalId());
                        break;
                    }
                }

                if (placeNotChanged) {
                    dao.update(address);
                } else {
                    dao.create(address);
                }

            } else {
                dao.create(address);
            }
            // After create this is the id ORMLite assigned to the new row, so the row survives the
            // delete.
            processedAddresses.add(address.getLocalId());
        }
        deleteDeprecated(dao, processedAddresses);
        updateCode();
    }

    private void deleteDeprecated(MagentaBaseDao<SpecialAddress, Long> dao, List<Long> processedAddresses) throws SQLException {
        DeleteBuilder<SpecialAddress, Long> deleteBuilder = dao.deleteBuilder();
        Where<SpecialAddress, Long> where =
                deleteBuilder.where().eq("account_id", dao.getCurrentAccountId())
                        .and().eq("type", 2);
        // With an empty list no id filter is added, so every type-2 row of the account is deleted.
        if (!processedAddresses.isEmpty()) {
            where.and().notIn("_id", processedAddresses);
        }
        deleteBuilder.delete();
    }

    @Override
    protected int getUpdateMask() {
        return EverythingMerger.ADDRESS_MASK;
    }

}
