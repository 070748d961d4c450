/*
 * Shows a full-screen sequence of stories, each a series of slides paged in a ViewPager2 that
 * ignores swipes, so taps, flings and timers move through it via the StoryNavigator methods.
 * showStory fills the header, builds the pager at a resume position and draws the slide's overlay.
 * Each later slide change sets the pager item, sends the show event, rebuilds the progress bars
 * and redraws the overlay, in that order. A slide's bar animates from 0 to 100 once
 * markStoryViewed runs, and a 100 ms polling loop advances when the bar fills. Plotline is
 * disabled from construction until dismiss.
 */
package so.plotline.insights.FlowViews.Stories;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.textview.MaterialTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;


import so.plotline.insights.R;
import so.plotline.insights.Database.AttributeSaveTask;
import so.plotline.insights.DataRegistry;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.FlowElement;
import so.plotline.insights.Models.ButtonAction;
import so.plotline.insights.Models.SlideModel;
import so.plotline.insights.Models.StoryConfig;
import so.plotline.insights.Models.WidgetItem;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AsyncTaskRunner;
import so.plotline.insights.Track;

public class StoryDialog extends Dialog implements StoryNavigator {
    public List<WidgetItem> stories;
    /**
     * Index into stories of the story on screen; nextStory and previousStory move it by one and
     * dismiss instead of leaving the range.
     */
    public int storyIndex;
    public StoryConfig config;
    /**
     * Slide index per story id, replaced by the caller's map in the constructor; setupPager opens
     * a story at the slide after the stored one.
     */
    public Map<String, Integer> storyIndices = new HashMap<>();
    public final StoriesAdapter.DoneCallback dismissListener;
    /**
     * Overlay built from the current slide's element tree, kept so the next showCurrentSlide can
     * remove it before adding its replacement.
     */
    public View slideView;

    public ImageView thumbnail;
    public MaterialTextView titleView;
    public ImageView closeButton;
    public LinearLayout progressContainer;
    public ViewPager2 viewPager;
    public ViewPager2.OnPageChangeCallback pageChangeCallback;
    public FrameLayout storyContainer;

    public ObjectAnimator progressAnimator;
    public Handler handler = new Handler();
    public Runnable progressRunnable;
    /**
     * Ids of slides passed to markStoryViewed; setupProgressBars starts the bar at once for a
     * slide already in here.
     */
    public HashMap<String, Boolean> viewedSlides = new HashMap<>();



