/*
 * Reloads the reference data a booking needs before it can be created. A bit mask from the request
 * picks which parts the single combined server request asks for. Each returned collection is then
 * merged with the matching stored rows through mergeLoadedData, and a Loader turns database read
 * errors into an empty stored list. At the end the sync statistic records that reference types
 * were synced, if they were requested, and no bundle is returned.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.DataNotConsistenceForBookingCreationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.BookingProperty;
import com.valmelia.booking.lib.model.BookingService;
import com.valmelia.booking.lib.model.Contact;
import com.valmelia.booking.lib.model.Everything;
import com.valmelia.booking.lib.model.IStorable;
import com.valmelia.booking.lib.model.ReferenceType;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.network.http.request.EverythingRequest;
import com.valmelia.booking.lib.services.BookingPropertiesProvider;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.services.ObtainEverythingRequestProcessor;
import com.valmelia.booking.lib.services.merge.MergeProcessor;
import com.valmelia.booking.lib.services.sync.SyncStatistic;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.BookingServiceDao;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;
import com.valmelia.booking.lib.store.database.ReferenceTypeDao;
import com.valmelia.booking.lib.utils.Closure;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LoadDataAndCreateBookingOperation implements RequestService.Operation {

	private static final String TAG = StringUtilities.tag(LoadDataAndCreateBookingOperation.class);

	@Inject
	private BookingDataBaseHelper dataBaseHelper;

    @Inject
    private LoginManager loginManager;

    @Inject
    private BookingPropertiesProvider propertiesProvider;

	@Override
	public Bundle execute(WsClient wsClient, Context context, Request request) throws BookingException {
		EverythingRequest.Builder builder = new EverythingRequest.Builder();
		// The request is authenticated with the current user's credentials, so a logged-in user is
		// required.
		builder.authenticationInfo(loginManager.getCurrentUser().getAuthenticationInfo());
		// Each flag in the mask adds one section to the request. For example, a mask with the
		// SERVICES and REFERENCES bits set asks only for services and reference types.
		int mask = request.getInt("mask_key");
		if ((mask & DataNotConsistenceForBookingCreationException.SERVICES) != 0) {
			builder.requestServices();
		}
		if ((mask & DataNotConsistenceForBookingCreationException.PAYMENT) != 0) {
			builder.requestBookingSettings();
		}
		if ((mask & DataNotConsistenceForBookingCreationException.REFERENCES) != 0) {
			builder.requestReferenceTypes(EverythingRequest.Builder.createRequest());
		}
		// The profile is requested whenever either of the two lowest mask bits is set.
		if ((mask & 3) != 0) {
			builder.requestProfile();
		}
		EverythingRequest req = builder.build();
		// Only the first element of the response data is read below, so the response must contain
		// at least one element.
		List<Everything> everythingResponse = wsClient.getEverything(req).getData();
		// Reference types are merged against every stored reference type of the current account.
		mergeLoadedData(context, ReferenceType.class, everythingResponse.get(0).getReferenceTypes(), new Loader<ReferenceType>() {

			@Override
			protected List<ReferenceType> doLoad() throws SQLException {
				return ((ReferenceTypeDao) dataBaseHelper.getDao(ReferenceType.class)).queryAllForCurrentAccount();
			}
		}, null);
		// Services are merged against the stored active services only. The closure marks each
		// incoming service active before the merge.
		mergeLoadedData(context, BookingService.class, everythingResponse.get(0).getServices(), new Loader<BookingService>() {

			@Override
			protected List<BookingService> doLoad() throws SQLException {
				return ((BookingServiceDao) dataBaseHelper.getDao(BookingService.class)).queryActiveServices();
			}
		}, new Closure() {
			@Override
			public void call(Object... objects) {
				((BookingService) objects[0]).setActive(true);
			}
		});
		// Contacts and settings merge against an empty DB list, so every server item is passed to
		// the merge as if new. A response without the profile has no contact to merge.
		Contact contact = everythingResponse.get(0).getContact();
		mergeLoadedData(context, Contact.class, contact != null ? Arrays.asList(contact) : Collections.<Contact>emptyList(), new Loader<Contact>() {

			@Override
			protected List<Contact> doLoad() throws SQLException {
				return Collections.emptyList();
			}
		}, null);
		mergeLoadedData(context, BookingProperty.class, everythingResponse.get(0).getSettings(), new Loader<BookingProperty>() {

			@Override
			protected List<BookingProperty> doLoad() throws SQLException {
				return Collections.emptyList();
			}
		}, null);
        // The reference-sync flag is set only when reference types were part of this request.
        SyncStatistic syncStatistic = ObtainEverythingRequestProcessor.getSyncStatistic(loginManager);
        if(req.isReferenceTypeRequested()) {
            syncStatistic.setReferenceSyncDone(true);
        }

		// Callers get no result bundle.
		return null;
	}

	/**
	 * A null or empty server list skips the whole step, including the database load, so stored
	 * data stays unchanged. Otherwise each item first gets the optional closure and then the
	 * current account id, and the merge runs against the loader's list. An SQLException from the
	 * merge is logged and dropped.
	 */
	private <T extends IStorable> void mergeLoadedData(Context context, Class<T> clazz, List<T> fromServer, Loader<T> dbLoader, Closure closure) {
		if (!Utilities.isNullOrEmpty(fromServer)) {
			int accountId = MagentaBaseDao.currentAccountId(context);
			for (T object: fromServer) {
				if (closure != null) closure.call(object);
				object.setAccountId(accountId);
			}

			try {
				MergeProcessor p = new MergeProcessor(context, dataBaseHelper);
				p.merge(clazz, dbLoader.loadFromDb(), fromServer);
			} catch (SQLException e) {
				ApplicationLog.e(TAG, "can't merge entities", e);
			}
		}
	}

	/**
	 * Wraps the database side of a merge. An SQLException from doLoad becomes an empty list, so
	 * the merge then treats every server item as new.
	 */
	private abstract static class Loader<T> {
		public List<T> loadFromDb() {
			List<T> list;
			try {
				list = doLoad();
			} catch (SQLException e) {
				ApplicationLog.e(TAG, "can't load data from db", e);
				list = Collections.emptyList();
			}
			return list;
		}
		protected abstract List<T> doLoad() throws SQLException;
	}
}
