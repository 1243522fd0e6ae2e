/*
 * Buffers tracked locations for activities in memory and writes them to the datapoints table in
 * batches. Callers add points through queue, which writes at once when five are waiting and
 * otherwise posts one delayed write to the main thread's Looper for five seconds later. flush
 * cancels any posted write, empties the buffer and inserts every buffered point inside one
 * transaction. Both methods lock this object, so the buffer and the posted-write handle are only
 * touched under that lock, including when the delayed write runs on the main thread.
 */
package cc.relive.tracker.android.database;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import cc.relive.tracker.android.models.TrackedLocation;

import java.util.ArrayList;
import java.util.List;

public class LocationBatchWriter {

    private final List<PendingLocation> pendingLocations = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int batchSize = 5;
    private final long flushIntervalMs = 5_000L;

    private final DataManager dataManager;
    private final TrackerDatabaseHelper dbHelper;
    /**
     * Non-null only while a delayed flush is posted; queue checks it so at most one delayed flush
     * is pending at a time.
     */
    private Runnable flushRunnable;

    public LocationBatchWriter(DataManager dataManager, TrackerDatabaseHelper dbHelper) {
        this.dataManager = dataManager;
        this.dbHelper = dbHelper;
    }

    public synchronized void queue(String activityId, TrackedLocation location) {
        pendingLocations.add(new PendingLocation(activityId, location));

        if (pendingLocations.size() >= batchSize) {
            flush();
            return;
        }

        if (flushRunnable == null) {
            flushRunnable = this::flush;
            handler.postDelayed(flushRunnable, flushIntervalMs);
        }
    }

    public synchronized void flush() {
        if (flushRunnable != null) {
            handler.removeCallbacks(flushRunnable);
            flushRunnable = null;
        }

        if (pendingLocations.isEmpty()) {
            return;
        }

        // The buffer is copied and emptied before any insert, so if an insert fails the whole
        // batch is rolled back and its entries do not return to the queue.
        List<PendingLocation> batch = new ArrayList<>(pendingLocations);
        pendingLocations.clear();

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (PendingLocation pending : batch) {
                long id = db.insert(
                        DatabaseContract.DataPoints.TABLE_NAME,
                        null,
                        dataManager.trackedLocationToContentValues(pending.activityId, pending.location)
                );

                if (id == -1) {
                    // Throwing here skips setTransactionSuccessful, so endTransaction in the
                    // finally block rolls back every insert made for this batch.
                    throw new RuntimeException("Error inserting location into database.");
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static class PendingLocation {
        public final String activityId;
        public final TrackedLocation location;

        public PendingLocation(String activityId, TrackedLocation location) {
            this.activityId = activityId;
            this.location = location;
        }
    }
}
