package so.plotline.insights.Listeners;

/**
 * Tells whether the content of a widget changed.
 */
public interface PlotlineWidgetChangeListener {
    void didWidgetChange(boolean changed);
}
