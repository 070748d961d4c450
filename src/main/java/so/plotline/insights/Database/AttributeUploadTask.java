package so.plotline.insights.Database;

import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Event;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Network.JsonCallback;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AsyncTaskRunner;
import so.plotline.insights.Tasks.EventsBatchUploader;

/**
 * Records a set of user attributes in two stages. The constructor sanitizes the JSON and notifies
 * attribute monitors right away. doInBackground then stores and reports the attributes. Before SDK
 * initialization the object is handed to Plotline for later. After initialization, an empty object
 * is filled with default device and app values, unknown names are registered, each name is
 * upserted into the attribute table, and the set is sent as an `$identify` event. If any key is a
 * realtime attribute, the event is uploaded at once and updated widgets are reloaded; otherwise it
 * is queued according to the metric events type.
 */
public class AttributeUploadTask extends AsyncTask<Void, Void, Void> {
    public final JSONObject attributesJson;

    @Override
    public Void doInBackground(Void... voids) {
        // Before initialization, none of the later steps run, so nothing is stored, registered or
        // sent by this task.
        if (!Plotline.getInstance().getInitialized()) {
            Plotline.getInstance().addPreInitAttributes(attributesJson);
            return null;
        }


        Plotline plotline = Plotline.getInstance();
        // Defaults are added only when the object is empty; an object that already has keys is
        // used as given.
        if (this.attributesJson != null && this.attributesJson.length() == 0) {
            try {
                this.attributesJson.put("os", plotline.getDefaultAttributes().getOs());
                this.attributesJson.put("deviceModel", plotline.getDefaultAttributes().getDeviceModel());
                this.attributesJson.put("deviceManufacturer", plotline.getDefaultAttributes().getDeviceManufacturer());
                this.attributesJson.put("appVersionCode", plotline.getDefaultAttributes().getAppVersionCode());
                this.attributesJson.put("appVersion", plotline.getDefaultAttributes().getAppVersion());
                this.attributesJson.put("androidVersion", plotline.getDefaultAttributes().getAndroidVersion());
                this.attributesJson.put("sdkVersion", plotline.getDefaultAttributes().getSdkVersion());
                this.attributesJson.put("locale", plotline.getLocale());
                this.attributesJson.put("userId", plotline.getIdentityManager().getUserId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONArray newAttributes = new JSONArray();
        Iterator<String> it = this.attributesJson.keys();
        while (it.hasNext()) {
            String key = it.next();
            // Names already present in Plotline's attribute set are skipped, so only new names are
            // registered as attributes.
            if (plotline.getAttributes().contains(key)) continue;

            newAttributes.put(key);
        }

        if (plotline.shouldRegisterAttributesEvents() && newAttributes.length() > 0) {
            EventTracker.registerAttributes(newAttributes);
        }


        // With no database, registration may already have happened, but nothing is stored or sent
        // as an event.
        if (plotline.getDb() == null) return null;

        try {
            AttributeDao attributeDao = plotline.getDb().attributeDao();

            Iterator<String> keys = attributesJson.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                // Each name is looked up first, so it is inserted when absent and updated when
                // present.
                Campaign attribute = attributeDao.getAttribute(name);
                try {
                    if (attribute == null) {
                        Campaign newAttribute = new Campaign();
                        newAttribute.attributeName = name;
                        newAttribute.attributeValue = attributesJson.getString(name);
                        try {
                            attributeDao.insertAttributes(new Campaign[]{newAttribute});
                        } catch (SQLiteConstraintException e) {
                            // A parallel identify inserted the name first: update it instead.
                            attributeDao.updateAttribute(name, newAttribute.attributeValue);
                        }
                    } else {
                        // An existing row's value is overwritten with the new value read as a
                        // string.
                        attributeDao.updateAttribute(name, attributesJson.getString(name));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String eventType = Plotline.getInstance().getMetricEventsType();
            Set<String> realtimeAttributes = Plotline.getInstance().getRealtimeAttributes();
            Iterator<String> propertiesKeys = attributesJson.keys();

            // The flag ends true only when at least one key of the object is in the realtime set;
            // a null or empty set leaves it false.
            boolean hasRealTimeAttribute = true;
            if (realtimeAttributes == null || realtimeAttributes.isEmpty()) {
                hasRealTimeAttribute = false;
            } else {
                hasRealTimeAttribute = false;
                while (propertiesKeys.hasNext()) {
                    if (realtimeAttributes.contains(propertiesKeys.next())) {
                        hasRealTimeAttribute = true;
                        break;
                    }
                }
            }

            if (hasRealTimeAttribute) {
                JSONObject event = new JSONObject()
                        .put("eventName", "$identify")
                        .put("properties", attributesJson);

                // Realtime attributes are uploaded directly as a one-event array instead of going
                // through the batch queue.
                EventTracker.uploadEvents(new JSONArray().put(event),
                    new JsonCallback() {
                        @Override
                        public void onResult(JSONObject data) {
                            try {
                                // If the response lists updated widgets, they are loaded with
                                // notifyWhenReady and mergeWithExisting both true, so stored
                                // widget groups are updated in place and ready callbacks fire.
                                JSONArray widgets = data.getJSONObject("data").optJSONArray("updatedWidgets");
                                if (widgets != null && widgets.length() > 0) {
                                    AsyncTaskRunner.execute(new WidgetsLoadTask(widgets, true, true));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onComplete() {
                            // Do nothing :D
                        }
                    }
                );
                // Returning here keeps realtime attributes from being queued a second time below.
                return null;
            }

            // "ALL" queues the whole object; any type other than "ALL" or "SELECTED" sends no
            // event.
            if (eventType.equals("ALL")) {
                DebugHelper.log("Uploading Attributes" + attributesJson);
                Event event = new Event("$identify", this.attributesJson);
                EventsBatchUploader.enqueueEvent(event);
            } else if (eventType.equals("SELECTED")) {
                // With "SELECTED", only keys in Plotline's stored attributes are sent. For
                // example, {a,b,c} with stored {b} sends {b}, and an empty stored set sends
                // nothing.
                if (!Plotline.getInstance().getStoredAttributes().isEmpty()) {
                    JSONObject eligibleAttributes = new JSONObject();
                    Iterator<String> selectedKeys = attributesJson.keys();
                    while (selectedKeys.hasNext()) {
                        String key = selectedKeys.next();
                        if (Plotline.getInstance().getStoredAttributes().contains(key)) {
                            eligibleAttributes.put(key, attributesJson.getString(key));
                        }
                    }

                    if (eligibleAttributes.length() > 0) {
                        EventsBatchUploader.enqueueEvent(new Event("$identify", eligibleAttributes));
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public AttributeUploadTask(JSONObject attributesJson) {
        // Monitors are notified with the argument as passed, not with the value that
        // sanitizeProperties returned into the field.
        this.attributesJson = so.plotline.insights.Helpers.Analytics.sanitizeProperties(attributesJson);
        AttributeMonitor.notifyMonitors(attributesJson);
    }
}
