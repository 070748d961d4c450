/*
 * Buffers tracked events in the local event table and uploads them in batches to the events
 * endpoint. Events are inserted from a single-thread executor, while a one-thread scheduler drains
 * the table on a fixed delay, and flush() can start an extra upload on the executor. Both threads
 * take the shared lock, so an insert never runs while a batch is being read, sent or deleted. Each
 * upload reads one batch of at most maxEventsBatch records, sends it as a JSON array, blocks until
 * the network callback fires, and then deletes the sent rows by id.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EventRecord;
import so.plotline.insights.Database.StoredEventDao;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Event;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Network.JsonCallback;
import so.plotline.insights.Plotline;

public class EventsBatchUploader {


    /**
     * Taken from the database the Plotline instance holds when the constructor runs, so that
     * database must already be set up.
     */
    public StoredEventDao eventDatabase;

    public final ScheduledExecutorService scheduler;
    public final ExecutorService executor;

    public final int maxEventsBatch;
    public final int maxEventsWaitTime;

    /**
     * Shared by the executor thread (inserts and manual flushes) and the scheduler thread
     * (periodic flushes), so database writes and uploads never overlap.
     */
    public final ReentrantLock lock;

    private void addEventLocked(Event event) {
        lock.lock();

        DebugHelper.log("Event added: " + event.name);
        try {
            saveEvent(event);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Does nothing when no uploader exists, for example after shutdownAll() has cleared it, so the
     * event is not stored.
     */
    public static void enqueueEvent(Event event) {
        if (Plotline.getInstance().getEventsBatchUploader() != null) {
            Plotline.getInstance().getEventsBatchUploader().enqueue(event);
        }
    }

    /**
     * Once shutdown() has run, execute throws, and the catch only prints it, so the event is lost.
     */
    public void enqueue(Event event) {
        try {
            executor.execute(() -> this.addEventLocked(event));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void saveEvent(Event event) {
        try {
            EventRecord record = new EventRecord();
            record.eventName = event.name;
            record.eventProperties = event.properties.toString();
            // Set when the insert runs on the executor, not when enqueue was called, so a long
            // queue shifts the recorded times later.
            record.timestamp = System.currentTimeMillis();
            eventDatabase.insert(record);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void flushLocked() {
        lock.lock();
        DebugHelper.log("Flushing Events");

        try {
            uploadPending();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs on whichever thread holds the lock and blocks it until the upload callback fires.
     */
    public final void sendBatch(List<EventRecord> batch) {

        JSONArray array = new JSONArray();
        List<Integer> ids = new ArrayList<>();
        Boolean success = true;

        for (EventRecord record : batch) {
            JSONObject obj = new JSONObject();
            // The id is added before the JSON is built, so a record whose stored properties fail
            // to parse is still deleted; its object is sent holding only the fields put before the
            // exception, here eventName.
            ids.add(record.eventId);

            try {
                obj.put("eventName", record.eventName);
                obj.put("properties", new JSONObject(record.eventProperties));
                obj.put("timestamp", record.timestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            array.put(obj);
        }

        // Completed by either callback method, so a result or a plain completion both end the
        // wait.
        CompletableFuture<Void> batchCompleted = new CompletableFuture<>();

        EventTracker.uploadEvents(array, new JsonCallback() {
            @Override
            public void onResult(JSONObject response) {
                batchCompleted.complete(null);
            }

            @Override
            public void onComplete() {
                batchCompleted.complete(null);
            }
        });

        try {
            // While this waits, the lock stays held, so queued inserts and the other flush path
            // wait until the upload returns.
            batchCompleted.join();
        } catch (Exception e) {
            success = false;
        }

        // Rows are deleted only when join returned without throwing; if deleteByIds fails, the
        // same rows are sent again on the next flush.
        if (success) {
            try {
                eventDatabase.deleteByIds(ids);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void startScheduler() {
        try {
            // The first run comes 5 seconds after start, then each later run begins
            // maxEventsWaitTime seconds after the previous one ends; with 30, an upload that takes
            // 2 seconds moves the next run to about 32 seconds after the last start.
            scheduler.scheduleWithFixedDelay(() -> this.periodicFlush(), 5, maxEventsWaitTime, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void periodicFlush() {
        lock.lock();
        try {
            // The catch keeps an exception from escaping, because an exception thrown out of a
            // fixed-delay task stops all of its later runs.
            uploadPending();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Queued behind any pending inserts on the single-thread executor, so events enqueued before
     * this call are stored before the flush reads the table.
     */
    public void flush() {
        try {
            executor.execute(() -> this.flushLocked());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param maxEventsBatch    maximum number of events uploaded in one batch
     * @param maxEventsWaitTime delay in seconds between periodic uploads
     */
    public EventsBatchUploader(int maxEventsBatch, int maxEventsWaitTime) {
        this.maxEventsBatch = maxEventsBatch;
        this.maxEventsWaitTime = maxEventsWaitTime;
        lock = new ReentrantLock();
        scheduler = Executors.newScheduledThreadPool(1);
        executor = Executors.newSingleThreadExecutor();

        eventDatabase = Plotline.getInstance().getDb().storedEventDao();

        DebugHelper.log("Events Batch Uploader initialized with maxEventsBatch: " + maxEventsBatch + " and maxEventsWaitTime: " + maxEventsWaitTime);

        // The schedule starts from the constructor, so periodic uploads begin as soon as the
        // uploader exists.
        startScheduler();
    }

    public static void shutdownAll() {

        if (Plotline.getInstance().getEventsBatchUploader() != null) {
            try {
                // Any failure is only printed, so the reference is still cleared below.
                Plotline.getInstance().getEventsBatchUploader().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Dropped, so that the next init creates a working one.
            Plotline.getInstance().setEventsBatchUploader(null);
        }
    }
    /**
     * Already queued executor tasks still run, but new enqueue and flush calls are rejected; by
     * default the scheduler also drops its periodic task on shutdown.
     */
    public void shutdown() {
        scheduler.shutdown();
        executor.shutdown();
    }

    /**
     * Sends at most one batch per call; with a limit of 100 and 250 stored events, three runs are
     * needed to send them all.
     */
    public final void uploadPending() {
        try {
            List<EventRecord> batch = eventDatabase.getEvents(maxEventsBatch);
            if (batch.isEmpty()) {
                return;
            }

            DebugHelper.log("Uploading events: " + batch.size());
            sendBatch(batch);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
