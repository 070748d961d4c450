package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import so.plotline.insights.Database.DataValidator;
import so.plotline.insights.Database.WidgetRecord;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.SlideModel;
import so.plotline.insights.Models.StoryConfig;
import so.plotline.insights.Models.WidgetItem;
import so.plotline.insights.Models.WidgetModel;

/**
 * Searches the stored widget rows for the story list holding the story with storyId and for the
 * index of the slide with slideId. It reports them on the main thread.
 */
public class WidgetDataTask extends AsyncTask<Void, Void, Void> {

    public final List<WidgetRecord> dataRows;
    public String storyId, slideId;
    public final DataLoadedListener listener;

    public List<WidgetItem> items;
    public StoryConfig config;
    /**
     * If nothing matches, the listener gets null items and config with both indices at 0.
     */
    public int itemIndex = 0, slideIndex = 0;

    public interface DataLoadedListener {
        void onLoaded(List<WidgetItem> itemList, StoryConfig config, int itemIndex, int slideIndex);
    }


    public WidgetDataTask(String storyId, String slideId, List<WidgetRecord> rows, DataLoadedListener listener) {
        this.storyId = storyId;
        this.slideId = slideId;
        this.dataRows = rows;
        this.listener = listener;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Each row has its own try, so a parse failure skips the rest of that row only and the
        // scan goes on with the next row.
        for (WidgetRecord row : dataRows) {
            try {
                JSONArray widgets = new JSONArray(row.widgetDataJson);
                for (int i = 0; i < widgets.length(); i++) {
                    WidgetModel model = new WidgetModel(widgets.getJSONObject(i));

                    if (!model.storiesConfig.hasStories)
                        continue;

                    // Age is measured from the row's update time. For example, a row updated 10
                    // minutes ago with a 5 minute expiry is skipped.
                    if(System.currentTimeMillis() - row.updatedAt > model.expiryMillis){
                        DebugHelper.log("Widget Data Expired; Not used");
                        continue;
                    }

                    if (!DataValidator.isValid(model.conditions))
                        continue;

                    if(model.storiesConfig.hasStories) {
                        // Valid items are copied out first so the list is not changed while it is
                        // being iterated.
                        List<WidgetItem> filtered = new ArrayList<>();
                        for (WidgetItem item : model.storiesConfig.stories) {
                            if (DataValidator.isValid(item.condition))
                                filtered.add(item);
                        }
                        model.storiesConfig.stories.clear();
                        model.storiesConfig.stories.addAll(filtered);
                    }

                    if(model.storiesConfig.stories.size() == 0)
                        continue;

                    // There is no break, so a later match in any row replaces an earlier one.
                    for (WidgetItem item : model.storiesConfig.stories) {
                        if (item.id.equals(storyId)) {
                            items = model.storiesConfig.stories;
                            config = model.storiesConfig.config;
                            itemIndex = model.storiesConfig.stories.indexOf(item);
                            slideIndex = 0;

                            // If the slide is not found in this item, slideIndex stays 0.
                            if (slideId != null) {
                                for (SlideModel image : item.slides) {
                                    if (image.id.equals(slideId)) {
                                        slideIndex = item.slides.indexOf(image);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored){}
        }

        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        if(listener != null)
            listener.onLoaded(items, config, itemIndex, slideIndex);
    }
}
