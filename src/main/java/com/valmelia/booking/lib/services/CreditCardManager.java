/*
 * Singleton that keeps saved credit cards in the local database through CreditCardDao. It lists
 * them, saves one against the current account, deletes a profile's cards and checks whether a card
 * exists by remote id. SQL failures are logged and swallowed, so callers get an empty list, no
 * change or false instead of an exception.
 */
package com.valmelia.booking.lib.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.CreditCardDao;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

@Singleton
public class CreditCardManager {
    private static final String TAG = StringUtilities.tag(CreditCardManager.class);

    @Inject
    private BookingDataBaseHelper dataBaseHelper;

    @Inject
    private CreditCardManager(){}

    public List<CreditCard> getCreditCards() {
        List<CreditCard> list;
        try {
            CreditCardDao dao = dataBaseHelper.getDao(CreditCard.class);
            list = dao.queryAllForCurrentAccount();
        } catch (SQLException e) {
            ApplicationLog.w(TAG, e);
            // Collections.emptyList is immutable, so callers must not add to the list returned on
            // error.
            list = Collections.emptyList();
        }

        return list;
    }

    /**
     * synchronized so that, through this singleton, the lookup and the write of one save are not
     * interleaved with another save.
     */
    public synchronized void saveCreditCard(CreditCard toSave) {
        if(toSave != null) {
            try {
                CreditCardDao dao = dataBaseHelper.getDao(CreditCard.class);
                List<CreditCard> cards = dao.createSelectHelper()
                        .param("card_number", toSave.getNumber())
                        .param("account_id", dao.getCurrentAccountId())
                        .query();

                // A card with the same number in the current account is overwritten. Copying its
                // local and remote ids makes createOrUpdate update that row rather than insert a
                // duplicate.
                if (!Utilities.isNullOrEmpty(cards)) {
                    CreditCard exist = cards.get(0);
                    toSave.setRemoteId(exist.getRemoteId());
                    toSave.setLocalId(exist.getLocalId());
                }
                toSave.setAccountId(dao.getCurrentAccountId());
                dao.createOrUpdate(toSave);
            } catch (SQLException e) {
                ApplicationLog.e(TAG, "error", e);
            }
        }
    }

    public void cleanCreditCards(Profile profile) {
        try {
            CreditCardDao dao = dataBaseHelper.getDao(CreditCard.class);
            DeleteBuilder<CreditCard, Long> db = dao.deleteBuilder();
            // Deletes every card whose account_id equals the profile's code, regardless of the
            // current account.
            db.where().in("account_id", Integer.valueOf(profile.code()));
            db.delete();
        } catch (SQLException e) {
            ApplicationLog.e(TAG, "error", e);
        }
    }

    public boolean isCardExists(CreditCard card) {

        boolean contains = false;

        try {
            CreditCardDao dao = dataBaseHelper.getDao(CreditCard.class);
            // The match is on remote id alone; an SQL error leaves the result false.
            List<CreditCard>list =  dao.createSelectHelper()
                    .param("remote_id", card.getRemoteId()).query();

            if(list.size()>0) contains = true;
            else contains = false;

        }catch (SQLException e){
            ApplicationLog.e(TAG, "error", e);
        }
        return contains;
    }

}
