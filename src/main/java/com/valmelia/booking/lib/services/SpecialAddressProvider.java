/*
 * Reads and writes special address rows through one database helper, each row tagged by a type
 * column for favourite, meeting place or recent. Favourites and meeting places are sorted
 * case-insensitively by alias, and meeting places are then grouped into airports, stations or
 * per-type groups. Recent addresses have favourites filtered out, are ordered newest first by the
 * usage time held in specData, and are capped at a fixed count. Writes happen through
 * postRecentAddress, which creates or advances one recent row per address string, and through
 * recalculateRecentForAddress, which either replays stored stops through it or deletes recent
 * rows.
 */
package com.valmelia.booking.lib.services;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.view.adapters.ConcreteAddressGroup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Provider special address results: favourite addresses, recent addresses and meeting places(stations, airports, other)
 */
public class SpecialAddressProvider {

    private static final String TAG = StringUtilities.tag(SpecialAddressProvider.class);

    /**
     * Upper bound on how many recent addresses getRecentAddresses returns.
     */
    private static final int RECENT_COUNT = 6;

    private BookingDataBaseHelper dataBaseHelper;

    public SpecialAddressProvider(BookingDataBaseHelper dataBaseHelper) {
        this.dataBaseHelper = dataBaseHelper;
    }

    private MagentaBaseDao<SpecialAddress, Long> getDao() throws SQLException {
        return dataBaseHelper.getDao(SpecialAddress.class);
    }

    /**
     * Get last addresses ordered by access time
     *
     * @return last addresses ordered by access time
     * @throws SQLException
     */
    public List<SpecialAddress> getRecentAddresses() throws SQLException {
        // type 3: recent address
        List<SpecialAddress> recents = querySpecialAddressByType(3);
        // A recent entry is dropped when its address string equals that of any favourite, so the
        // same address is not shown in both lists.
        List<SpecialAddress> favourites = getFavorites();

        // remove all favourite addresses
        Iterator<SpecialAddress> i = recents.iterator();
        // The break after remove is needed because calling remove twice for one element would
        // throw IllegalStateException.
        while (i.hasNext()) {
            SpecialAddress recent = i.next();

            for (SpecialAddress favourite : favourites) {
                if (recent.getAddress().equals(favourite.getAddress())) {
                    i.remove();
                    break;
                }
            }
        }

        // The comparison is negated, so higher usage times come first: 500 sorts before 300.
        Collections.sort(recents, new Comparator<SpecialAddress>() {
            @Override
            public int compare(SpecialAddress lhs, SpecialAddress rhs) {
                long lhsTime = lhs.getSpecDataAsLong();
                long rhsTime = rhs.getSpecDataAsLong();
                return -Long.valueOf(lhsTime).compareTo(rhsTime);
            }
        });

        // The result is a view over the sorted list: ten recents yield the first six, and three
        // recents yield all three.
        return recents.subList(0, Math.min(recents.size(), RECENT_COUNT));
    }

    /**
     * Sorting by alias before grouping keeps each group's list in alias order, since addresses are
     * appended in that order. The HashMap gives no order between groups.
     */
    public Map<ConcreteAddressGroup, List<SpecialAddress>> getMeetingPlaces() throws SQLException {
        // type 2: meeting place
        List<SpecialAddress> meetingPlaces = querySpecialAddressByType(2);
        Collections.sort(meetingPlaces, new SpecialAddressComparator());
        return groupMeetingPlaces(meetingPlaces);

    }


    /**
     * Returns ordered by name list of account favorite addresses.
     */
    public List<SpecialAddress> getFavorites() throws SQLException {
        // type 1: favourite address
        List<SpecialAddress> favorites = querySpecialAddressByType(1);
        Collections.sort(favorites, new SpecialAddressComparator());
        return favorites;
    }

    /**
     * Returns favorite address with address id = id
     */
    public SpecialAddress getFavoriteById(Long id) throws SQLException {
        // Scans the sorted favourites linearly and compares the address ref's remote id with
        // equals, returning null when none matches.
        List<SpecialAddress> favorites = getFavorites();
        for (SpecialAddress address : favorites) {
            if (address.getAddressRef().getRemoteId().equals(id)) {
                return address;
            }
        }
        return null;
    }

    /**
     * For an address without alias, a recent entry is posted once per stored stop with that
     * address string, using the stop's remote id as usage time; otherwise matching rows of type 3
     * for the current account are deleted.
     */
    public void recalculateRecentForAddress(Address address) throws SQLException {
        // Each stop posts its remote id as the usage time, and postRecentAddress keeps only the
        // largest. When no stops match, nothing is posted and any existing recent rows stay.
        if (isAddressCanBeRecent(address)) {
            MagentaBaseDao<BookingStop, Long> stopDao = dataBaseHelper.getDao(BookingStop.class);
            List<BookingStop> stops = stopDao.createSelectHelper().param("address", address.getAddress()).query();
            for (BookingStop stop : stops) {
                postRecentAddress(address, stop.getRemoteId());
            }
        } else {
            MagentaBaseDao<SpecialAddress, Long> dao = getDao();
            DeleteBuilder<SpecialAddress, Long> deleteBuilder = dao.deleteBuilder();
            // The address string is bound through a SelectArg instead of being written into the
            // SQL text.
            deleteBuilder.where()
                    .eq("address_str", new SelectArg(address.getAddress()))
                    .and().eq("account_id", dao.getCurrentAccountId())
                    .and().eq("type", 3);
            deleteBuilder.delete();
        }
    }

