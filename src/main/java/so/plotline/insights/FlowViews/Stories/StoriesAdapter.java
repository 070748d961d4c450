/*
 * Fills a horizontal list of story thumbnails and opens a story dialog when one is tapped. Each
 * border shows whether the story still has slides beyond its recorded progress. Progress comes
 * from a per-story map loaded by an AttributeLoadTask, and sortByProgress then reorders the list
 * into favourites, unviewed and viewed stories. onCreateViewHolder sizes each holder from the
 * StoryConfig and bindStory fills it; the rectangular thumbnail type uses its own layout with
 * extra views. The static launch and showStories paths open a dialog straight from widget records,
 * without an adapter, registering a listener when no widget data is loaded yet.
 */
package so.plotline.insights.FlowViews.Stories;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import so.plotline.insights.R;
import so.plotline.insights.Database.AttributeLoadTask;
import so.plotline.insights.Database.WidgetRecord;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowElement;
import so.plotline.insights.Models.SlideModel;
import so.plotline.insights.Models.StoriesData;
import so.plotline.insights.Models.StoryConfig;
import so.plotline.insights.Models.WidgetItem;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AsyncTaskRunner;
import so.plotline.insights.Tasks.WidgetDataTask;
import so.plotline.insights.Track;

/**
 * A raw adapter type; every holder comes from onCreateViewHolder as a StoryViewHolder, and
 * onBindViewHolder casts it back.
 */
public class StoriesAdapter extends RecyclerView.Adapter {

    /**
     * Serves both item layouts; backgroundImage and cardView are looked up only for the
     * rectangular type and stay null otherwise.
     */
    public static class StoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail, border;
        public MaterialTextView title;
        public ImageView favouriteIcon;
        public ShapeableImageView backgroundImage;
        public CardView cardView;

