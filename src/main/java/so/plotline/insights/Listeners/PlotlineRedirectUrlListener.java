package so.plotline.insights.Listeners;

/**
 * Receives a redirect URL instead of the SDK opening it.
 */
public interface PlotlineRedirectUrlListener {
    void onPlotlineRedirectUrl(String url);
}
