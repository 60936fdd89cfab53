/*
 * Stores the server's credit cards for the current account. Paired cards are left as they are,
 * cards found only in the database are deleted, and cards found only on the server are written,
 * reusing the local id of any stored row with the same account and remote id.
 */
package com.valmelia.booking.lib.services.merge;

import com.j256.ormlite.stmt.SelectArg;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.utils.Utilities;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreditCardMerger extends AbstractMerger<CreditCard> {

    protected CreditCardMerger(Class<CreditCard> clazz) {
        super(clazz);
    }

    @Override
    protected int getUpdateMask() {
        return EverythingMerger.CONTACT_MASK;
    }

    @Override
    public void merge(CreditCard fromDb, CreditCard fromServer) throws SQLException {
        // do nothing
    }

    @Override
    public void processDbOnly(List<CreditCard> dbOnlyEntities) throws SQLException {
        // Cards the server no longer returns are removed outright, not flagged; MergeProcessor
        // calls this only with a non-empty list.
        getDao().delete(dbOnlyEntities);
        updateCode();
    }

    @Override
    public void processServerOnly(List<CreditCard> serverOnlyEntities) throws SQLException {
        if (!Utilities.isNullOrEmpty(serverOnlyEntities)) {
            Map<String, Object> queryParams = new HashMap<String, Object>(2);
            for (CreditCard card : serverOnlyEntities) {
                queryParams.clear();
                card.setRemoteId(card.getRemoteId());
                card.setAccountId(getDao().getCurrentAccountId());
                queryParams.put("account_id", new SelectArg(card.getAccountId()));
                queryParams.put("remote_id", new SelectArg(card.getRemoteId()));
                // Looking up by account and remote id lets a card stored earlier keep its local
                // id, so createOrUpdate below updates that row instead of inserting a second one.
                List<CreditCard> existed = getDao().queryForFieldValues(queryParams);
                if (!Utilities.isNullOrEmpty(existed)) {
                    card.setLocalId(existed.get(0).getLocalId());
                }
                getDao().createOrUpdate(card);
            }
        }
    }

}
