package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.view.View;

import java.util.List;

import so.plotline.insights.Models.ClientElementSelector;

/**
 * Finds elements and their positions on screen. The SDK has a default for native views; a host
 * framework can replace it through PlotlineInternal.setPositionCallback.
 */
public interface PlotlineViewPositionCallback {
    void areViewsPresent(Activity activity, List<ElementSearchObject> elements, PlotlineViewsPresenceListener listener);

    void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener listener);

    View getView(Activity activity, String clientFragmentId, String clientElementId, ClientElementSelector clientElementSelector);

    void getViewPosition(Activity activity, String clientFragmentId, String clientElementId, ClientElementSelector clientElementSelector, PlotlineViewPositionCompleteListener listener);
}
