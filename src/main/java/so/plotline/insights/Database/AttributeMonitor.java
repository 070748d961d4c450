/*
 * Lets callers watch chosen attribute keys. register adds a monitor to the list that the Plotline
 * instance holds. notifyMonitors turns a JSON properties object into a string map, then gives each
 * monitor only the entries for its own keys.
 */
package so.plotline.insights.Database;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Plotline;

public class AttributeMonitor {
    public interface AttributeMonitorCallback {
        void onAttributesChanged(Map<String, String> newValues);
    }

    public AttributeMonitorCallback callback;
    public List<String> keys;

    public AttributeMonitor(List<String> keys, AttributeMonitorCallback callback) {
        this.callback = callback;
        this.keys = keys;
    }

    public static void register(AttributeMonitor monitor) {
        Plotline.getInstance().getAttributeMonitors().add(monitor);
    }

    public static void notifyMonitors(JSONObject properties) {
        // With no monitors registered, the properties are not read at all.
        if (Plotline.getInstance().getAttributeMonitors().size() == 0) return;

        Map<String, String> attributes = new HashMap<>();
        Iterator<String> keys = properties.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            try {
                // A key whose value getString cannot read is skipped, and no monitor sees it.
                attributes.put(key, properties.getString(key));
            } catch (JSONException e) {}
        }

        for (AttributeMonitor monitor: Plotline.getInstance().getAttributeMonitors()) {
            Map<String, String> collected = new HashMap<String, String>();
            for (String key: monitor.keys) {
                if (attributes.containsKey(key)) {
                    collected.put(key, attributes.get(key));
                }
            }

            // A monitor is called only when at least one of its keys is present.
            if (collected.keySet().size() > 0) {
                try {
                    // Each callback is guarded on its own, so one that throws does not stop later
                    // monitors from being notified.
                    monitor.callback.onAttributesChanged(collected);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
