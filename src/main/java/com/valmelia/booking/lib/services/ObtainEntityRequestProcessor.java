/*
 * Syncs one storable entity type. A subclass supplies the server list, the base reads all local
 * rows through the type's DAO, and MergeProcessor combines both lists inside one database
 * transaction. obtain returns the merger's count and logs how long each step took. Communication
 * and SQL failures are logged and return 0 instead of an exception.
 */
package com.valmelia.booking.lib.services;

import android.content.Context;

import com.j256.ormlite.misc.TransactionManager;
import com.valmelia.booking.lib.exception.CommunicationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.IStorable;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.services.merge.MergeProcessor;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;
import com.valmelia.booking.lib.utils.ApplicationClock;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class ObtainEntityRequestProcessor<T extends IStorable> {

	/**
	 * Static and shared by all subclasses, so each construction overwrites it.
	 */
	private static String TAG = StringUtilities.tag(ObtainEntityRequestProcessor.class);

	private WsClient client;
	private BookingDataBaseHelper helper;
	private MergeProcessor mergeProcessor;

	private Class<T> clazz;

	protected ObtainEntityRequestProcessor(Context context, WsClient client, BookingDataBaseHelper helper,
			Class<T> clazz) {
		this.helper = helper;
		this.client = client;
		this.clazz = clazz;

		mergeProcessor = new MergeProcessor(context, helper);
		// the shared tag is replaced with one naming the concrete subclass
		TAG = StringUtilities.tag(getClass());
	}

	/**
	 * The cast through wildcard types turns the helper's DAO into the typed MagentaBaseDao, and it
	 * throws ClassCastException if the helper returns another DAO class.
	 */
	private MagentaBaseDao<T, ?> getDao() throws SQLException {
		return (MagentaBaseDao<T, ?>) (MagentaBaseDao<?, ?>) getHelper().getDao(clazz);
	}

	public int obtain() {
		int i = 0;
		try {
			ApplicationClock.ProfilerMarker marker = ApplicationClock.getInstance().createMarker();
			ApplicationLog.d(TAG, "start sync tack");


			marker.mark();
			long start = marker.getLastMark();
			
			// The server fetch runs before the database read and outside the transaction, so a
			// CommunicationException leaves the database untouched.
			final List<T> fromServer = obtainFromServer();
			ApplicationLog.d(TAG, "obtained from server in " + marker.mark() + "ms");
			final List<T> fromDb = obtainFromDb();
			ApplicationLog.d(TAG, "obtained from DB in " + marker.mark() + "ms");
			
			// The merge runs in one transaction, so an exception from it rolls back all its writes
			// and reaches the SQLException handler.
			Integer res = TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Integer>() {
				
				@Override
				public Integer call() throws Exception {
					return mergeProcessor.merge(clazz, fromDb, fromServer);
				}
			});
			ApplicationLog.d(TAG, "merged with DB in " + marker.mark() + "ms. Total sync time: "+(marker.getLastMark() - start));
			
			// A null merge result leaves the count at 0.
			if(res != null)
				i = res;
		} catch (CommunicationException ce) {
			ApplicationLog.w(TAG, "Couldn't obtain entities from server", ce);
		} catch (SQLException sqle) {
			ApplicationLog.w(TAG, "Error occurred on saving entities in database", sqle);
		} 		
		return i;
	}

	protected WsClient getClient() {
		return client;
	}

	public BookingDataBaseHelper getHelper() {
		return helper;
	}

	protected List<T> obtainFromDb() throws SQLException {
		// A null DAO gives an empty local list instead of an error.
		return getDao() != null ? getDao().queryForAll() : Collections.<T>emptyList();
	}

	/**
	 * Subclasses return the full server list; throwing CommunicationException makes obtain return
	 * 0.
	 */
	protected abstract List<T> obtainFromServer() throws CommunicationException;
	
}
