/*
 * Updates per-event usage rows off the main thread: for each name in eventNames it either inserts
 * a new row or bumps the existing one. Only the row whose name equals eventName has its properties
 * replaced by data; other rows keep what they had. An exception stops the loop, so later names go
 * unrecorded.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class RecordEventsTask extends AsyncTask<Void, Void, Void> {
    public String eventName;
    public Set<String> eventNames;
    public JSONObject data;

    public RecordEventsTask(String eventName, Set<String> eventNames, JSONObject data) {
        this.eventName = eventName;
        this.eventNames = eventNames;
        this.data = data;
    }

    @Override
    public Void doInBackground(Void... voids) {

        UserDatabase db;
        Plotline pl = Plotline.getInstance();

        // If the database is not initialized, nothing is recorded.
        if (pl.getDb() == null) {
            return null;
        }

        try {

            db = pl.getDb();
            EventDao eventDao = db.getEventDao();

            for (String n : this.eventNames) {

                EventAttributeRow eventRow = eventDao.findEvent(n);
                // A first sighting gets count 1 and a one-element timestamps list holding
                // lastUsed.
                if (eventRow == null) { // event doesn't exist
                    eventRow = new EventAttributeRow();
                    eventRow.eventName = n;
                    eventRow.count = 1;
                    eventRow.firstUsed = System.currentTimeMillis();
                    eventRow.lastUsed = System.currentTimeMillis();

                    List<Long> timeList = new ArrayList<>(Collections.singletonList(eventRow.lastUsed));
                    // Timestamps are stored as JSON array text, for example "[t]" for a single
                    // time t.
                    eventRow.timestamps = DataValidator.gson.toJson(timeList);

                    if (n.equals(eventName)) { // it's the given event, and has some data
                        if (data != null) {
                            eventRow.properties = data.toString();
                        }
                    }
                    eventDao.insert(eventRow);
                } else {

                    long timeNow = System.currentTimeMillis();

                    // A NULL column is treated as an empty list so that parsing yields a list to
                    // append to.
                    if (eventRow.timestamps == null) {
                        eventRow.timestamps = "[]";
                    }

                    DebugHelper.log("Event Data: " + n + ", " + eventRow.count + ", " + eventRow.timestamps + ", " + eventRow.properties);

                    List<Long> timeList = DataValidator.gson.fromJson(eventRow.timestamps, DataValidator.listType);
                    timeList.add(timeNow);

                    // keep only the 10 most recent timestamps
                    if (timeList.size() > 10) {
                        // New times are appended, so index 0 is the oldest. For example, 10 stored
                        // times plus 1 new make 11, and dropping the first leaves 10.
                        timeList.remove(0);
                    }
                    String timeListString = DataValidator.gson.toJson(timeList);

                    // Count stops at 50: 49 becomes 50 and 50 stays 50. A NULL count throws on
                    // unboxing and ends the loop through the catch.
                    int count = eventRow.count + 1;
                    if (count > 50) {
                        count = 50;
                    }

                    String properties = eventRow.properties;

                    if (n.equals(eventName)) {
                        // override event properties if it's the given event and we have some data
                        // else, keep the data that was previously saved
                        if (data != null) {
                            properties = data.toString();
                        }
                    }

                    // first_used is not passed, so it keeps the value set at insert.
                    eventDao.updateEvent(eventRow.eventName, count, timeNow, timeListString, properties);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
