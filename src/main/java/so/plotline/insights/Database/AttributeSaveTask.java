package so.plotline.insights.Database;

import android.os.AsyncTask;

import so.plotline.insights.Plotline;

/**
 * Stores a priority for a notification id. A new id is inserted, and an existing one can only be
 * raised.
 */
public class AttributeSaveTask extends AsyncTask<Void, Void, Void> {
    public String attributeName;
    public Integer attributeValue;

    public AttributeSaveTask(String attributeName, Integer value) {
        this.attributeName = attributeName;
        this.attributeValue = value;
    }

    @Override
    public Void doInBackground(Void... voids) {

        Plotline plotline = Plotline.getInstance();
        if (plotline.getDb() == null) return null;

        try {
            NotificationRecordDao dao = plotline.getDb().notificationRecordDao();

            NotificationRecord notificationRecord = dao.getById(this.attributeName);
            if (notificationRecord == null) {
                NotificationRecord newRecord = new NotificationRecord();
                newRecord.notificationId = this.attributeName;
                newRecord.priority = this.attributeValue;
                newRecord.timestamp = System.currentTimeMillis();
                dao.insertRecords(new NotificationRecord[] { newRecord });
            } else {
                // If either value is null, the stored record stays as it is.
                if (this.attributeValue == null || notificationRecord.priority == null)
                    return null;

                // Only a strictly greater value replaces the stored one. For example, stored 3 and
                // new 3 keeps 3.
                if (this.attributeValue > notificationRecord.priority) {
                    dao.insertRecord(this.attributeName, this.attributeValue, System.currentTimeMillis());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
