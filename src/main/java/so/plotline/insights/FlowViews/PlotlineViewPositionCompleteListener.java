package so.plotline.insights.FlowViews;

import so.plotline.insights.Models.ViewPosition;

/**
 * Receives the position of one element, or null when it is not on screen.
 */
public interface PlotlineViewPositionCompleteListener {
    void onViewReady(ViewPosition position);
}
