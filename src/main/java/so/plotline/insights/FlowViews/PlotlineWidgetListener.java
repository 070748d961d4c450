package so.plotline.insights.FlowViews;

/**
 * Told the size of a widget's content, in dp, each time it is laid out; 0 x 0 when it is empty.
 */
public interface PlotlineWidgetListener {
    void onWidgetReady(int widthDp, int heightDp);
}
