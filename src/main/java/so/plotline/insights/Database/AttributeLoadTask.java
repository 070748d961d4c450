package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Models.WidgetItem;
import so.plotline.insights.Plotline;

/**
 * Reads the last viewed slide index for each requested story id in the background, then hands the map to
 * the callback on the main thread.
 */
public class AttributeLoadTask extends AsyncTask<Void, Void, Map<String, Integer>> {
    public final List<WidgetItem> requests;
    public final AttributeLoadCallback callback;

    public interface AttributeLoadCallback {
        void onValuesLoaded(Map<String, Integer> values);
    }

    @Override
    public Map<String, Integer> doInBackground(Void... voids) {
        try {
            List<String> storyIds = new ArrayList<>();
            for (WidgetItem item : requests) {
                storyIds.add(item.id);
            }

            List<NotificationRecord> records = Plotline.getInstance().getDb().notificationRecordDao().getByIds(storyIds);
            // Every return path gives a non-null map, so the callback never receives null. A
            // missing result or any exception gives an empty map.
            if (records == null) {
                return new HashMap<>();
            }

            HashMap<String, Integer> results = new HashMap<>();
            for (NotificationRecord record : records) {
                // If two records share a storyId, the later one wins.
                results.put(record.storyId, record.slideIndex);
            }

            return results;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new HashMap<>();
    }

    @Override
    public void onPostExecute(Map<String, Integer> values) {
        super.onPostExecute(values);
        if (callback != null) callback.onValuesLoaded(values);
    }

    public AttributeLoadTask(List<WidgetItem> requests, AttributeLoadCallback callback) {
        this.requests = requests;
        this.callback = callback;
    }
}
