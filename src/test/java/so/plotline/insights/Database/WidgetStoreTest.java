/*
 * Exercises the widget and story-progress storage by calling the load and save tasks'
 * doInBackground directly through bg, then reading rows back through the widget DAO. widget builds
 * one widget's JSON text, load stores a batch of them, and ids turns the stored row for a key back
 * into a list of widget ids. The first and last tests start from a reset SDK with a fresh
 * database, and the selection test sets up through WidgetJobTest.initWithWidgets so its load
 * report reaches the server.
 */
package so.plotline.insights.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static so.plotline.insights.SdkTestSupport.*;
import static so.plotline.insights.WidgetJobTest.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so.plotline.insights.Models.WidgetItem;
import so.plotline.insights.Plotline;
import so.plotline.insights.WidgetJobTest;

/** Widget rows by key (save, merge, selection) and story progress in the storyview table. */
@RunWith(RobolectricTestRunner.class)
public class WidgetStoreTest {
    /**
     * A condition list that holds only when the user property plan equals pro; the selection test
     * expects it to fail for its user.
     */
    static final String PRO = "[{\"type\":\"PROPERTY\",\"propertyName\":\"plan\",\"comparator\":\"EQUALS\",\"value\":\"pro\"}]";

    /**
     * more is raw JSON text spliced in before the closing brace, so it must be empty or start with
     * a comma: widget("w1","k1",",\"height\":50") ends with "elementId":"k1"},"height":50}.
     */
    static String widget(String id, String key, String more) {
        return "{\"widgetId\":\"" + id + "\",\"widgetKey\":\"" + key + "\",\"type\":\"DEFAULT\",\"isRemote\":true,"
                + "\"campaign\":{\"id\":\"c\",\"enabled\":true,\"elementId\":\"" + key + "\"}" + more + "}";
    }

    static void load(boolean merge, String... widgets) {
        // Both boolean arguments of WidgetsLoadTask get the same merge value, so a call either
        // merges fully or saves fully.
        bg(() -> new WidgetsLoadTask(new JSONArray("[" + String.join(",", widgets) + "]"), merge, merge).doInBackground());
    }

    /** widgetId (+ "v") of each entry stored under key, or null without a row. */
    static List<String> ids(String key) throws Exception {
        // One row is stored per widget key, and its widgetDataJson holds a JSON array of that
        // key's entries.
        WidgetRecord row = bg(() -> Plotline.getInstance().getDb().widgetDao().getWidget(key));
        if (row == null) return null;
        List<String> out = new ArrayList<>();
        JSONArray list = new JSONArray(row.widgetDataJson);
        // optString returns an empty string when v is absent, so an unchanged w2 reads "w2" and
        // the merged one with v = "'" reads "w2'".
        for (int i = 0; i < list.length(); i++) out.add(list.getJSONObject(i).getString("widgetId") + list.getJSONObject(i).optString("v"));
        return out;
    }

    @Test
    public void widgetRowsAreGroupedByKeyAndMergedById() throws Exception {
        resetSdk();
        Plotline.getInstance().initializeDb(RuntimeEnvironment.getApplication());
        // Of k1's three widgets the hidden one is left out, while w_pre is kept under k2 though
        // hidden, because preload is enabled.
        load(false, widget("w1", "k1", ",\"height\":50"), widget("w2", "k1", ""), widget("w_hidden", "k1", ",\"hidden\":true"),
                widget("w_pre", "k2", ",\"hidden\":true,\"preload\":{\"enabled\":true}"), widget("w3", "k3", ""));
        assertEquals(List.of("w1", "w2"), ids("k1"));
        assertEquals(List.of("w_pre"), ids("k2"));
        // The height 50 of w1, the first widget under k1, is recorded as k1's preloaded height.
        assertEquals(Double.valueOf(50), Plotline.getInstance().getPreloadedHeights().get("k1"));

        // Merging replaces entries by widgetId in stored rows only; unknown keys are not added, other rows stay.
        load(true, widget("w2", "k1", ",\"v\":\"'\""), widget("w9", "k9", ""));
        // The merged w2 takes its old place, so order stays w1 then w2.
        assertEquals(List.of("w1", "w2'"), ids("k1"));
        assertNull(ids("k9"));
        assertEquals(List.of("w3"), ids("k3"));
    }

    @Test
    public void selectionSkipsDisabledUnmetAndEmptyStoriesAndOnlyReportsLocalWidgets() throws Exception {
        WidgetJobTest.initWithWidgets("ws-select");
        load(false, widget("w_off", "sel", "").replace("\"enabled\":true", "\"enabled\":false"), widget("w_pro", "sel", ",\"conditions\":" + PRO),
                "{\"widgetId\":\"w_st\",\"widgetKey\":\"sel\",\"type\":\"STORIES\",\"isRemote\":true,\"storiesConfig\":{\"hasStories\":true,"
                        + "\"hasItemFilter\":true,\"stories\":[{\"id\":\"s\",\"condition\":" + PRO + "}]}}",
                widget("w_local", "sel", "").replace("\"isRemote\":true", "\"isRemote\":false"),
                widget("w_ok", "sel", ",\"conditions\":[{\"type\":\"PROPERTY\",\"propertyName\":\"plan\",\"comparator\":\"DOES_NOT_EXIST\"}]"),
                widget("w_later", "sel", ""));

        // Only w_ok is returned: w_off is disabled, w_pro fails PRO, the stories widget has no
        // story left after its PRO condition, and w_local is not remote; w_ok passes because plan
        // does not exist, so w_later is never chosen.
        assertEquals("w_ok", bg(() -> new WidgetLoadTask(RuntimeEnvironment.getApplication(), "sel", null).doInBackground()).widgetId);
        // The skipped local widget still produces a load action on the server for this user.
        await("local widget reported", () -> actions("ws-select", "load").stream().anyMatch(a -> "w_local".equals(a.get("id").getAsString())));
    }

    @Test
    public void storyProgressOnlyRisesAndLoadsPerStory() throws Exception {
        resetSdk();
        Plotline.getInstance().initializeDb(RuntimeEnvironment.getApplication());
        List<WidgetItem> items = List.of(new WidgetItem(new JSONObject().put("id", "s")), new WidgetItem(new JSONObject().put("id", "t")));
        // Saving 2 then 1 leaves 2, and 3 later raises it, so progress never drops.
        bg(() -> new AttributeSaveTask("s", 2).doInBackground());
        bg(() -> new AttributeSaveTask("s", 1).doInBackground());
        // Only story s has a saved value; t is absent from the map instead of appearing with zero.
        assertEquals(Map.of("s", 2), bg(() -> new AttributeLoadTask(items, null).doInBackground()));
        bg(() -> new AttributeSaveTask("s", 3).doInBackground());
        assertEquals(Map.of("s", 3), bg(() -> new AttributeLoadTask(items, null).doInBackground()));
    }
}
