/*
 * Base OrmLite DAO for this project, adding account scoping, lookup by remote id and logging of
 * every delete. The current account id is read from LoginManager via Injector on each call.
 * initialize stores the context, and BookingDataBaseHelper.getDao calls it. SelectHelper collects
 * field filters and always adds the current account before it runs an AND query through
 * queryForFieldValues.
 */
package com.valmelia.booking.lib.store.database;

import android.content.Context;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MagentaBaseDao<T, ID> extends BaseDaoImpl<T, ID> {
    private static final String TAG = StringUtilities.tag(MagentaBaseDao.class);

    /**
     * Set by initialize rather than the constructor, so it is null until then.
     */
    private Context context;

    public MagentaBaseDao(Class<T> dataClass) throws SQLException {
        super(dataClass);
    }

    public MagentaBaseDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public MagentaBaseDao(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public void initialize(Context context) {
        this.context = context;
    }

    public void createOrUpdateAll(List<T> entities) throws SQLException {
        // A null or empty list is a no-op; otherwise each entity is upserted one by one.
        if (!Utilities.isNullOrEmpty(entities)) {
            for (T entity : entities) {
                createOrUpdate(entity);
            }
        }
    }

    public List<T> queryAllForCurrentAccount() throws SQLException {
        // Returns every row whose account_id equals the logged-in user's profile code.
        return queryForEq("account_id", new SelectArg(getCurrentAccountId()));
    }

    public int getCurrentAccountId() {
        return currentAccountId(context);
    }

    public static int currentAccountId(Context context) {
        // Resolved through the injector on every call; the context argument is not used.
        LoginManager loginManager = Injector.getInstance().inject(LoginManager.class);
        return loginManager.getCurrentUser().getProfile().code();
    }

    @Override
    public int delete(T data) throws SQLException {
        // Each delete override logs its target, then delegates unchanged.
        ApplicationLog.i(TAG, "Delete " + data);
        return super.delete(data);
    }

    @Override
    public int deleteById(ID id) throws SQLException {
        ApplicationLog.i(TAG, "Delete " + getDataClass() + " by id " + id);
        return super.deleteById(id);
    }

    @Override
    public int delete(Collection<T> datas) throws SQLException {
        ApplicationLog.i(TAG, "Delete " + getDataClass() + " by from list " + datas);
        return super.delete(datas);
    }

    @Override
    public int deleteIds(Collection<ID> ids) throws SQLException {
        ApplicationLog.i(TAG, "Delete " + getDataClass() + " by from list by id " + ids);
        return super.deleteIds(ids);
    }

    @Override
    public int delete(PreparedDelete<T> preparedDelete) throws SQLException {
        ApplicationLog.i(TAG, "Delete " + getDataClass() + " by query " + preparedDelete);
        return super.delete(preparedDelete);
    }

    public SelectHelper<T> createSelectHelper() {
        return new SelectHelper<T>(this);
    }

    public T queryByRemote(ID remoteId) throws SQLException {
        // If several rows share a remote id, the first returned is used; no rows gives null.
        List<T> results = queryForEq("remote_id", new SelectArg(remoteId));

        if (!Utilities.isNullOrEmpty(results)) {
            return results.get(0);
        } else {
            return null;
        }
    }

    public ID localIdByRemote(ID remoteId) throws SQLException {
        T result = queryByRemote(remoteId);
        // extractId gives the local primary key of the matched row, or null if none matched.
        return result != null ? extractId(result) : null;
    }

    public long countOf(int accountId) throws SQLException {
        QueryBuilder<T, ID> builder = queryBuilder();
        // Counts for the given account, not the current one.
        return builder.where().eq("account_id", accountId).countOf();
    }

    public static class SelectHelper<T> {
        private MagentaBaseDao<T, ?> dao;

        private Map<String, Object> queryParams = new HashMap<String, Object>();

        private SelectHelper(MagentaBaseDao<T, ?> dao) {
            this.dao = dao;
        }

        public SelectHelper<T> param(String field, Object value) {
            // Plain values are wrapped in SelectArg and existing SelectArgs are kept; setting a
            // field again replaces its earlier value.
            queryParams.put(field, !(value instanceof SelectArg) ? new SelectArg(value) : value);
            return this;
        }

        public Map<String, Object> create() {
            // Always overwrites account_id with the current account, so a caller's own account_id
            // filter is replaced.
            queryParams.put("account_id", new SelectArg(dao.getCurrentAccountId()));
            return queryParams;
        }

        public List<T> query() throws SQLException {
            // queryForFieldValues requires every field in the map to match, combined with AND.
            return dao.queryForFieldValues(create());
        }
    }
}
