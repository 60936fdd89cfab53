/*
 * Starts a background request service once for each distinct request and routes its result back to
 * callbacks on the main thread. Each request in progress maps to a RequestReceiver, which is
 * placed in the intent that starts the service. A second execute call for an equal request joins
 * the existing receiver instead of starting the service again. When the result arrives, the
 * receiver can keep it in the memory cache, drops itself from the in-progress map and hands the
 * result to each weakly held callback. notifyListener then turns the result code and error type
 * into one callback method.
 */
package com.valmelia.booking.lib.network.datadroid.requestmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.utils.LruCache;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class RequestManager {

	/**
	 * Stored under RECEIVER_EXTRA_ERROR_TYPE when the result code is RequestService.ERROR_CODE;
	 * notifyListener picks the callback method by this value.
	 */
	public static final int ERROR_TYPE_COMMUNICATION = 1;
	public static final int ERROR_TYPE_CUSTOM = 2;
	/**
	 * These bundle keys are also written by RequestService's failure senders, so both sides must
	 * use the same strings.
	 */
	public static final String RECEIVER_EXTRA_ERROR_TYPE = "com.dalmerio.booking.android.extra.error_type";
	public static final String RECEIVER_EXTRA_COMMUNICATION_ERROR = "com.dalmerio.booking.android.extra.communication_error";
	public static final String RECEIVER_EXTRA_CUSTOM_ERROR = "com.dalmerio.booking.android.extra.custom_error";

	private static final String TAG = StringUtilities.tag(RequestManager.class);

	private final Context mContext;
	private final Class<? extends RequestService> mRequestService;
	/**
	 * Keyed by Request equality, so equal requests share one receiver. An entry is added in
	 * execute and removed when the result arrives, which is what isRequestInProgress reports.
	 */
	private final HashMap<Request, RequestReceiver> mRequestReceiverMap;
	/**
	 * Holds finished results for callListenerWithCachedData; built with 30 as its size argument.
	 */
	private final LruCache<Request, RequestResult> mMemoryCache;

	private final class RequestReceiver extends ResultReceiver {

		private final Request mRequest;
		private final Set<ListenerHolder> mListenerHolderSet;
		private boolean mMemoryCacheEnabled;

		RequestReceiver(Request request) {
			// Binding the receiver to the main looper makes onReceiveResult, and so every
			// callback, run on the main thread whichever thread the service sends from.
			super(new Handler(Looper.getMainLooper()));
			this.mRequest = request;
			// The set is synchronized and is also locked explicitly, so the iteration in
			// onReceiveResult cannot overlap an add or a remove.
			this.mListenerHolderSet = Collections.synchronizedSet(new HashSet<ListenerHolder>());
			// Taken from the first request; a later execute call for an equal request can only
			// turn caching on, through enableMemoryCache.
			this.mMemoryCacheEnabled = request.isMemoryCacheEnabled();
			// Drops any result cached from an earlier run, so it is not delivered as the result of
			// this new run.
			mMemoryCache.remove(request);
		}

		void enableMemoryCache() {
			this.mMemoryCacheEnabled = true;
		}

		void addListenerHolder(ListenerHolder listenerHolder) {
			synchronized (mListenerHolderSet) {
				this.mListenerHolderSet.add(listenerHolder);
			}
		}

		void removeListenerHolder(ListenerHolder listenerHolder) {
			synchronized (mListenerHolderSet) {
				this.mListenerHolderSet.remove(listenerHolder);
			}
		}

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			// The result is cached first, but notifyListener removes the entry after each live
			// listener. With one live listener the cache ends empty. If every callback has been
			// collected, the entry stays for a later callListenerWithCachedData.
			if (mMemoryCacheEnabled) {
				mMemoryCache.put(mRequest, new RequestResult(resultCode, resultData));
			}
			// The request leaves the in-progress map before callbacks run, so a callback that
			// calls execute again starts a fresh run instead of joining this finished one.
			mRequestReceiverMap.remove(mRequest);
			synchronized (mListenerHolderSet) {
				for (ListenerHolder listenerHolder : mListenerHolderSet) {
					listenerHolder.onRequestFinished(mRequest, resultCode, resultData);
				}
			}
		}

	}

	private final class ListenerHolder {

		/**
		 * A weak reference keeps an outstanding request from keeping its callback alive; a
		 * callback collected before delivery gets nothing.
		 */
		private final WeakReference<RequestCallback> mListenerRef;
		private final int mHashCode;

		ListenerHolder(RequestCallback listener) {
			this.mListenerRef = new WeakReference<RequestCallback>(listener);
			// equals compares only this value, so a new holder built around the same callback
			// matches the stored one. removeRequestCallback depends on this to find the holder it
			// removes.
			this.mHashCode = listener.hashCode() + 31;
		}

		void onRequestFinished(Request request, int resultCode, Bundle resultData) {
			mRequestReceiverMap.remove(request);
			RequestCallback listener = mListenerRef.get();
			notifyListener(request, resultCode, resultData, listener);
		}

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if ((o instanceof ListenerHolder)) {
				ListenerHolder oHolder = (ListenerHolder) o;
				if (mListenerRef != null && oHolder.mListenerRef != null && mHashCode == oHolder.mHashCode) {
					result = true;
				}
			}
			return result;
		}

		@Override
		public int hashCode() {
			return mHashCode;
		}

	}


	protected RequestManager(Context context, Class<? extends RequestService> requestService) {
		// The application context is used so the manager does not hold the caller's context; it is
		// only used to start the service.
		this.mContext = context.getApplicationContext();
		this.mRequestService = requestService;
		this.mRequestReceiverMap = new HashMap<Request, RequestReceiver>();
		this.mMemoryCache = new LruCache<Request, RequestResult>(30);
	}

	/**
	 * A null listener is ignored. A listener can only join a request that is already in progress;
	 * for any other request it is dropped with a warning.
	 */
	public final void addRequestCallback(RequestCallback listener, Request request) {
		if (listener != null) {
			if (request == null) {
				throw new IllegalArgumentException("Request cannot be null.");
			}

			RequestReceiver requestReceiver = mRequestReceiverMap.get(request);
			if (requestReceiver == null) {
				 ApplicationLog.w(TAG, "You tried to add a listener to a non-existing request.");
			} else {
				requestReceiver.addListenerHolder(new ListenerHolder(listener));
			}
		}
	}

	public final void removeRequestCallback(RequestCallback callback) {
		// A null request means the callback is detached from every request in progress.
		removeRequestCallback(callback, null);
	}

	public final void removeRequestCallback(RequestCallback callback, Request request) {
		if (callback != null) {
			// This temporary holder matches the stored one through equals and hashCode; it is
			// never registered itself.
			ListenerHolder holder = new ListenerHolder(callback);
			if (request != null) {
				RequestReceiver requestReceiver = mRequestReceiverMap.get(request);
				if (requestReceiver != null) {
					requestReceiver.removeListenerHolder(holder);
				}
			} else {
				for (RequestReceiver requestReceiver : mRequestReceiverMap.values()) {
					requestReceiver.removeListenerHolder(holder);
				}
			}
		}
	}

	public final boolean isRequestInProgress(Request request) {
		return mRequestReceiverMap.containsKey(request);
	}

	public final void callListenerWithCachedData(RequestCallback listener, Request request) {
		if (request == null) {
			throw new IllegalArgumentException("Request cannot be null.");
		}

		// Delivers only when the request has caching on and the cache holds it. A successful
		// delivery also removes the entry through notifyListener, so one cached result reaches one
		// listener.
		if (listener != null && request.isMemoryCacheEnabled() && mMemoryCache.hasInCache(request)) {
			RequestResult cachedResult = mMemoryCache.get(request);
			if (cachedResult != null) {
				notifyListener(request, cachedResult.getResultCode(), cachedResult.getResultData(), listener);
			} else {
				listener.onRequestCommunicationError(request, new BookingException("Unknown error"));
			}
			// After the cached delivery, the listener is also detached from every request still in
			// progress.
			removeRequestCallback(listener);
		}
	}

	public final void execute(Request request, RequestCallback listener) {
		if (request == null) {
			throw new IllegalArgumentException("Request cannot be null.");
		}

		// An equal request is already running, so the listener joins it and the service is not
		// started a second time.
		if (mRequestReceiverMap.containsKey(request)) {
			ApplicationLog.d(TAG, "This request is already in progress. Adding the new listener to it.");
			addRequestCallback(listener, request);
			if (request.isMemoryCacheEnabled()) {
				mRequestReceiverMap.get(request).enableMemoryCache();
			}
		} else {
			ApplicationLog.d(TAG, "Creating a new request and adding the listener to it.");
			RequestReceiver requestReceiver = new RequestReceiver(request);
			// The receiver must be in the map before addRequestCallback, which only attaches to
			// existing entries; otherwise the first listener would be dropped.
			mRequestReceiverMap.put(request, requestReceiver);
			addRequestCallback(listener, request);
			Intent intent = new Intent(mContext, mRequestService);
			// The receiver travels inside the intent, and the service sends the result back
			// through it.
			intent.putExtra(RequestService.INTENT_EXTRA_RECEIVER, requestReceiver);
			intent.putExtra(RequestService.INTENT_EXTRA_REQUEST, request);
			mContext.startService(intent);
		}
	}

	private void notifyListener(Request request, int resultCode, Bundle resultData, RequestCallback listener) {
		if (listener != null) {
			// The error type selects the callback. An unknown type calls no callback, but the
			// cache entry is still removed below. Any code other than ERROR_CODE counts as
			// success.
			if (resultCode == RequestService.ERROR_CODE) {
				switch (resultData.getInt(RECEIVER_EXTRA_ERROR_TYPE)) {
					case ERROR_TYPE_COMMUNICATION: {
						BookingException ce = (BookingException) resultData.getSerializable(RECEIVER_EXTRA_COMMUNICATION_ERROR);
						listener.onRequestCommunicationError(request, ce);
						break;
					}
					case ERROR_TYPE_CUSTOM:
						listener.onRequestCustomError(request, (Throwable) resultData.getSerializable(RECEIVER_EXTRA_CUSTOM_ERROR));
						break;
				}
			} else {
				listener.onRequestFinished(request, resultData);
			}
			mMemoryCache.remove(request);
		}
	}

	/**
	 * Pairs a result code with its bundle so a finished result can be replayed from the memory
	 * cache.
	 */
	private final class RequestResult {

		private int resultCode;
		private Bundle resultData;

		private RequestResult(int resultCode, Bundle resultData) {
			this.resultCode = resultCode;
			this.resultData = resultData;
		}

		private int getResultCode() {
			return resultCode;
		}

		private Bundle getResultData() {
			return resultData;
		}
	}

	/**
	 * At most one of these methods runs for each delivered result, always on the main thread when
	 * called from a receiver.
	 */
	public interface RequestCallback extends EventListener {
		public void onRequestCommunicationError(Request request, BookingException error);
		public void onRequestCustomError(Request request, Throwable error);
		public void onRequestFinished(Request request, Bundle resultData);
	}


}
