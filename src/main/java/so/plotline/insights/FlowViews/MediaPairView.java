/*
 * Shows one of two page views built from a flow element: the first while the pair content is not
 * secondary, the second once it is. Both views are built in the constructor. A RewardManager
 * callback flips the secondary flag and reposts the layout, which swaps the visible child.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import so.plotline.insights.DataRegistry.ActionHandler;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.RewardManager;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.FlowElement;
import so.plotline.insights.Models.PairContent;

public class MediaPairView extends FrameLayout {
    public View firstView;
    public View secondView;
    public PairContent content;
    public double heightDp, widthDp;
    public Campaign flowModel;
    public ActionHandler analytics;

    // Returns null when the element has fewer than two pages
    public static MediaPairView create(Context context, FlowElement element, Campaign flowModel, ActionHandler analytics) {
        if (element.pages.size() < 2)
            return null;
        else return new MediaPairView(context, element, flowModel, analytics);
    }

    public MediaPairView(Context context, FlowElement data, Campaign flowModel, ActionHandler analytics) {
        super(context);

        this.content = data.pairContent;
        this.heightDp = data.height;
        this.widthDp = data.width;
        this.flowModel = flowModel;
        this.analytics = analytics;
        // create already rejects fewer than two pages, but the constructor is public; with fewer
        // pages, both views stay null.
        if (data.pages.size() > 1) {
            secondView = FlowViewBuilder.buildNodeView(context, data.pages.get(1), flowModel, analytics, false, false);
            firstView = FlowViewBuilder.buildNodeView(context, data.pages.get(0), flowModel, analytics, false, false);
        }
        scheduleLayout();
        registerForReward();
    }

    public final void registerForReward() {
        // Content that is already secondary has nothing to switch to, so only a pair showing its
        // first view registers, keyed by content id.
        if (content != null && !content.secondary) {
            RewardManager.getInstance().register(content.id, this, this::setSecondaryFlag);
        }
    }

    public final void scheduleLayout() {
        // layoutChildren dereferences getLayoutParams(), which is null until the view is given
        // layout params, so the work is posted to run after the current main-thread task. Posting
        // also moves calls from setSecondaryFlag onto the main thread.
        new Handler(Looper.getMainLooper()).post(this::layoutChildren);
    }

    private void layoutChildren() {
        if (content != null) {
            // Clearing first means each pass leaves at most one child, whichever the flag selects.
            removeAllViews();
            if (widthDp > 0)
                getLayoutParams().width = Analytics.dpToPx(widthDp);
            if (heightDp > 0)
                getLayoutParams().height = Analytics.dpToPx(heightDp);
            if (content.secondary) {
                if (secondView != null) {
                    addView(secondView, new LayoutParams(Analytics.dpToPx(widthDp), Analytics.dpToPx(heightDp)));
                }
            } else {
                if (firstView != null) {
                    addView(firstView, new LayoutParams(Analytics.dpToPx(widthDp), Analytics.dpToPx(heightDp)));
                }
            }
        }
    }

    private void setSecondaryFlag(boolean b) {
        content.secondary = b;
        scheduleLayout();
    }
}