    public StoryDialog(Context context, List<WidgetItem> storiesDetails, int position, StoryConfig config, Map<String, Integer> storyIndices, StoriesAdapter.DoneCallback dismissListener) {
        super(context, R.style.plotline_dialog_fullscreen);
        this.stories = storiesDetails;
        this.storyIndex = position;
        this.config = config;
        this.storyIndices = storyIndices;
        this.dismissListener = dismissListener;
        Plotline.setShouldDisablePlotline(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plotline_dialog_stories);

        storyContainer = findViewById(R.id.plotline_fl_story);

        viewPager = findViewById(R.id.view_pager_stories);
        // Only nextSlide, previousSlide, showSlide and setupPager change the page.
        viewPager.setUserInputEnabled(false);

        thumbnail = findViewById(R.id.story_thumbnail);
        titleView = findViewById(R.id.tv_story_title);
        closeButton = findViewById(R.id.iv_close_button);
        progressContainer = findViewById(R.id.progress_container);

        // A failure building the first story is printed, and the dialog still gets its full-screen
        // size, slide-in animation and close handler.
        try {
            showStory();
        } catch (Exception e){
            e.printStackTrace();
        }

        Window window = getWindow();

        if (window != null) {
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
        }

        Animation slideInAnimation = AnimationUtils.loadAnimation(
                getContext(), R.anim.plotline_story_slide_in_bottom);
        getWindow().getDecorView().startAnimation(slideInAnimation);

        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    /**
     * Fills the header for the current story: the title styled from config.titleStyle, the close
     * icon from config.closeIconUrl and the thumbnail circle-cropped. Glide is bound to the
     * application context, so these loads follow the application's lifecycle rather than the
     * dialog's.
     */
    public void loadStoryImages(){
        try {
            WidgetItem storyDetails = stories.get(storyIndex);
            String imageUrl = storyDetails.thumbnailUrl;

            FlowViewBuilder.styleTextView(
                    titleView.getContext(),
                    new FlowElement(),
                    config.titleStyle,
                    titleView,
                    storyDetails.title,
                    true
            );
            Glide.with(closeButton.getContext().getApplicationContext())
                    .load(config.closeIconUrl)
                    .into(closeButton);
            Glide.with(thumbnail.getContext().getApplicationContext())
                    .load(imageUrl)
                    .transform(new CircleCrop())
                    .into(thumbnail);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the show event for the current slide with true as its last argument on the story's
     * final slide (item 2 of 3 slides gives 3 == 2 + 1), then saves the story id and slide index
     * in the background. Both read getCurrentItem, so the pager item must be set first.
     */
    public final void trackSlideShown() {
        WidgetItem story = getCurrentStory();
        SlideModel slide = getCurrentSlide();
        EventTracker.trackEvent(
                story.id, slide.id, "show", "", story.slides.size() == viewPager.getCurrentItem() + 1
        );
        AttributeSaveTask attributeSaveTask = new AttributeSaveTask(story.id, viewPager.getCurrentItem());
        AsyncTaskRunner.execute(attributeSaveTask);
    }

    public final WidgetItem getCurrentStory() {
        return stories.get(storyIndex);
    }

    public final SlideModel getCurrentSlide() {
        return getCurrentStory().slides.get(viewPager.getCurrentItem());
    }

    public final void setupPager() {
        WidgetItem story = getCurrentStory();
        // Resume position: with 3 slides, a stored 1 opens slide 2, a stored 2 wraps to 0, and no
        // entry gives -1 and so opens slide 0.
        int startSlide = -1;
        if(storyIndices.containsKey(story.id)){
            startSlide = storyIndices.get(story.id) ;
        }
        if(startSlide < story.slides.size() -1 ){
            startSlide++;
        } else {
            startSlide = 0;
        }
        // One adapter per story, holding its slides, with this dialog as navigator; the activity
        // found from the context must be a FragmentActivity for the cast.
        StoryPagerAdapter adapter = new StoryPagerAdapter(
                (FragmentActivity) Track.findActivity(getContext()),
                stories.get(storyIndex).slides,
                config,
                this,
                story
        );
        viewPager.setAdapter(adapter);
        // The previous story's callback goes, so only this adapter's rebinds run.
        if (pageChangeCallback != null) viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        // Notifying a change at the selected position makes the adapter rebind that page whenever
        // it is selected.
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                adapter.notifyItemChanged(position);
            }
        };
        viewPager.registerOnPageChangeCallback(pageChangeCallback);
        viewPager.setCurrentItem(startSlide);
        setupProgressBars();
        trackSlideShown();
    }

    /**
     * Polls the current bar every 100 ms and calls nextSlide once it reads 100. The loop then
     * stops reposting itself; the setupProgressBars run that nextSlide leads to starts a new one.
     */
    public final void startProgressTimer() {
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                ProgressBar currentProgressBar = getCurrentProgressView();
                if (currentProgressBar != null && currentProgressBar.getProgress() >= 100) {
                    nextSlide();
                } else {
                    handler.postDelayed(this, 100); // check every 100ms
                }
            }
        };
        handler.post(progressRunnable);
    }

    public final void stopProgressTimer(){
        if (progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    /**
     * Rebuilds one bar per slide: bars before the current item are full and the rest empty, so the
     * current bar stays still until markStoryViewed animates it. The timer is stopped before the
     * old bars go and restarted after the new ones are added.
     */
    public final void setupProgressBars() {
        progressContainer.removeAllViews();
        stopProgressTimer();
        WidgetItem story = stories.get(storyIndex);
        int count = story.slides.size();
        double barWidth = calculateBarWidth(count);
        double spacing = DimensionUtils.toPx(3);

        for (int i = 0; i < count; i++) {
            ProgressBar bar = new ProgressBar(
                    getContext(),
                    null,
                    android.R.attr.progressBarStyleHorizontal
            );
            int activeColor = Color.parseColor("#ffffff");
            int inactiveColor = Color.parseColor("#898989");
            StyleHelper.setProgressTint(bar, activeColor);
            StyleHelper.setProgressBackgroundTint(bar, inactiveColor);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) barWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            // Gaps go only between bars, matching the count - 1 spacings that calculateBarWidth
            // subtracts.
            if (i < count - 1) {
                params.setMargins(0, 0, (int) spacing, 0);
            }
            bar.setLayoutParams(params);

            progressContainer.addView(bar);

            // Set progress for stories
            if (i < viewPager.getCurrentItem()) {
                bar.setProgress(100);
            } else {
                bar.setProgress(0);
            }
        }
        startProgressTimer();

        // A slide marked before starts its bar here on a revisit, without waiting for the fragment
        // to report its media again.
        if(viewedSlides.containsKey(getCurrentSlide().id)) {
            markStoryViewed();
        }
    }

    /**
     * Returns null when the container is missing or holds no bar at the current index; the polling
     * loop treats null as not yet full.
     */
    public final ProgressBar getCurrentProgressView() {
        int idx = viewPager.getCurrentItem();
        if (progressContainer == null || idx >= progressContainer.getChildCount()) {
            return null;
        }
        return (ProgressBar) progressContainer.getChildAt(idx);
    }

    /**
     * Splits the screen width evenly after 3 dp gaps: at 1080 px wide, with 3 dp as 9 px and 4
     * slides, (1080 - 27) / 4 gives 263.25, which setupProgressBars truncates to 263.
     */
    public final double calculateBarWidth(int count) {
        double screenWidth = DimensionUtils.getScreenWidth(getContext(), 0);
        double totalSpacing = (double) DimensionUtils.toPx(3) * (count - 1);
        double usableWidth = screenWidth - totalSpacing;
        return usableWidth / count;
    }

    /**
     * The slide's duration is used as milliseconds; reaching 100 is what lets the polling loop
     * advance. Only this newest animator is kept for pause and resume.
     */
    public final void startProgressAnimation(ProgressBar bar, SlideModel slide) {
        progressAnimator = ObjectAnimator.ofInt(bar, "progress", 0, 100);
        progressAnimator.setDuration(slide.duration.intValue());
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();
    }

    public void showSlide(int slide) {
        viewPager.setCurrentItem(slide, false);
        trackSlideShown();
        setupProgressBars();
        showCurrentSlide();
    }

    /**
     * Replaces the overlay with a screen view built from the slide's element inside a Campaign
     * keyed by the slide id. With no activity it returns early and the old overlay stays; if
     * building yields null, the old one is already gone and none is added. Every overlay action
     * goes to onActionClick, whatever its arguments.
     */
    public final void showCurrentSlide(){
        SlideModel slide = stories.get(storyIndex).slides.get(viewPager.getCurrentItem());
        Campaign campaign = new Campaign();
        campaign.id = slide.id;
        campaign.root = slide.element;
        Activity currentActivity = Track.findActivity(getContext());
        if(currentActivity == null)
            return;
        storyContainer.removeView(slideView);
        slideView = FlowViewBuilder.createScreenView(
                currentActivity,
                campaign,
                new DataRegistry.ActionHandler() {
                    @Override
                    public void onAction(String flowId, String flowNodeId, String eventName, String actionParams, String autoTriggered, boolean dismiss, boolean validate) {
                        onActionClick();
                    }
                }
        );
        if(slideView == null) return;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
        );

        slideView.setLayoutParams(params);
        storyContainer.addView(slideView);
        Analytics.registerView(slideView);
    }

    @Override
    public void nextSlide() {
        int currentItem = viewPager.getCurrentItem();
        if (viewPager.getAdapter() == null ||
                currentItem >= viewPager.getAdapter().getItemCount() - 1) {
            nextStory();
        } else {
            viewPager.setCurrentItem(currentItem + 1, false);
            trackSlideShown();
            setupProgressBars();
            showCurrentSlide();
        }
    }

    @Override
    public void previousSlide() {
        int currentItem = viewPager.getCurrentItem();
        if (currentItem > 0) {
            viewPager.setCurrentItem(currentItem - 1, false);
            trackSlideShown();
            setupProgressBars();
            showCurrentSlide();
        } else {
            previousStory();
        }
    }

    @Override
    public void nextStory(){
        if (storyIndex < stories.size() - 1) {
            storyIndex++;
            showStory();
        } else {
            dismiss();
        }
    }

    @Override
    public void previousStory(){
        if (storyIndex > 0) {
            storyIndex--;
            showStory();
        } else {
            dismiss();
        }
    }

    @Override
    public void onActionClick() {
        ButtonAction buttonAction = findButtonAction(getCurrentSlide().element);
        if (null == buttonAction)
            return;
        String actionType = buttonAction.type;
        String actionPayload = buttonAction.payload;
        String actionText = buttonAction.text;
        String actionPlatform = buttonAction.platform;
        Activity activity = Track.findActivity(getContext());

        if (actionType != null) {
            switch (actionType) {
                case "COPY_TEXT":
                case "REQUEST_PUSH_PERMISSION":
                case "REDIRECT_TO_SETTINGS":
                case "CALLBACK":
                    Analytics.runHostAction(activity, actionType, actionPayload, actionPlatform);
                    break;
                case "REDIRECT":
                    // Redirects only for the ANDROID platform with a payload: a registered
                    // redirect listener gets the URL, otherwise an ACTION_VIEW intent is started
                    // from the activity. A failure is printed and the click is still tracked.
                    if (actionPayload != null && actionPlatform.equals("ANDROID")) {
                        try {
                            if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(
                                        actionPayload
                                );
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(actionPayload));
                                if (activity != null) {
                                    activity.startActivity(intent);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
        EventTracker.trackEvent(
                getCurrentStory().id,
                getCurrentSlide().id,
                "click",
                actionText,
                false
        );

        dismiss();

    }

    // Depth-first search for the first button's action in the element tree
    public ButtonAction findButtonAction (FlowElement flowElement) {
        // A BUTTON node's action is returned without searching its children; if that action is
        // null, the caller's loop goes on to the next sibling subtree.
        if (flowElement.type.equals("BUTTON")) {
            return flowElement.buttonAction;
        }
        for (FlowElement child : flowElement.children) {
            ButtonAction buttonAction = findButtonAction(child);
            if (buttonAction != null) {
                return buttonAction;
            }
        }
        return null;
    }

    @Override
    public void markStoryViewed() {
        String slideId = getCurrentSlide().id;
        viewedSlides.put(slideId, true);
        startProgressAnimation(getCurrentProgressView(), getCurrentSlide());
    }

    @Override
    public void onCloseRequested() {
        dismiss();
    }

    @Override
    public void onPause() {
        fadeOut(titleView);
        fadeOut(thumbnail);
        fadeOut(progressContainer);
        fadeOut(closeButton);
        fadeOut(slideView);
        if (progressAnimator != null && progressAnimator.isRunning()){
            progressAnimator.pause();
        }
        stopProgressTimer();
    }

    @Override
    public void onResume() {
        fadeIn(titleView);
        fadeIn(thumbnail);
        fadeIn(progressContainer);
        fadeIn(closeButton);
        fadeIn(slideView);
        if(progressAnimator != null && progressAnimator.isPaused()) {
            progressAnimator.resume();
        }
        startProgressTimer();
    }

    /**
     * Runs over 300 ms; a null view, such as an overlay that was never built, is skipped.
     */
    public final void fadeIn(View view) {
        if (view == null) return;
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        fadeIn.setDuration(300);
        fadeIn.start();
    }

    public final void fadeOut(View view) {
        if (view == null) return;
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        fadeOut.setDuration(300);
        fadeOut.start();
    }

    /**
     * The pager must be set up before showCurrentSlide, which reads the new story's current item.
     */
    public final void showStory() {
        loadStoryImages();
        setupPager();
        showCurrentSlide();
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
            if (progressAnimator != null){
                progressAnimator.pause();
            }
            if(dismissListener != null) {
                dismissListener.onDone();
            }
            Plotline.setShouldDisablePlotline(false);
            stopProgressTimer();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
