/*
 * Shows a remotely configured widget inside this LinearLayout slot, keyed by elementId. renderView
 * hands the stored WidgetModel for that key to applyWidget, which builds either a flow view
 * (DEFAULT) or a stories view (STORIES) on the main looper. After layout it reports the content's
 * size in dp to PlotlineWidgetListener.onWidgetReady, or 0 x 0 when nothing is shown; test users
 * get a labelled placeholder instead. While loading, a preloaded minimum height and an optional
 * Lottie placeholder hold the space and are removed once content is built. Reloads come from a
 * dashboard-ready callback, a RenderCallback in CallbackRegistry, attribute updates and an
 * optional refresh loop stopped in onDetachedFromWindow; clicks are dispatched by action type and
 * tracked.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.WidgetsLoadTask;
import so.plotline.insights.Database.WidgetLoadTask;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.PlotlineWidgetListener;
import so.plotline.insights.FlowViews.Stories.StoriesView;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.CallbackRegistry;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FlowHelper;
import so.plotline.insights.Helpers.ImagePreloader;
import so.plotline.insights.Helpers.RenderCallback;
import so.plotline.insights.Listeners.PlotlineWidgetChangeListener;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.WidgetModel;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Tasks.AsyncTaskRunner;

/**
 Plotline Widget view that can be added to an Android view programatically or through xml.
 */
public class PlotlineWidget extends LinearLayout {

    /**
     * Static, so it is shared by every PlotlineWidget in the process. showWidget stores
     * "widgetId_campaignId" keys here so the "show" event is sent once per pair for the life of
     * the process. For example, widget "w1" showing flow "f9" adds "w1_f9", and later reloads or
     * other instances showing the same pair skip tracking.
     */
    public static final HashSet<String> shownWidgetKeys = new HashSet<>();

    /**
     * The view most recently built by buildFlowView or buildStoriesView. The global layout
     * listeners read its size, and each build replaces it.
     */
    public View currentView;

    /**
     * Ids of the stories now rendered, taken from Analytics.getStoryIds in applyWidget.
     * checkWidgetChanged compares a fresh set against this one to decide whether a STORIES widget
     * changed, and resetWidgetState empties it.
     */
    public Set<String> storyIds = new HashSet<>();
    /**
     * Key for the stored widget lookup and the preloaded-height map, and for the match against
     * flow.elementId or widget.widgetKey before content is added. The constructors and
     * setElementId mirror it into the view tag. When it is null at render time, renderView fills
     * it from the view's resource entry name.
     */
    public String elementId;
    /**
     * Set only on the DEFAULT path of applyWidget and compared in checkWidgetChanged.
     * activeWidgetId also goes out with click events, as "" when it is null.
     */
    public String activeWidgetId;
    public String activeFlowId;
    /**
     * Receives onWidgetReady(widthDp, heightDp) after content lays out, and (0, 0) whenever
     * nothing is shown.
     */
    public PlotlineWidgetListener widgetListener;
    /**
     * Properties of the last applied widget, attached to both the show event and the click events.
     */
    public JSONObject widgetProperties;

    // Preloaded height
    public LottieAnimationView loadingAnimation;

    /**
     * Constructors add only a WeakReference to renderCallback here. The registry therefore does
     * not hold the callback strongly, while the renderCallback field keeps it reachable for as
     * long as this widget is.
     */
    public CallbackRegistry widgetRegistry = CallbackRegistry.getInstance();
    /**
     * Non-null exactly while the auto-refresh loop is running. applyWidget creates it once,
     * onDetachedFromWindow clears it, and runRefreshLoop posts nothing while it is null.
     */
    public Handler refreshHandler = null;

    /**
     * Invoked through CallbackRegistry; it does a full render that clears the current content
     * first.
     */
    public RenderCallback renderCallback = new RenderCallback() {
        @Override
        public void onRender() {
            renderView();
        }
    };

