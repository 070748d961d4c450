/*
 * Declares storage for widget records keyed by widget key: batch insert, clear all, list all,
 * single lookup.
 */
package so.plotline.insights.Database;

import java.util.List;

public interface WidgetDao {
    public void insertWidgets(WidgetRecord... widgetRecords);

    public void clearWidgets();

    public List<WidgetRecord> getAllWidgets();

    public WidgetRecord getWidget(String key);
}
