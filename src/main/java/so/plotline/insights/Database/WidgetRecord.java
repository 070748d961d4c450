/*
 * One stored row: a widget key, its widgets as JSON text, and an update time.
 */
package so.plotline.insights.Database;

public class WidgetRecord {
    public String widgetKey;

    public String widgetDataJson;

    public Long updatedAt;
}
