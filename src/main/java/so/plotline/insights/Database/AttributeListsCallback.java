/*
 * Lets a listener receive the widget and journey DecisionFlow lists when they change.
 */
package so.plotline.insights.Database;

import java.util.List;

import so.plotline.insights.Models.DecisionFlow;

public interface AttributeListsCallback {
    public void onListsChanged(List<DecisionFlow> widgetsList, List<DecisionFlow> journeysList);
}
