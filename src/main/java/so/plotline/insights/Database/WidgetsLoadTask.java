/*
 * Turns a JSON array of widgets into one WidgetRecord per widget key and replaces the stored
 * widget table with them. doInBackground groups widget objects by key, drops hidden ones and
 * records one preload height per key, then in merge mode folds the new groups into the records
 * already stored. The resulting list is posted to the main thread as Plotline's in-memory widget
 * data and sent to its listener, then the table is cleared and refilled. onPostExecute fires and
 * clears the widget ready callbacks only when notifyWhenReady is set.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.WidgetModel;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

public class WidgetsLoadTask extends AsyncTask<Void, Void, Void> {
    public interface WidgetsLoadedCallback {
        void onWidgetsLoaded(List<WidgetRecord> widgets);
    }

    public final JSONArray widgetsArray;
    /**
     * Both flags default to false, so the one-argument constructor fully replaces the table and
     * notifies no callbacks.
     */
    public boolean notifyWhenReady = false;
    public boolean mergeWithExisting = false;

    public WidgetsLoadTask(JSONArray widgetsArray) {
        this.widgetsArray = widgetsArray;
    }

    public WidgetsLoadTask(JSONArray widgetsArray, boolean notifyWhenReady) {
        this.widgetsArray = widgetsArray;
        this.notifyWhenReady = notifyWhenReady;
    }

    public WidgetsLoadTask(JSONArray widgetsArray, boolean notifyWhenReady, boolean mergeWithExisting) {
        this.widgetsArray = widgetsArray;
        this.notifyWhenReady = notifyWhenReady;
        this.mergeWithExisting = mergeWithExisting;
    }

    @Override
    public void onPostExecute(Void unused) {
        super.onPostExecute(unused);

        if (notifyWhenReady) {
            List<PlotlineWidget.WidgetReadyCallback> callbacks = Plotline.getInstance().getWidgetsReadyCallbacks();
            for (PlotlineWidget.WidgetReadyCallback callback: callbacks) {
                callback.onReady();
            }
            // Callbacks are cleared after being called, so each one fires once.
            Plotline.getInstance().clearWidgetReadyCallBacks();

        }
    }

    /**
     * Linear scan that returns the first record with this key, or null.
     */
    public WidgetRecord findWidget(String key, List<WidgetRecord> records) {
        for (WidgetRecord record: records) {
            if (key.equals(record.widgetKey)) return record;
        }

        return null;
    }

    @Override
    public Void doInBackground(Void... voids) {
        List<WidgetRecord> records = new ArrayList<>();
        Map<String, JSONArray> groups = new HashMap<>();

        try {
            // Heights are cleared first, so after this load only keys in this array can have a
            // preload height.
            Plotline.getInstance().getPreloadedHeights().clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Group the widget arrays by the widget key
        for (int i = 0; i < widgetsArray.length(); i++) {
            try {
                WidgetModel widgetModel = new WidgetModel(widgetsArray.getJSONObject(i));

                if (widgetModel.preload == null || !widgetModel.preload.enabled) {
                    // Do not save *hidden* widgets unless they are pre-load or onboarding widgets
                    if (!widgetModel.config.onboarding && widgetModel.hidden) continue;
                }

                if (!groups.containsKey(widgetModel.widgetKey)) {
                    groups.put(widgetModel.widgetKey, new JSONArray());
                }

                // The first widget of a key with a positive height and valid conditions sets that
                // key's height. If an earlier widget fails validation, a later one can still set
                // it.
                if (widgetModel.height > 0 && !Plotline.getInstance().getPreloadedHeights().containsKey(widgetModel.widgetKey)) {
                    if (DataValidator.isValid(widgetModel.conditions)) {
                        Plotline.getInstance().getPreloadedHeights().put(widgetModel.widgetKey, widgetModel.height);
                    }
                }

                // A widget that fails to parse is skipped, and the other widgets of its key are
                // still kept.
                groups.get(widgetModel.widgetKey).put(widgetsArray.getJSONObject(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        try {
            // Create a record for each widget key
            for (String widgetKey : groups.keySet()) {
                WidgetRecord widget = new WidgetRecord();
                widget.widgetKey = widgetKey;
                widget.widgetDataJson = groups.get(widgetKey).toString();
                widget.updatedAt = System.currentTimeMillis();

                records.add(widget);
            }

            // Merge mode updates only keys already in the table, keeps stored keys absent from
            // this load unchanged, and drops new keys not already stored.
            if (this.mergeWithExisting) {
                List<WidgetRecord> existingWidgets = Plotline.getInstance().getDb().widgetDao().getAllWidgets();
                for (WidgetRecord existing: existingWidgets) {
                    WidgetRecord updated = findWidget(existing.widgetKey, records);
                    if (updated == null) continue;

                    existing.updatedAt = updated.updatedAt;

                    JSONArray existingWidgetsJson = new JSONArray(existing.widgetDataJson);
                    JSONArray newWidgetsJson = new JSONArray(updated.widgetDataJson);

                    // New widget data replaces existing entries with the same id, keeping the existing order
                    JSONArray mergedJson = new JSONArray();
                    Map<String, JSONObject> merged = new HashMap<>();
                    for (int i = 0; i < existingWidgetsJson.length(); i++) {
                        JSONObject json = existingWidgetsJson.getJSONObject(i);
                        // optString returns "" for a missing widgetId, so all widgets without an
                        // id share one map entry.
                        merged.put(json.optString("widgetId"), json);
                    }

                    for (int i = 0; i < newWidgetsJson.length(); i++) {
                        JSONObject json = newWidgetsJson.getJSONObject(i);
                        // A new widget with the same id replaces the existing one in the map.
                        merged.put(json.optString("widgetId"), json);
                    }

                    // Output follows the existing order and ids, each id once; new ids not already
                    // present are dropped. For example, existing [A,B] and new [B',C] give [A,B'].
                    for (int i = 0; i < existingWidgetsJson.length(); i++) {
                        JSONObject json = existingWidgetsJson.getJSONObject(i);
                        if (merged.containsKey(json.optString("widgetId"))) {
                            // Removing the id on output keeps a duplicate id in the existing array
                            // from being written twice.
                            mergedJson.put(merged.remove(json.optString("widgetId")));
                        }
                    }

                    existing.widgetDataJson = mergedJson.toString();
                }

                records = existingWidgets;
            }

            // In merge mode this is the merged list, so memory holds what the table will hold.
            List<WidgetRecord> loadedWidgets = records;
            // Notify if there is a widgetsDataListener
            Handler handler = new Handler(Looper.getMainLooper());
            // The post runs on the main thread later, possibly after the table writes below, and
            // any exception there is swallowed.
            handler.post(() -> {
                try {
                    Plotline.getInstance().setWidgetsData(loadedWidgets);

                    if (Plotline.getInstance().getWidgetsDataListener() != null) {
                        Plotline.getInstance().getWidgetsDataListener().onWidgetsLoaded(loadedWidgets);
                    }
                } catch (Exception e) {}
            });

            WidgetDao widgetDao = Plotline.getInstance().getDb().widgetDao();
            WidgetRecord[] arr = new WidgetRecord[records.size()];
            arr = records.toArray(arr);

            // Clearing before inserting replaces the whole table, so any stored key not in records
            // is removed.
            widgetDao.clearWidgets();

            DebugHelper.log("Inserting widgets into DB: " + records.size());

            widgetDao.insertWidgets(arr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