    /**
     Constructor for instantiating from java code.
     */
    public PlotlineWidget(Context context) {
        // Unlike the other constructors, this one does not call renderView, and elementId stays
        // null. Nothing loads until renderView runs, for example through setElementId.
        super(context);
        // Match-parent width and wrap-content height. inflate with attachToRoot true adds the
        // layout's views directly into this view.
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        try {
            widgetRegistry.addListener(new WeakReference<RenderCallback>(renderCallback));
            registerCallback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     Constructor for instantiating from java code with an elementId.

     @param elementId The elementId.
     */
    public PlotlineWidget(Context context, String elementId) {
        super(context);
        // The tag mirrors elementId, as setElementId also keeps it.
        this.setTag(elementId);
        this.elementId = elementId;
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        // Rendering starts before the callbacks are registered, with elementId already set.
        renderView();
        try {
            widgetRegistry.addListener(new WeakReference<RenderCallback>(renderCallback));
            registerCallback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     Constructor for instantiating from java code with an elementId and {@link PlotlineWidgetListener}.
     @param elementId The elementId.
     @param listener The PlotlineWidgetListener.
     */
    public PlotlineWidget(Context context, String elementId, PlotlineWidgetListener listener) {
        super(context);
        this.setTag(elementId);
        this.elementId = elementId;
        this.widgetListener = listener;
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        renderView();
        try {
            widgetRegistry.addListener(new WeakReference<RenderCallback>(renderCallback));
            registerCallback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     Constructor for instantiating from xml.
     */
    public PlotlineWidget(Context context, AttributeSet attributeSet) {
        // elementId is not set here, so renderView derives it from the android:id entry name. For
        // example, a view declared with @+id/home_banner renders the widget keyed "home_banner".
        super(context, attributeSet);

        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        renderView();
        try {
            widgetRegistry.addListener(new WeakReference<RenderCallback>(renderCallback));
            registerCallback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     Initiate the rendering of the view.
     */
    public void renderView() {
        // Clears the current content and applies the preloaded height before loading. reload()
        // does neither, so the old content stays visible until applyWidget replaces it.
        renderView(true);
    }

    /**
     Refresh the widget.
     */
    public void reload() {
        renderView(false);
    }

    /**
     This method is used to change the elementId for the widget.

     @param elementId The elementId.
     */
    public void setElementId(String elementId) {
        DebugHelper.log("setElementId called for " + elementId);
        this.elementId = elementId;
        this.setTag(elementId);
        // Re-renders with clearing, so content built for the previous key is removed at once.
        renderView();
    }

    /**
     This method registers the callback when widgets are setup on the dashboard.
     */
    public void registerCallback() {
        // Only a weak reference is captured, so this registration on the Plotline singleton does
        // not keep a detached widget reachable; once the widget is collected, the callback does
        // nothing. When the dashboard is ready, the widget reloads only if checkForWidgetChange
        // reports a difference.
        try {
            // get weak reference
            WeakReference<PlotlineWidget> weakWidgetRef = new WeakReference<>(this);

            // register listener
            Plotline.getInstance().registerWidgetReadyCallback(() -> {
                PlotlineWidget widget = weakWidgetRef.get();
                if (widget != null) {
                    widget.checkForWidgetChange(shouldReload -> {
                        if (shouldReload) {
                            widget.reload();
                        }
                    });
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     Loads the view for the provided campaign.

     @param campaign The campaign.
     */
    public void loadView(Campaign campaign) {
        // this makes changes to the view so on the UI thread.
        new Handler(Looper.getMainLooper()).post(() -> buildFlowView(campaign));
    }

    /**
     Resets all the saved state of the widget.
     */
    public void resetWidgetState() {
        // With both ids null, the next DEFAULT change check reports a change for any non-null
        // widgetId, since Objects.equals("w1", null) is false. The emptied story set likewise
        // differs from any non-empty new set.
        try {
            activeWidgetId = null;
            activeFlowId = null;
            storyIds.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     Clears all the stored widgets.

     @param context The context.
     */
    public static void clearWidgetData(Context context) {
        // The database is initialised first, since this static method does not depend on any
        // widget having been created. The empty JSONArray given to WidgetsLoadTask is what stands
        // for "no widgets".
        try {
            Plotline.getInstance().initializeDb(context);
            AsyncTaskRunner.execute(new WidgetsLoadTask(new JSONArray()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     Used to check if the widget state has changed.

     @param listener The listener that will be called.
     */
    public void checkForWidgetChange(PlotlineWidgetChangeListener listener) {
        // Loads the stored model for the current elementId and passes it to checkWidgetChanged,
        // which answers the listener with true or false.
        AsyncTaskRunner.execute(new WidgetLoadTask(
                getContext(),
                elementId,
                widget -> checkWidgetChanged(listener, widget)
        ));
    }

    /**
     Sets the {@link PlotlineWidgetListener} for the widget.
     @param listener The PlotlineWidgetListener.
     */
    public void setPlotlineWidgetListener(PlotlineWidgetListener listener) {
        this.widgetListener = listener;
    }

    public void renderView(Boolean shouldClearViews) {
        DebugHelper.log("renderView called for " + elementId);

        // On the clearing path, the preloaded height is applied with an empty animation name, so
        // only the minimum height is reserved. On the reload path, applyWidget does this later
        // using the widget's placeholderAnimation.
        if (shouldClearViews) {
            removeAllViews();
            // Apply the preloaded height without a placeholder animation.
            setPreloadedHeight("");
        }

        // getResourceEntryName throws NotFoundException for a view without a resource id
        // (View.NO_ID). elementId then stays null and the next check returns without loading
        // anything.
        if (elementId == null) {
            try {
                elementId = this.getResources().getResourceEntryName(this.getId());
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

        if (elementId == null) {
            return;
        }

        // Test users never load a real widget. They see a label naming the elementId, whose
        // measured size is reported like real content.
        if (Plotline.getInstance().getIsTestUser()) {
            // The reload path did not clear earlier, so the old content is removed here.
            if (!shouldClearViews) {
                removeAllViews();
            }
            // Drops any minimum height set by the clearing path, so the label is measured at its
            // own height.
            resetPreloadedHeight();

            TextView tv = new TextView(this.getContext());
            tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            tv.setPadding(
                    0,
                    (int) DimensionUtils.toPx(20),
                    0,
                    (int) DimensionUtils.toPx(20)
            );
            tv.setText("Plotline Widget: " + elementId);
            tv.setGravity(Gravity.CENTER);
            tv.setBackgroundColor(Color.parseColor("#e8e6f7"));
            tv.setTextColor(Color.parseColor("#6255ff"));
            this.addView(tv);

            // The listener removes itself first so it fires only once, on the first layout pass.
            tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // The cast holds because LinearLayout.LayoutParams extends MarginLayoutParams.
                    // Margins are added before conversion: a 1000 px wide view with 20 px left and
                    // right margins gives 1040 px.
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
                    int width = tv.getWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                    int height = tv.getHeight() + layoutParams.topMargin + layoutParams.bottomMargin;

                    int widthDp = (int) DimensionUtils.pxToDp(width);
                    int heightDp = (int) DimensionUtils.pxToDp(height);
                    DebugHelper.log("Plotline Widget:" + widthDp + ", " + heightDp);
                    if (widgetListener != null) {
                        widgetListener.onWidgetReady(widthDp, heightDp);
                    }
                }
            });

            return;
        }

        // The loaded model, which may be null, is handed to applyWidget with the same
        // shouldClearViews flag.
        WidgetLoadTask widgetLoadTask = new WidgetLoadTask(
                getContext(),
                elementId,
                widget -> applyWidget(shouldClearViews, widget)
        );

        AsyncTaskRunner.execute(widgetLoadTask);
    }

    private void applyWidget(Boolean shouldClearViews, WidgetModel widget) {
        // On the reload path, the old content is removed only now, once the new model is known.
        if (!shouldClearViews) {
            // clear views anyway if not already cleared
            this.removeAllViews();
        }

        // No widget means a null model, or a model with no campaign and no stories. State is reset
        // so the next change check reports a change, the placeholder is removed, and 0 x 0 is
        // reported.
        if (widget == null || (widget.campaign == null && !widget.storiesConfig.hasStories)) {
            DebugHelper.log("No widget configured for " + elementId);
            resetWidgetState();
            resetPreloadedHeight();
            if (widgetListener != null) {
                widgetListener.onWidgetReady(0, 0);
            }
            return;
        }

        // The clearing path already reserved the height without an animation; here the widget's
        // own placeholder animation is shown as well.
        if (!shouldClearViews) {
            // set preloaded height
            setPreloadedHeight(widget.placeholderAnimation);
        }

        DebugHelper.log("Loading widget for " + elementId + " with widgetId " + widget.widgetId);
        // Saved before building so that the show event and later click events carry these
        // properties.
        widgetProperties = widget.properties;

        // Only "DEFAULT" and "STORIES" are handled. Any other type leaves the preloaded height and
        // placeholder in place and calls no listener.
        switch (widget.type) {
            case "DEFAULT": {
                Campaign campaign = widget.campaign;
                activeWidgetId = widget.widgetId;

                // campaign can be null here only when the model has stories, which lets it pass
                // the check above. activeFlowId then keeps its previous value.
                if (campaign != null) {
                    activeFlowId = campaign.id;
                }

                // Check asset download.
                FlowHelper.loadFlowAssets(getContext(), campaign, () -> showWidget(campaign, widget));

                // The handler and its loop are started once, so a reload (from the loop's own
                // check or a dashboard update) keeps one loop, at the interval it started with.
                // onDetachedFromWindow clears the handler, which stops the loop.
                if (widget.autoRefresh) {
                    // refreshInterval is passed to postDelayed, so it is read as milliseconds.
                    if (refreshHandler == null) {
                        refreshHandler = new Handler(Looper.getMainLooper());
                        runRefreshLoop(widget.refreshInterval);
                    }
                }
                break;
            }
            case "STORIES":
                // Replaced before rendering, so later change checks compare against the stories
                // being shown.
                storyIds = Analytics.getStoryIds(widget.storiesConfig.stories);

                if (widget.storiesConfig.settings.headerContent != null) {
                    // First download header assets.
                    Campaign headerFlow = new Campaign();
                    // A synthetic flow wraps the header content so that its assets load like any
                    // flow. Its id is derived from the slot, e.g. elementId "home" gives
                    // "PL_STORY_HEADER_home", and handleHeaderAction reports header clicks under
                    // that id.
                    headerFlow.type = "WIDGET";
                    headerFlow.root = widget.storiesConfig.settings.headerContent;
                    headerFlow.id = "PL_STORY_HEADER_" + elementId;

                    // Load stories view after downloading assets.
                    FlowHelper.loadFlowAssets(getContext(), headerFlow, () -> renderWidgetFor(widget, headerFlow));
                } else {
                    // No header, render the stories view directly.
                    loadWidget(widget);
                }

                break;
        }
    }

    /**
     * Looks up the height for elementId in the preloaded-height map and converts it with toPx,
     * e.g. 120 becomes setMinimumHeight(toPx(120)). Only a positive height is applied. A non-empty
     * animation name then adds a looping Lottie view of that same height, centre-cropped.
     */
    public void setPreloadedHeight(String placeholderAnim) {
        try {
            // If there isn't a preloadedHeight don't do anything
            if (Plotline.getInstance().getPreloadedHeights().containsKey(elementId)) {
                Double preloadedHeight = Plotline.getInstance().getPreloadedHeights().get(elementId);

                // A zero or null height returns before the animation step, so no placeholder is
                // shown even when an animation name is given.
                if (preloadedHeight != null && preloadedHeight > 0) {
                    DebugHelper.log("[Preloaded Height] Setting preloaded height " + preloadedHeight);
                    this.setMinimumHeight((int) DimensionUtils.toPx(preloadedHeight.floatValue()));
                } else {
                    // Preloaded height is 0.
                    return;
                }

                // Show placeholder animation.
                try {
                    if (placeholderAnim == null || placeholderAnim.isEmpty()) {
                        // don't show anything
                    } else {
                        loadingAnimation = new LottieAnimationView(getContext());
                        loadingAnimation.setRepeatCount(LottieDrawable.INFINITE);

                        ImagePreloader.loadAnimation(getContext(), loadingAnimation, placeholderAnim);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                (int) DimensionUtils.toPx(preloadedHeight.floatValue())
                        );
                        params.gravity = Gravity.CENTER;
                        loadingAnimation.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        loadingAnimation.setLayoutParams(params);
                        loadingAnimation.playAnimation();

                        this.addView(loadingAnimation);
                    }

                    // Handle Flutter case
                    if (loadingAnimation != null && Plotline.getInstance().getFramework().equals("FLUTTER")) {
                        loadingAnimation.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // resetPreloadedHeight may have removed and nulled the animation
                                // before this layout pass runs.
                                if (loadingAnimation != null) {
                                    loadingAnimation.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) loadingAnimation.getLayoutParams();
                                    int width = loadingAnimation.getWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                                    int height = loadingAnimation.getHeight() + layoutParams.topMargin + layoutParams.bottomMargin;

                                    int widthDp = (int) DimensionUtils.pxToDp(width);
                                    int heightDp = (int) DimensionUtils.pxToDp(height);
                                    DebugHelper.log("Plotline Widget:" + widthDp + ", " + heightDp);
                                    if (widgetListener != null) {
                                        widgetListener.onWidgetReady(widthDp, heightDp);
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the minimum height back to 0 only when a positive preloaded height exists for this key.
     * The placeholder animation is removed whether or not the key is in the map. Called once real
     * content is built, when there is no widget, and for test users.
     */
    public void resetPreloadedHeight() {
        try {
            // If there isn't a preloadedHeight don't do anything
            if (Plotline.getInstance().getPreloadedHeights().containsKey(elementId)) {
                Double preloadedHeight = Plotline.getInstance().getPreloadedHeights().get(elementId);

                if (preloadedHeight != null && preloadedHeight > 0) {
                    DebugHelper.log("[Preloaded Height] Resetting preloaded height " + preloadedHeight);
                    this.setMinimumHeight(0);
                }
            }

            // remove if there was an animation.
            if (loadingAnimation != null) {
                this.removeView(loadingAnimation);
                loadingAnimation = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers true when no widget is configured. For DEFAULT, it answers true when the widget id
     * or the campaign id differs from the active ones; a null campaign never counts as a flow
     * change. Example: active w1/f1 with stored w1/f2 gives true, and stored w1/f1 gives false.
     * For any other type the listener is never called, so a refresh loop waiting on the answer
     * does not reschedule.
     */
    private void checkWidgetChanged(PlotlineWidgetChangeListener listener, WidgetModel widget) {
        if (widget == null || (widget.campaign == null && !widget.storiesConfig.hasStories)) {
            if (listener != null) {
                // No widget configured, report a change.
                listener.didWidgetChange(true);
            }
            return;
        }

        switch (widget.type) {
            case "DEFAULT": {
                if (listener != null) {
                    boolean activeWidgetIdChanged = !Objects.equals(widget.widgetId, activeWidgetId);

                    boolean activeFlowIdChanged = widget.campaign != null && !Objects.equals(widget.campaign.id,
                            activeFlowId);

                    listener.didWidgetChange(activeWidgetIdChanged || activeFlowIdChanged);
                }
                break;
            }
            case "STORIES": {
                Set<String> newStoryIds = Analytics.getStoryIds(widget.storiesConfig.stories);
                // Set.equals ignores order, so {a, b} against {b, a} reports no change.
                if (!storyIds.equals(newStoryIds) && listener != null) {
                    listener.didWidgetChange(true);
                } else if (listener != null) {
                    listener.didWidgetChange(false);
                }
                break;
            }
        }
    }

    /**
     * Without a header, the stories view is built with a null header flow.
     */
    public final void loadWidget(WidgetModel widget) {
        // Directly build the stories view.
        this.postStoriesView(widget, null);
    }

    private void renderWidgetFor(WidgetModel widget, Campaign headerCampaign) {
        this.postStoriesView(widget, headerCampaign);
    }

    /**
     Loads the flow view, watches the flow's attributes and tracks the first show of the widget.

     @param campaign The campaign of the widget.
     */
    private void showWidget(Campaign campaign, WidgetModel widget) {
        // loadView only posts the build to the main looper. The preloaded height and placeholder
        // are therefore removed here before the flow view is actually added.
        this.loadView(campaign);

        // Reset the preloaded height
        resetPreloadedHeight();

        // Set the attr listener
        if (campaign.attributeKeys.size() > 0) {
            // When attributes update, mergeWidgetFields rebuilds the flow only if some value
            // differs. Each call of showWidget registers another monitor.
            AttributeMonitor.register(new AttributeMonitor(
                    campaign.attributeKeys,
                    attrs -> mergeWidgetFields(campaign, attrs)
            ));
        }

        // Tracks "show" once per widgetId and campaign id pair per process; the pair is added to
        // the set after tracking.
        if (!PlotlineWidget.shownWidgetKeys.contains(widget.widgetId + "_" + campaign.id)) {
            // Track shown event
            EventTracker.track(
                    widget.widgetId,
                    campaign.id,
                    null,
                    "show",
                    "",
                    false,
                    null,
                    null,
                    null,
                    widgetProperties
            );
            PlotlineWidget.shownWidgetKeys.add(widget.widgetId + "_" + campaign.id);
        }
    }

    /**
     * Posts a single delayed check. The chain is scheduleRefresh, then refreshIfChanged, then
     * checkForWidgetChange, then refreshWidget, which calls back here, so at most one check is
     * pending. With 30000, checks come roughly 30 s apart plus load time.
     */
    public void runRefreshLoop(int delayMillis) {
        if (this.refreshHandler != null) {
            this.refreshHandler.postDelayed(() -> scheduleRefresh(delayMillis), delayMillis);
        }
    }

    private void scheduleRefresh(int delayMillis) {
        refreshIfChanged(delayMillis);
    }

    public void refreshIfChanged(int delayMillis) {
        this.checkForWidgetChange(shouldReset -> refreshWidget(delayMillis, shouldReset));
    }

    /**
     * reload runs only when a change was reported. The loop is rescheduled either way, but if
     * reload throws, the catch skips runRefreshLoop and the loop ends.
     */
    private void refreshWidget(int delayMillis, boolean shouldReset) {
        try {
            if (shouldReset) {
                reload();
            }
            runRefreshLoop(delayMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void postStoriesView(WidgetModel widget, Campaign flow) {
        // Posted to the main looper because buildStoriesView changes the view hierarchy.
        new Handler(Looper.getMainLooper()).post(() -> buildStoriesView(flow, widget));
    }

    /**
     * The flow is rebuilt once, and only if some key is new or its value differs.
     */
    private void mergeWidgetFields(Campaign flow, Map<String, String> attrs) {
        // Stores each new or differing value and rebuilds at most once. Example: stored {name:
        // "A"} with incoming "A" gives no rebuild; incoming "B" stores "B" and calls loadView
        // once. A key whose stored value is null always counts as changed.
        boolean changed = false;
        for (String key : attrs.keySet()) {
            String value = attrs.get(key);
            String valueOfKey = flow.attributeValues.get(key);
            if (valueOfKey == null || !valueOfKey.equals(value)) {
                changed = true;
                flow.attributeValues.put(key, value);
            }
        }
        if (changed) {
            this.loadView(flow);
        }
    }

    /**
     * Runs on the main looper, posted by loadView.
     */
    private void buildFlowView(Campaign flow) {
        this.currentView = FlowViewBuilder.createScreenView(
                getContext(),
                flow,
                (name, text, type, origin, platform, readyForDismiss, isFromPlotline) ->
                        this.handleAction(
                                flow,
                                name,
                                text,
                                type,
                                origin,
                                platform,
                                readyForDismiss,
                                isFromPlotline
                        ));

        // A null view from the builder reports 0 x 0 and leaves the existing children in place.
        if (this.currentView == null) {
            if (widgetListener != null) {
                widgetListener.onWidgetReady(0, 0);
            }
            return;
        }

        // Removes the placeholder or previous content before the new view is added.
        this.removeAllViews();

        if (flow != null) {
            // The flow is added only if it belongs to this slot. A campaign still in flight after
            // setElementId changed the key no longer matches and is discarded, with state reset
            // and 0 x 0 reported.
            if (flow.elementId != null && elementId != null && flow.elementId.equals(elementId)) {
                this.addView(currentView);
                currentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        currentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) currentView.getLayoutParams();
                        int width = currentView.getWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                        int height = currentView.getHeight() + layoutParams.topMargin + layoutParams.bottomMargin;

                        int widthDp = (int) DimensionUtils.pxToDp(width);
                        int heightDp = (int) DimensionUtils.pxToDp(height);
                        DebugHelper.log("Plotline Widget:" + widthDp + ", " + heightDp);
                        if (widgetListener != null) {
                            widgetListener.onWidgetReady(widthDp, heightDp);
                        }
                    }
                });
            } else {
                resetWidgetState();
                if (widgetListener != null) {
                    widgetListener.onWidgetReady(0, 0);
                }
            }
        } else {
            resetWidgetState();
            if (widgetListener != null) {
                widgetListener.onWidgetReady(0, 0);
            }
        }
    }

    /**
     Builds the stories view and adds it to the view. Posted on UI thread.
     */
    private void buildStoriesView(Campaign headerWidget, WidgetModel widget) {
        // The placeholder and minimum height are dropped before the new content is measured.
        resetPreloadedHeight();
        if (headerWidget != null) {
            // A vertical container stacks the header flow above the stories. If the header builds
            // to null, the container holds only the stories.
            LinearLayout container = new LinearLayout(getContext());
            container.setOrientation(VERTICAL);
            container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            View header = FlowViewBuilder.createScreenView(getContext(), headerWidget, (name, text, type, origin,
                    platform, readyForDismiss, isFromPlotline) -> this.handleHeaderAction(
                    headerWidget,
                    name,
                    text,
                    type,
                    origin,
                    platform,
                    readyForDismiss,
                    isFromPlotline
            ));

            if (header != null) {
                container.addView(header);
            }

            container.addView(new StoriesView(getContext(), widget));
            currentView = container;
        } else {
            currentView = new StoriesView(getContext(), widget);
        }

        if (currentView == null) {
            if (widgetListener != null) {
                widgetListener.onWidgetReady(0, 0);
            }
            return;
        }

        this.removeAllViews();

        // The stories view is attached only when the model's widgetKey matches this slot's
        // elementId.
        if (widget.widgetKey != null && elementId != null && widget.widgetKey
                .equals(elementId)) {
            this.addView(currentView);

            // Padding from the stories settings (top, end, bottom, start).
            int topM = (int) DimensionUtils.toPx((float) (widget.storiesConfig.settings.padding[0]));
            int endM = (int) DimensionUtils.toPx((float) (widget.storiesConfig.settings.padding[1]));
            int bottomM = (int) DimensionUtils.toPx((float) (widget.storiesConfig.settings.padding[2]));
            int startM = (int) DimensionUtils.toPx((float) (widget.storiesConfig.settings.padding[3]));

            // Settings padding is ordered top, end, bottom, start. setPadding takes left, top,
            // right, bottom, so start is applied as left and end as right. Example: [8, 16, 8, 24]
            // gives left 24, top 8, right 16, bottom 8, each passed through toPx first.
            currentView.setPadding(startM, topM, endM, bottomM);
            currentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    currentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) currentView.getLayoutParams();
                    int width = currentView.getWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                    int height = currentView.getHeight() + layoutParams.topMargin + layoutParams.bottomMargin;

                    int widthDp = (int) DimensionUtils.pxToDp(width);
                    int heightDp = (int) DimensionUtils.pxToDp(height);
                    DebugHelper.log("Plotline Widget:" + widthDp + ", " + heightDp);
                    if (widgetListener != null) {
                        widgetListener.onWidgetReady(widthDp, heightDp);
                    }
                }
            });
        } else {
            resetWidgetState();
            if (widgetListener != null) {
                widgetListener.onWidgetReady(0, 0);
            }
        }
    }

    /**
     * actionValue keeps the original origin for the click event, while origin is nulled for every
     * type except REWARD with a non-null value on "ANDROID". For example, REDIRECT with a URL
     * opens it through an ACTION_VIEW intent from the host activity, and the event then carries
     * origin null with the URL as actionValue.
     */
    private void handleAction(
            Campaign flow, String id, String text, String type, String origin,
            String platform, boolean isReadyForDismiss, boolean isFromPlotline
    ) {
        // The unmodified value is reported along with the click.
        String actionValue = origin;
        if (type != null) {
            switch (type) {
                case "IDENTIFY_USER":
                    if (origin != null) {
                        try {
                            // For TRACK_EVENT, origin is expected to be JSON with "eventName" and
                            // an optional "properties" object. A parse error or missing key is
                            // caught, so nothing is forwarded but the click is still tracked.
                            JSONObject data = new JSONObject(origin);
                            Plotline.identify(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    origin = null;
                    break;
                case "REWARD":
                    if (origin == null || !platform.equals("ANDROID")) {
                        origin = null;
                    }
                    break;
                case "TRACK_EVENT":
                    if (origin != null) {
                        try {
                            JSONObject data = new JSONObject(origin);
                            String eventName = data.getString("eventName");
                            JSONObject eventProperties = new JSONObject();
                            if (data.has("properties")) {
                                eventProperties = data.getJSONObject("properties");
                            }
                            Plotline.track(eventName, eventProperties);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    origin = null;
                    break;
                case "REDIRECT":
                    if (origin != null && platform.equals("ANDROID")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(origin));
                            Activity activity = Track.findActivity(getContext());
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    origin = null;
                    break;
                case "REQUEST_PUSH_PERMISSION":
                case "COPY_TEXT":
                case "CALLBACK":
                case "REDIRECT_TO_SETTINGS":
                    Analytics.runHostAction(Track.findActivity(getContext()), type, origin, platform);
                    origin = null;
                    break;
                default:
                    origin = null;
                    break;
            }
        } else {
            origin = null;
        }

        // Without a type, no click event is sent. The dismiss flag is true only for "END" and
        // "REDIRECTANDEND".
        if (type != null) {
            EventTracker.track(
                    activeWidgetId != null ? activeWidgetId : "",
                    flow.id,
                    null,
                    "click",
                    text,
                    type.equals("END") || type.equals("REDIRECTANDEND"),
                    origin,
                    type,
                    actionValue,
                    widgetProperties
            );
        }
    }

    /**
     * Runs the same dispatch for clicks in the stories header. flow.id is then the synthetic
     * PL_STORY_HEADER id, and activeWidgetId is set only by the DEFAULT path, so it is "" unless
     * an earlier DEFAULT load set it.
     */
    private void handleHeaderAction(
            Campaign flow, String id, String text, String type, String origin,
            String platform, boolean isReadyForDismiss, boolean isFromPlotline
    ) {
        // The unmodified value is reported along with the click.
        String actionValue = origin;
        if (type != null) {
            switch (type) {
                case "IDENTIFY_USER":
                    if (origin != null) {
                        try {
                            JSONObject data = new JSONObject(origin);
                            Plotline.identify(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    origin = null;
                    break;
                case "REWARD":
                    if (origin == null || !platform.equals("ANDROID")) {
                        origin = null;
                    }
                    break;
                case "TRACK_EVENT":
                    if (origin != null) {
                        try {
                            JSONObject data = new JSONObject(origin);
                            String eventName = data.getString("eventName");
                            JSONObject eventProperties = new JSONObject();
                            if (data.has("properties")) {
                                eventProperties = data.getJSONObject("properties");
                            }
                            Plotline.track(eventName, eventProperties);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    origin = null;
                    break;
                case "REDIRECT":
                    if (origin != null && platform.equals("ANDROID")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(origin));
                            Activity activity = Track.findActivity(getContext());
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    origin = null;
                    break;
                case "REQUEST_PUSH_PERMISSION":
                case "COPY_TEXT":
                case "CALLBACK":
                case "REDIRECT_TO_SETTINGS":
                    Analytics.runHostAction(Track.findActivity(getContext()), type, origin, platform);
                    origin = null;
                    break;
                default:
                    origin = null;
                    break;
            }
        } else {
            origin = null;
        }

        if (type != null) {
            EventTracker.track(
                    activeWidgetId != null ? activeWidgetId : "",
                    flow.id,
                    null,
                    "click",
                    text,
                    type.equals("END") || type.equals("REDIRECTANDEND"),
                    origin,
                    type,
                    actionValue,
                    widgetProperties
            );
        }
    }

    /**
     * A null token removes every pending callback, so the queued refresh check is dropped. Nulling
     * the handler makes a check already in flight stop at runRefreshLoop, and lets a later DEFAULT
     * auto-refresh apply start a fresh loop.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.refreshHandler != null) {
            this.refreshHandler.removeCallbacksAndMessages(null);
            this.refreshHandler = null;
        }
    }

    /**
     * Single no-argument callback; a lambda like the one passed in registerCallback has this
     * shape.
     */
    public interface WidgetReadyCallback {
        void onReady();
    }

}