        public StoryViewHolder(@NonNull View itemView, StoryConfig config) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.story_thumbnail);
            border = itemView.findViewById(R.id.story_border);
            title = itemView.findViewById(R.id.story_title);
            favouriteIcon = itemView.findViewById(R.id.favourite_icon);

            if (config.thumbnailType.equals("THUMBNAIL_TYPE_RECT")) {
                backgroundImage = itemView.findViewById(R.id.background_image);
                cardView = itemView.findViewById(R.id.cardView);
            }
        }
    }

    public List<WidgetItem> stories;
    public StoryConfig config;
    /**
     * Story id to a slide index; a missing id counts as -1, and a story counts as viewed once its
     * value reaches its last slide index. sortByProgress replaces the whole map, and the same map
     * is handed to each dialog this adapter opens.
     */
    public Map<String, Integer> progress = new HashMap<>();
    /**
     * Held weakly so the adapter does not keep a closed dialog alive; used only to dismiss a
     * still-open dialog before another opens.
     */
    public WeakReference<StoryDialog> dialogRef;
    public interface DoneCallback {
        void onDone();
    }

    public StoriesAdapter(StoriesData data) {
        // The caller's list object is kept, not copied, so sortByProgress reorders it in place.
        stories = data.stories;
        config = data.config;
        // Until the load finishes the map is empty, so any story with at least one slide binds as
        // unviewed.
        this.refresh();
    }

    @NonNull @Override
    public StoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        StoryViewHolder holder;
        if(config.thumbnailType.equals("THUMBNAIL_TYPE_RECT")) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.plotline_story_thumbnail_item_rect, parent, false);
            holder = new StoryViewHolder(view, config);
            // Rectangular items size the image and title width from the rect settings, in dp.
            holder.backgroundImage.getLayoutParams().height = (int) DimensionUtils.toPx(config.rectThumbnailHeight);
            holder.backgroundImage.getLayoutParams().width = (int) DimensionUtils.toPx(config.rectThumbnailWidth);
            holder.title.getLayoutParams().width = (int) DimensionUtils.toPx(config.rectThumbnailWidth); // Set def width
            holder.cardView.setRadius((int) DimensionUtils.toPx(config.rectCornerRadius));
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.plotline_story_thumbnail_item, parent, false);
            holder = new StoryViewHolder(view, config);
            // For round items the title width is the ring size plus 4 dp; a borderSize of 70 gives
            // a 74 dp title.
            holder.title.getLayoutParams().width = (int) DimensionUtils.toPx(config.borderSize+4.0F); // Set def width

        }

        //Set required layout params (dp -> px)
        int storiesPadding = (int) DimensionUtils.toPx(config.itemSpacing);
        // Half the spacing goes on each side, so neighbours end up one full itemSpacing apart;
        // with integer division an odd pixel count loses one pixel.
        holder.itemView.setPadding(storiesPadding/2, 0,
                storiesPadding/2, 0);
        holder.thumbnail.getLayoutParams().width = (int) DimensionUtils.toPx(config.thumbnailSize);
        holder.thumbnail.getLayoutParams().height = (int) DimensionUtils.toPx(config.thumbnailSize);
        holder.border.getLayoutParams().width = (int) DimensionUtils.toPx(config.borderSize);
        holder.border.getLayoutParams().height = (int) DimensionUtils.toPx(config.borderSize);

        return holder;
    }

    public final void bindThumbnail(StoryViewHolder holder, boolean hasUnviewedSlides) {

        // The unviewed or viewed URL and colour are chosen together from the same flag.
        String borderImageUrl = hasUnviewedSlides ? config.unviewedBorderImageUrl : config.viewedBorderImageUrl;
        String borderColor = hasUnviewedSlides ? config.unviewedBorderColor : config.viewedBorderColor;

        // A recycled holder drops the previous story's border image, pending or shown, and ring.
        Glide.with(holder.border.getContext()).clear(holder.border);
        holder.border.setBackground(null);
        // Order of choice: border image (only when showBorderImage is on), then a colour ring,
        // then the default grey ring; a failed image load also shows the grey ring.
        if (StoryConfig.isValidUrl(borderImageUrl) && config.showBorderImage) {
            Glide.with(holder.border.getContext())
                    .load(borderImageUrl)
                    .error(createDefaultBorder())
                    .into(holder.border);
        } else if (borderColor != null && !borderColor.trim().isEmpty()) {
            applyBorderColor(holder, borderColor);
        } else {
            holder.border.setBackground(createDefaultBorder());
        }
    }

    /**
     * A 4 dp light grey oval stroke with no fill, used when no border is configured or when one
     * cannot be used.
     */
    public final GradientDrawable createDefaultBorder() {
        GradientDrawable defaultBorder = new GradientDrawable();
        defaultBorder.setShape(GradientDrawable.OVAL);
        defaultBorder.setStroke(
                (int) DimensionUtils.toPx(4.0F),
                Color.LTGRAY
        );
        return defaultBorder;
    }

    public final void applyBorderColor(StoryViewHolder holder, String colorHex) {
        try {
            // An unparsable colour string makes parseColor throw IllegalArgumentException, and the
            // catch below draws the default grey ring instead.
            int color = Color.parseColor(colorHex);
            int strokeWidth = (int) DimensionUtils.toPx(config.borderWidth);
            int viewSize = (int) DimensionUtils.toPx(config.borderSize);

            GradientDrawable border = new GradientDrawable();
            border.setShape(GradientDrawable.OVAL);
            border.setStroke(strokeWidth, color);

            holder.border.setBackground(border);

            // Ensure proper sizing
            ViewGroup.LayoutParams params = holder.border.getLayoutParams();
            // The view is set back to borderSize, the same size onCreateViewHolder gives it.
            params.width = viewSize;
            params.height = viewSize;
            holder.border.setLayoutParams(params);

        } catch (IllegalArgumentException e) {
            GradientDrawable grey = new GradientDrawable();
            grey.setShape(GradientDrawable.OVAL);
            grey.setStroke(
                    (int) DimensionUtils.toPx(4.0F),
                    Color.LTGRAY
            );
            holder.border.setBackground(grey);
        }
    }

    public void bindStory(StoryViewHolder holder, int position) {
        WidgetItem story = stories.get(position);
        List<SlideModel> slides = story.slides;
        // With 5 slides, progress 2 gives 4 > 2 and an unviewed border; progress 4 gives viewed;
        // no entry gives -1, so any story with slides is unviewed.
        int currentProgress = progress.containsKey(story.id) ? progress.get(story.id) : -1;
        bindThumbnail(holder, slides.size() - 1 > currentProgress);

        //Set thumbnail & title
        Glide.with(holder.thumbnail.getContext())
                .load(story.thumbnailUrl)
                .transform(new CircleCrop())
                .into(holder.thumbnail);

        // A new element is built only to center the title text.
        FlowElement titleFe = new FlowElement();
        titleFe.alignment = "CENTER";
        FlowViewBuilder.styleTextView(holder.title.getContext(), titleFe, config.titleStyle, holder.title, story.title, Boolean.TRUE);

        //Set background image only if it is for rectangular thumbnail
        boolean isRectThumbnail = config.thumbnailType.equals("THUMBNAIL_TYPE_RECT");
        if(isRectThumbnail) {
            Glide.with(holder.backgroundImage.getContext())
                    .load(story.backgroundImageUrl)
                    .transform(new CenterCrop())
                    .into(holder.backgroundImage);
        }

        // Set Favourites icon if the story is marked as favourite
        if(story.isFavourite) {
            holder.favouriteIcon.setVisibility(View.VISIBLE);

            Glide.with(holder.favouriteIcon.getContext())
                    .load(config.favouriteIconUrl)
                    .into(holder.favouriteIcon);

            int iconSize = (int) DimensionUtils.toPx(config.favouriteIconSize);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconSize, iconSize);
            params.gravity = Gravity.BOTTOM | Gravity.END;

            if (isRectThumbnail) {
                // These margins are raw pixels, not dp, and are added only for rectangular
                // thumbnails.
                params.bottomMargin = 16;
                params.rightMargin = 12;
            }

            holder.favouriteIcon.setLayoutParams(params);
        } else {
            // Hiding it again matters because a recycled holder may have shown a favourite before.
            holder.favouriteIcon.setVisibility(View.GONE);
        }
        // The listener holds the position from bind time; after a reorder, notifyDataSetChanged
        // rebinds and replaces it.
        holder.itemView.setOnClickListener(view -> {
            openStory(position, view);
        });
    }

    private void openStory(int position, View view) {

        Activity activity = Track.findActivity(view.getContext());

        // Dialogs open only from a FragmentActivity; any other context just logs a message.
        if(activity instanceof FragmentActivity) {
            try {
                // Only one story dialog stays open at a time; a still-showing one is dismissed
                // first.
                StoryDialog currentStoryDialog = (dialogRef != null) ? dialogRef.get() : null;
                if (currentStoryDialog != null && currentStoryDialog.isShowing()) {
                    currentStoryDialog.dismiss();
                }

                // The dialog gets the same list and progress map, along with refresh, so it can
                // start a progress reload and reorder.
                StoryDialog dialog = new StoryDialog(activity, stories, position, config, progress, this::refresh);
                dialogRef = new WeakReference<>(dialog);
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            DebugHelper.log("Story Dialog is not shown since the parent is not a FragmentActivity; Refer to docs.");
        }
    }

    private void refresh() {
        refreshProgress();
    }

    public void refreshProgress() {
        // Loads progress for the current stories and passes the resulting map to sortByProgress.
        AsyncTaskRunner.execute(new AttributeLoadTask(stories, this::sortByProgress));
    }

    /**
     * Splits the stories into three groups and keeps the existing order within each group;
     * favourites come first whatever their progress. For example, C (viewed), B (unviewed), A
     * (favourite) becomes A, B, C.
     */
    private void sortByProgress(Map<String, Integer> progress) {
        this.progress = progress;

        List<WidgetItem> pinned = new ArrayList<>();
        List<WidgetItem> notViewed = new ArrayList<>();
        List<WidgetItem> viewed = new ArrayList<>();

        for (WidgetItem s : stories) {
            int prog = progress.containsKey(s.id) ? progress.get(s.id) : -1;

            if (s.isFavourite) {
                pinned.add(s);
            } else if (s.slides.size() - 1 > prog) {
                notViewed.add(s);
            } else {
                viewed.add(s);
            }
        }

        // The list is rebuilt in place, so the same object shared with StoriesData and with open
        // dialogs shows the new order.
        stories.clear();
        stories.addAll(pinned);
        stories.addAll(notViewed);
        stories.addAll(viewed);

        // The whole list is reported as changed because any item may have moved.
        notifyDataSetChanged();
    }



    public static void showStories(Context context, String campId, String slideId, List<WidgetRecord> data) {
        AsyncTaskRunner.execute(new WidgetDataTask(campId, slideId, data, (stories, config, index, slideIndex) -> {
            // If the task yields no stories or no config, nothing is shown.
            if (stories == null || config == null) return;
            // Display Dialog
            new Handler(Looper.getMainLooper()).post(() -> {
                // This path uses a fresh empty progress map and a no-op callback, then moves to
                // the requested slide once the dialog is showing.
                StoryDialog dialog = new StoryDialog(context, stories, index, config, new HashMap<>(), () -> {});
                dialog.show();
                dialog.showSlide(slideIndex);
            });
        }));
    }

    public static void launch(Context context, String campId, String slideId) {
        // Loaded widget data is used at once; otherwise a listener shows the stories when widgets
        // are delivered.
        if (!Plotline.getInstance().getWidgetsData().isEmpty()) {
            showStories(context, campId, slideId, Plotline.getInstance().getWidgetsData());
            return;
        }
        Plotline.getInstance().setWidgetsDataListener(widgets -> {
            showStories(context, campId, slideId, widgets);
        });
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindStory((StoryViewHolder) holder, position);
    }
}
