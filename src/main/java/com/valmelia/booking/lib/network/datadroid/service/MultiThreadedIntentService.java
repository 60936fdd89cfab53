package com.valmelia.booking.lib.network.datadroid.service;

import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import roboguice.service.RoboService;

/**
 * Like an IntentService, but the start intents are handled on a small pool of worker threads, so
 * several requests run at once. The service stops itself once no intent is left in work.
 * RoboService injects the members of the concrete service in onCreate.
 */
public abstract class MultiThreadedIntentService extends RoboService {

	private static final int THREAD_COUNT = 3;

	private ExecutorService mExecutor;

	/**
	 * Intents handed to the pool and not finished yet, and the id of the latest start; both are
	 * guarded by this service.
	 */
	private int mRunningCount;
	private int mLastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		mExecutor = Executors.newFixedThreadPool(THREAD_COUNT);
	}

	@Override
	public void onStart(final Intent intent, int startId) {
		super.onStart(intent, startId);
		synchronized (this) {
			mRunningCount++;
			mLastStartId = startId;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					onHandleIntent(intent);
				} finally {
					onIntentHandled();
				}
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		return START_NOT_STICKY;
	}

	/**
	 * stopSelf with the latest start id does nothing when a newer start has already arrived.
	 */
	private synchronized void onIntentHandled() {
		mRunningCount--;
		if (mRunningCount == 0) {
			stopSelf(mLastStartId);
		}
	}

	@Override
	public void onDestroy() {
		mExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs on a worker thread, once for each start intent.
	 */
	protected abstract void onHandleIntent(Intent intent);
}
