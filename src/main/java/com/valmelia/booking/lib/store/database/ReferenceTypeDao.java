/*
 * Data access object for ReferenceType rows. It inherits connection handling and the
 * current-account lookup from MagentaBaseDao and adds one filtered query.
 */
package com.valmelia.booking.lib.store.database;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.valmelia.booking.lib.model.ReferenceType;
import com.valmelia.booking.lib.store.database.ObjectMapping.ReferenceTypeMapping;

import java.sql.SQLException;
import java.util.List;

public class ReferenceTypeDao extends MagentaBaseDao<ReferenceType, Long> {

    public ReferenceTypeDao(Class<ReferenceType> dataClass) throws SQLException {
        super(dataClass);
    }

    public ReferenceTypeDao(ConnectionSource connectionSource, Class<ReferenceType> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public ReferenceTypeDao(ConnectionSource connectionSource, DatabaseTableConfig<ReferenceType> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Returns the reference types whose status is CURRENT and whose account id equals
     * getCurrentAccountId(), ordered by local id ascending. If none match, the list is empty.
     */
    public List<ReferenceType> queryActiveReferenceTypes() throws SQLException {
        QueryBuilder<ReferenceType, Long> qb = queryBuilder();
        qb.orderBy(ObjectMapping.COLUMN_LOCAL_ID, true);

        Where<ReferenceType, Long> where = qb.where();
        where.eq(ReferenceTypeMapping.COLUMN_STATUS, ReferenceType.Status.CURRENT).and().eq(ObjectMapping.COLUMN_ACCOUNT_ID, new SelectArg(getCurrentAccountId()));

        return qb.query();
    }
}
