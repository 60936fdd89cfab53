/*
 * Copies aliases from favourite addresses onto other addressable objects whose address text
 * matches exactly. One constructor builds an address-to-favourite map for in-memory correction
 * through correct. The other keeps a stop DAO for updating stored stops through correctStops. Each
 * instance serves only one of the two modes, because the other mode's field stays null.
 */
package com.valmelia.booking.lib.services.merge;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.valmelia.booking.lib.model.Addressable;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AddressCorrector
{
    private Map<String, Addressable> addressToFavoriteMap;

    private MagentaBaseDao<BookingStop, Long> stopDao;

    public AddressCorrector(Collection<? extends Addressable> favourites)
    {
        addressToFavoriteMap = new HashMap<String, Addressable>();
        for (Addressable favourite : favourites)
        {
            // When two favourites share an address, the later one in iteration order replaces the
            // earlier one.
            addressToFavoriteMap.put(favourite.getAddress(), favourite);
        }
    }

    public AddressCorrector(MagentaBaseDao<BookingStop, Long> stopDao)
    {
        this.stopDao = stopDao;
    }

    public void correct(Collection<? extends Addressable> forCorrection)
    {
        for (Addressable correctMeIfNeed : forCorrection)
        {
            Addressable favourite = addressToFavoriteMap.get(correctMeIfNeed.getAddress());
            // Objects with no matching favourite keep their current alias.
            if (favourite != null)
            {
                correctMeIfNeed.setAlias(favourite.getAlias());
            }
        }
    }

    public int correctStops(Addressable favourite) throws SQLException
    {
        // Instances built from favourites have no DAO and are rejected here.
        if (stopDao == null)
        {
            throw new IllegalArgumentException();
        }
        String alias = favourite.getAlias();
        String address = favourite.getAddress();
        UpdateBuilder<BookingStop, Long> updateBuilder = stopDao.updateBuilder();
        // Sets the alias on every stop with the same address and account id, with SelectArg
        // binding the values as query arguments. A null alias clears the column.
        updateBuilder.updateColumnValue("alias", new SelectArg(alias)).
                where().eq("address", new SelectArg(address)).and().eq("account_id", new SelectArg(favourite.getAccountId()));
        // Returns the number of rows changed, which AddressMerger adds up to decide whether
        // bookings count as updated.
        return updateBuilder.update();
    }
}
