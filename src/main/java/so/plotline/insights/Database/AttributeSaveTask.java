/*
 * Runs on a background thread against the notification record DAO of Plotline's database. It reads
 * the stored record for the story id before deciding whether to insert or to raise.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import so.plotline.insights.Plotline;

/**
 * Stores the last viewed slide index for a story id. A new id is inserted, and an existing one can
 * only be raised.
 */
public class AttributeSaveTask extends AsyncTask<Void, Void, Void> {
    public String storyId;
    public Integer slideIndex;

    public AttributeSaveTask(String storyId, Integer slideIndex) {
        this.storyId = storyId;
        this.slideIndex = slideIndex;
    }

    @Override
    public Void doInBackground(Void... voids) {

        Plotline plotline = Plotline.getInstance();
        // With no database, the call does nothing and saves nothing.
        if (plotline.getDb() == null) return null;

        try {
            NotificationRecordDao dao = plotline.getDb().notificationRecordDao();

            NotificationRecord notificationRecord = dao.getById(this.storyId);
            if (notificationRecord == null) {
                NotificationRecord newRecord = new NotificationRecord();
                newRecord.storyId = this.storyId;
                newRecord.slideIndex = this.slideIndex;
                newRecord.timestamp = System.currentTimeMillis();
                dao.insertRecords(new NotificationRecord[] { newRecord });
            } else {
                // A stored record with a null index on either side is left as is, because
                // comparing the two boxed Integers would throw on unboxing.
                if (this.slideIndex == null || notificationRecord.slideIndex == null)
                    return null;

                // For example, with 2 stored, a new value of 5 writes 5 with a fresh timestamp,
                // while a new value of 1 keeps 2.
                if (this.slideIndex > notificationRecord.slideIndex) {
                    dao.insertRecord(this.storyId, this.slideIndex, System.currentTimeMillis());
                }
            }
        } catch (Exception e) {
            // Failures are only printed, and nothing is retried.
            e.printStackTrace();
        }

        return null;
    }
}