    /**
     * The lookup filters on type and address string only, and the first match is taken. A new row
     * stores the usage time; an existing row is updated only for a later time. For example, a
     * stored 100 becomes 150, but stays 100 when 90 is posted. Database errors are logged and
     * swallowed.
     */
    public void postRecentAddress(Address address, long usageTime) {
        try {
            if (isAddressCanBeRecent(address)) {
                // Working on a copy keeps the caller's address intact while remote and address ids
                // are cleared for the stored row.
                address = new Address(address);
                address.setRemoteId(null);
                address.setAddrId(null);

                MagentaBaseDao<SpecialAddress, Long> dao = getDao();
                SpecialAddress frequent = null;
                List<SpecialAddress> frequencies = dao.createSelectHelper().param("type", 3).param("address_str", address.getAddress()).query();
                if (!Utilities.isNullOrEmpty(frequencies)) {
                    frequent = frequencies.get(0);
                }

                if (frequent == null) {
                    frequent = new SpecialAddress();
                    frequent.setAddressRef(address);
                    frequent.setAccountId(dao.getCurrentAccountId());
                    frequent.setSpecialAddressType(3);
                    frequent.setSpecData(String.valueOf(usageTime));
                    dao.create(frequent);
                } else if (frequent.getSpecDataAsLong() < usageTime) {
                    frequent.setSpecData(String.valueOf(usageTime));
                    dao.update(frequent);
                }
            }
        } catch (SQLException ex) {
            ApplicationLog.e(TAG, "can't post new recent address", ex);
        }
    }

    /**
     * Only addresses with a null or empty alias count as recent; aliased addresses are treated as
     * favourites.
     */
    private boolean isAddressCanBeRecent(Address address) {
        return StringUtilities.isNullOrEmpty(address.getAlias());
    }

    private List<SpecialAddress> querySpecialAddressByType(int type) throws SQLException {
        return getDao().createSelectHelper().param("type", type).query();
    }

    /**
     * A null alias is treated as an empty string, so it sorts before every named alias, and
     * lower-casing in English makes the order case-insensitive.
     */
    private static class SpecialAddressComparator implements Comparator<SpecialAddress> {

        @Override
        public int compare(SpecialAddress lhs, SpecialAddress rhs) {
            String alias1 = lhs.getAlias();
            String alias2 = rhs.getAlias();

            alias1 = alias1 == null ? "" : alias1.toLowerCase(Locale.ENGLISH);
            alias2 = alias2 == null ? "" : alias2.toLowerCase(Locale.ENGLISH);

            return alias1.compareTo(alias2);
        }
    }

    /**
     * Airports and stations go into fixed groups. Any other special place type reuses a key
     * already in the map with the same meeting place id, or else gets a new group named after the
     * place type name. Each address therefore costs a scan over the current keys.
     */
    private Map<ConcreteAddressGroup, List<SpecialAddress>> groupMeetingPlaces(List<SpecialAddress> ungrouped) {
        Map<ConcreteAddressGroup, List<SpecialAddress>> grouped = new HashMap<>();
        for (SpecialAddress sa : ungrouped) {
            ConcreteAddressGroup group = null;
            // special place type 22 is an airport, 0 a station, anything else gets its own group
            if (sa.getAddressRef().getSpecialPlaceType() == Address.AIRPORT) {
                group = ConcreteAddressGroup.AIRPORTS;
            } else if (sa.getAddressRef().getSpecialPlaceType() == Address.STATION) {
                group = ConcreteAddressGroup.STATIONS;
            } else {

                for (ConcreteAddressGroup candidate : grouped.keySet()) {
                    if (candidate.getMeetingPlaceId() == sa.getAddressRef().getSpecialPlaceType()) {
                        group = candidate;
                        break;
                    }
                }
                if (group == null) {
                    Address addressRef = sa.getAddressRef();
                    group = new ConcreteAddressGroup(addressRef.getSpecialPlaceTypeName(), 0);
                    group.setMeetingPlaceId(addressRef.getSpecialPlaceType());
                }
            }

            // Fills the group's name from the first address placed in it when the group has no
            // name yet.
            if (StringUtilities.isNullOrEmpty(group.getGroupName())) {
                group.setName(sa.getAddressRef().getSpecialPlaceTypeName());
            }

            // Creates the list the first time a group is seen, then appends the address.
            List<SpecialAddress> forGroup = grouped.get(group);
            if (forGroup == null) {
                forGroup = new ArrayList<>();
                grouped.put(group, forGroup);
            }
            forGroup.add(sa);
        }

        return grouped;
    }
}
