/*
 * Sets up a full-width, content-height horizontal RecyclerView whose StoriesAdapter is built from
 * the model's stories config.
 */
package so.plotline.insights.FlowViews.Stories;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import so.plotline.insights.Models.WidgetModel;

public class StoriesView extends RecyclerView {
    public StoriesView(@NonNull Context context, WidgetModel model) {
        super(context);

        // Set the LayoutManager (with horizontal orientation)
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(layoutParams);

        // Not reversed, so the first story, a pinned favourite after reordering, sits at the start
        // edge.
        LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        this.setLayoutManager(layoutManager);

        // Initialize data and adapter
        this.setAdapter(new StoriesAdapter(model.storiesConfig));
    }
}
