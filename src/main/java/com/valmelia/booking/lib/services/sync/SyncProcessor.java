/*
 * Runs background synchronisation on a single-thread scheduler: once doWork is set, resume
 * schedules a SyncTask to run immediately and then again 30 seconds after each run ends.
 * launchSynchronisation sets doWork and starts the schedule, and
 * launchSynchronisationWithInitialDelay does the same 10 seconds later. pause cancels the schedule
 * and waits until the worker is idle, leaving doWork set so resume can restart it; postStop
 * cancels without waiting and clears doWork. Each SyncTask fetches everything through an
 * ObtainEverythingRequestProcessor and broadcasts which kinds of data changed. The doWork and
 * scheduledFuture fields are guarded by this object's monitor.
 */
package com.valmelia.booking.lib.services.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.services.ObtainEntityRequestProcessor;
import com.valmelia.booking.lib.services.ObtainEverythingRequestProcessor;
import com.valmelia.booking.lib.services.merge.EverythingMerger;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@Singleton
public class SyncProcessor {
    private static final String TAG = StringUtilities.tag(SyncProcessor.class);

    private Context context;

    /**
     * One worker thread, so sync runs never overlap and getActiveCount in doStop is either 0 or 1.
     */
    private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

    private BookingDataBaseHelper dbHelper;

    private WsClient client;

    /**
     * True from a launch until postStop; pause leaves it set so a later resume restarts the
     * schedule.
     */
    private boolean doWork = false;

    /**
     * Holds either the repeating sync schedule or a pending delayed launch; null means nothing is
     * scheduled.
     */
    private ScheduledFuture scheduledFuture;

    @Inject
    private SyncProcessor(Context context, WsClient client, BookingDataBaseHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
        this.client = client;
    }

    public synchronized void resume() {
        // Schedules only after a launch and only when nothing is pending, so repeated resume calls
        // never stack schedules.
        if (doWork && scheduledFuture == null) {
            SyncTask task = createSyncTask();
            // The delay counts from the end of one run, so a run taking 5 s starts the next one 35
            // s after the previous start.
            scheduledFuture = scheduler.scheduleWithFixedDelay(task, 0, 30, TimeUnit.SECONDS);
        }
    }

    public synchronized void launchSynchronisation() {
        if (!doWork) {
            // Drops any pending delayed launch so that resume sees null and installs the repeating
            // task.
            if (scheduledFuture != null) {
                scheduledFuture.cancel(true);
                scheduledFuture = null;
            }

            doWork = true;
            resume();
        }
    }

    /**
     * Defers launch by 10 seconds; the pending future is stored so pause or postStop can cancel it
     * before it fires, or while it waits for the lock, which leaves scheduledFuture null.
     */
    public synchronized void launchSynchronisationWithInitialDelay() {
        if (!doWork) {
            scheduledFuture = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (SyncProcessor.this) {
                        if (scheduledFuture != null) launchSynchronisation();
                    }
                }
            }, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * Blocks the caller until an in-progress sync finishes, without clearing doWork.
     */
    public void pause() {
        doStop(true);
    }

    /**
     * Stops without waiting for a running task, then clears doWork so resume does nothing until
     * the next launch.
     */
    public synchronized void postStop() {
        doStop(false);
        doWork = false;
    }

    /**
     * @param sync true if should wait when all active sync tasks will be executed or false otherwise;
     */
    private synchronized void doStop(boolean sync) {
        // With nothing scheduled it returns at once, even when sync is true.
        if (scheduledFuture != null) {
            // Passing true interrupts the worker if a run is in progress.
            scheduledFuture.cancel(true);
            scheduledFuture = null;


            // Polls every 500 ms until the single worker is idle, letting go of the lock meanwhile so
            // a delayed launch can finish; an interrupt is logged and the loop keeps waiting.
            while (sync && scheduler.getActiveCount() != 0) {
                try {
                    ApplicationLog.d(TAG, "Wait when sync processor finish active tasks");
                    wait(500);
                } catch (InterruptedException e) {
                    ApplicationLog.d(TAG, "interrupted", e);
                }
            }
        }
    }

    /**
     * Each call builds a fresh request processor and notificator, so each schedule gets its own
     * task.
     */
    public SyncTask createSyncTask() {
        return new SyncTask(context, client, dbHelper);
    }

    public static class SyncNotificator {
        private Context context;

        public SyncNotificator(Context context) {
            this.context = context;
        }

        public void sendBroadcastNotification() {
            sendBroadcastNotification(31);
        }

        public void sendBroadcastNotification(int updateResult) {
            Bundle extras = new Bundle();
            // Each extra is added only when its mask bit is set; a result of 0 still sends the
            // action broadcast, just with no extras.
            if ((updateResult & EverythingMerger.ADDRESS_MASK) != 0) {
                extras.putBoolean("com.dalmerio.booking.android.extra.address_updated", true);
            }

            if ((updateResult & EverythingMerger.SERVICE_MASK) != 0) {
                extras.putBoolean("com.dalmerio.booking.android.extra.services_updated", true);
            }

            if ((updateResult & EverythingMerger.BOOKING_MASK) != 0) {
                extras.putBoolean("com.dalmerio.booking.android.extra.bookings_updated", true);
            }

            if ((updateResult & EverythingMerger.REFERENCE_MASK) != 0) {
                extras.putBoolean("com.dalmerio.booking.android.extra.reference_updated", true);
            }

            if ((updateResult & EverythingMerger.CONTACT_MASK) != 0) {
                extras.putBoolean("com.dalmerio.booking.android.extra.contact_updated", true);
            }

            Intent intent = new Intent("com.dalmerio.booking.android.action.data_updated");
            intent.putExtras(extras);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Adapts one fetch-and-notify cycle to the scheduler's Runnable.
     */
    private static class SyncTask implements Runnable {
        private static final String TAG = StringUtilities.tag(SyncTask.class);

        private ObtainEntityRequestProcessor requestProcessor;

        private SyncNotificator notificator;

        public SyncTask(Context context, WsClient client, BookingDataBaseHelper dbHelper) {
            requestProcessor = new ObtainEverythingRequestProcessor(context, client, dbHelper);
            notificator = new SyncNotificator(context);
        }

        private void synchronize() {
            // Catches Throwable because an exception escaping run would stop
            // scheduleWithFixedDelay from running the task again.
            try {
                int updateResult = requestProcessor.obtain();
                notificator.sendBroadcastNotification(updateResult);
            } catch (Throwable th) {
                ApplicationLog.e(TAG, "error", th);
            }
        }

        @Override
        public void run() {
            synchronize();
        }
    }
}
