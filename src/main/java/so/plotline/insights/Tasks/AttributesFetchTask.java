/*
 * Loads the stored attributes for the given identifiers and the saved properties of the given
 * events on a background thread, then passes both to the listener on the main thread. The
 * constructor creates an empty attributes list and an empty eventAttributes map, and
 * doInBackground fills them, so onPostExecute gets empty collections when a lookup is skipped or
 * fails. Each event row's properties JSON is flattened into a map from property key to string
 * value, stored under the event name.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Database.EventAttributeRow;
import so.plotline.insights.Database.Campaign;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Loads stored user attributes and event attributes, then hands them to the listener.
 */
public class AttributesFetchTask extends AsyncTask<Void, Void, Void> {
    public List<Campaign> attributes;
    public List<String> identifiers;
    public HashMap<String, Set<String>> eventNames;
    public HashMap<String, HashMap<String, String>> eventAttributes;
    public AttributesFetchedListener listener;

    @Override
    public Void doInBackground(Void... voids) {
        UserDatabase db = Plotline.getInstance().getDb();
        // A null or empty identifier list skips the query and leaves the empty list from the
        // constructor in place.
        if (identifiers != null && identifiers.size() > 0) {
            try {
                attributes = db.attributeDao().getAttributes(identifiers);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (eventNames != null) {

            try

            {
                // Only the keys of eventNames are used in the query; the name sets they map to are
                // ignored here.
                List<EventAttributeRow> eventRows = db.getEventDao().findEvents(new ArrayList<>(eventNames.keySet()));
                for (EventAttributeRow eventRow : eventRows) {
                    // A later row with the same event name replaces the map built for an earlier
                    // one, so the last row returned wins.
                    eventAttributes.put(eventRow.eventName, new HashMap<>());

                    // A row with null properties becomes an empty map for that event rather than a
                    // parse failure.
                    JSONObject attributes = new JSONObject(eventRow.properties != null ? eventRow.properties : "{}");
                    Iterator<String> keys = attributes.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();

                        // Android's JSONObject.getString converts numbers and booleans to text, so
                        // every stored value is a string.
                        String value = attributes.getString(key);
                        eventAttributes.get(eventRow.eventName).put(key, value);
                    }
                }
            } catch (Exception ex) {
                // A query or parse failure stops work on the remaining rows, but the maps already
                // put into eventAttributes are kept and still reported.
                ex.printStackTrace();
            }
        }


        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        DebugHelper.log("Attributes Data Fetched: " + attributes.size());
        DebugHelper.log("Event Attributes Data Fetched: " + eventAttributes.size());
        if (listener != null) {
            listener.onAttributesFetched(attributes, eventAttributes);
        }
    }

    public AttributesFetchTask(List<String> identifiers, HashMap<String, Set<String>> eventNames, AttributesFetchedListener listener) {

        this.attributes = new ArrayList<>();
        this.eventAttributes = new HashMap<>();
        this.identifiers = identifiers;
        this.eventNames = eventNames;
        this.listener = listener;
    }

    public interface AttributesFetchedListener {
        void onAttributesFetched(List<Campaign> attributes, HashMap<String, HashMap<String, String>> eventAttributes);
    }
}
