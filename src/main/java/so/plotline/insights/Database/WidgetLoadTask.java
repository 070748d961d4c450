/*
 * Loads the cached widget list for cacheKey in the background and returns the first widget that
 * passes every filter, handing it (or null) to the callback on the main thread. A widget is
 * skipped when it is remote with neither an enabled campaign nor an item filter, when the record
 * is older than the widget's expiry, or when its conditions fail. Item-filtered widgets keep only
 * the items whose condition holds. Local widgets are reported once each per process and are never
 * returned.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.WidgetItem;
import so.plotline.insights.Models.WidgetModel;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Plotline;

public class WidgetLoadTask extends AsyncTask<Void, Void, WidgetModel> {
    public final String cacheKey;
    public final WidgetLoadCallback callback;
    /**
     * Static, so it is shared by every task and lasts for the process.
     */
    public static final HashSet<String> reportedWidgetIds = new HashSet<>();

    public WidgetLoadTask(Context context, String cacheKey, WidgetLoadCallback callback) {
        this.cacheKey = cacheKey;
        this.callback = callback;
        Plotline pl = Plotline.getInstance();
        // Runs on the caller's thread so the database exists before doInBackground reads it.
        pl.initializeDb(context);
    }

    @Override
    public WidgetModel doInBackground(Void... voids) {
        try {
            Plotline pl = Plotline.getInstance();
            UserDatabase db = pl.getDb();
            WidgetDao widgetDao = db.widgetDao();
            WidgetRecord dbWidget = widgetDao.getWidget(cacheKey);
            if (dbWidget == null) {
                return null;
            }

            // The stored text must be a JSON array of widget objects; anything else throws and
            // yields null.
            JSONArray widgetList = new JSONArray(dbWidget.widgetDataJson);
            JSONObject widgetData;

            for(int i = 0; i < widgetList.length(); i++) {
                widgetData = widgetList.getJSONObject(i);

                WidgetModel widget = new WidgetModel(widgetData);

                // Remote widgets without an enabled campaign are skipped unless they filter their
                // items.
                if ((widget.campaign == null || !widget.campaign.enabled) && !widget.storiesConfig.hasItemFilter && widget.isRemote) {
                    continue;
                }

                // Age comes from the record's single updatedAt but is compared with each widget's
                // own expiry. For example, a record saved 10 minutes ago with a 5-minute expiry is
                // skipped.
                long diff = System.currentTimeMillis() - dbWidget.updatedAt;
                if (diff > widget.expiryMillis) {
                    DebugHelper.log("Widget Data Expired; Not used");
                    continue;
                }

                DebugHelper.log("Loaded Widget Data Successfully, " + widget.widgetId);
                if (!DataValidator.isValid(widget.conditions)) {
                    continue;
                }
                // The story list is filtered in place, and a widget left with no items is skipped.
                if (widget.storiesConfig.hasItemFilter) {
                    List<WidgetItem> allowedItems = new ArrayList<>();
                    for (WidgetItem item : widget.storiesConfig.stories) {
                        if (DataValidator.isValid(item.condition)) {
                            allowedItems.add(item);
                        }
                    }

                    widget.storiesConfig.stories.clear();
                    widget.storiesConfig.stories.addAll(allowedItems);

                    if (widget.storiesConfig.stories.size() == 0) {
                        continue;
                    }
                } else if (!widget.isRemote){
                    // report each local widget only once per process
                    if (!reportedWidgetIds.contains(widget.widgetId)) {
                        EventTracker.reportWidgetLoaded(widget.widgetId);
                        // The id is recorded after reporting, so later loads in the same process
                        // skip the report.
                        reportedWidgetIds.add(widget.widgetId);
                    }
                    continue;
                }

                // The first widget that survives wins, and later entries are not examined.
                return widget;
            }
        } catch (Exception e) {
            // Any parse or database error ends the search and yields null.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onPostExecute(WidgetModel result) {
        super.onPostExecute(result);
        // A null result, meaning nothing qualified or an error occurred, is still delivered to the
        // callback.
        if (callback != null) {
            callback.onWidgetLoaded(result);
        }
    }

    public interface WidgetLoadCallback {
        public void onWidgetLoaded(WidgetModel widget);
    }
}
