/*
 * Tests PlotlineWidget under Robolectric: each test puts widget definitions into the dashboard
 * (addWidget, addDefaultWidget, buttons), starts the SDK, attaches widgets to an activity with
 * attach, then waits for text found by findText and for show and click actions that actions reads
 * from the server. Size records the sizes a widget reports through its listener. The shown widget
 * keys are cleared before each test and the dashboard is put back after it.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.SdkTestSupport.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import so.plotline.insights.FlowViews.PlotlineWidgetListener;
import so.plotline.insights.Listeners.PlotlineWidgetChangeListener;

/** Job 7: PlotlineWidget shows the widget the config holds for its key; its actions run and are reported. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {

    @Before
    public void clearShownKeys() {
        // shownWidgetKeys is static, so keys recorded in one test would otherwise still be there
        // in the next.
        PlotlineWidget.shownWidgetKeys.clear();
    }

    @After
    public void restoreDashboard() {
        putBackDashboard();
    }

    /** initSdk, then waits until the config's widgets are stored: a widget made before that finds none. */
    public static AppCompatActivity initWithWidgets(String userId) throws Exception {
        AppCompatActivity activity = initSdk(userId);
        // Polls the widget table until it holds at least one row.
        await("widgets stored", () -> !bg(() -> Plotline.getInstance().getDb().widgetDao().getAllWidgets()).isEmpty());
        return activity;
    }

    /** Appends a widget (JSON text) to the live dashboard; the test class puts the dashboard back in its @After. */
    public static void addWidget(String json) {
        // The widget goes at the end of the widgets array; the auto-refresh test edits the last
        // entry and relies on this.
        editDashboard(dashboard -> dashboard.getAsJsonArray("widgets").add(JsonParser.parseString(json)));
    }

    static void addDefaultWidget(String key, String root, String extra) {
        // For key "auto" this gives widgetId w_auto, campaign id c_auto and elementId auto; extra
        // starts with a comma and is placed right after the expiryMillis value, so it adds more
        // widget fields.
        addWidget("{\"widgetId\":\"w_" + key + "\",\"widgetKey\":\"" + key + "\",\"type\":\"DEFAULT\",\"isRemote\":true,\"expiryMillis\":"
                + "86400000" + extra + ",\"campaign\":{\"id\":\"c_" + key + "\",\"enabled\":true,\"elementId\":\"" + key + "\",\"root\":" + root + "}}");
    }

    static String buttons(String... labelTargetScreen) {
        StringBuilder sb = new StringBuilder("{\"type\":\"CONTAINER\",\"orientation\":\"VERTICAL\",\"children\":[");
        // Arguments are taken three at a time, one button for each triple; a count that is not a
        // multiple of three throws an index error.
        for (int i = 0; i < labelTargetScreen.length; i += 3) {
            sb.append(i == 0 ? "" : ",").append("{\"type\":\"BUTTON\",\"content\":\"").append(labelTargetScreen[i])
                    .append("\",\"action\":{\"type\":\"").append(labelTargetScreen[i]).append("\",\"target\":\"").append(labelTargetScreen[i + 1])
                    .append("\",\"screen\":").append(JSONObject.quote(labelTargetScreen[i + 2])).append(",\"data\":\"ANDROID\"}}");
        }
        return sb.append("]}").toString();
    }

    public static List<JsonObject> actions(String userId, String action) {
        // Server actions of one user with the given action name, e.g. "show" or "click".
        return server().actions().stream().filter(a -> userId.equals(a.get("userId").getAsString())
                && action.equals(a.get("action").getAsString())).collect(Collectors.toList());
    }

    /** Puts the widgets in a vertical layout as the activity's content. */
    public static LinearLayout attach(AppCompatActivity activity, View... widgets) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        for (View w : widgets) root.addView(w);
        activity.setContentView(root);
        return root;
    }

    /** The last size a widget reported. */
    static final class Size implements PlotlineWidgetListener {
        /**
         * null until the widget first calls onWidgetReady.
         */
        int[] last;

        @Override
        public void onWidgetReady(int width, int height) {
            last = new int[]{width, height};
        }
    }

    @Test
    public void widgetShowsConfiguredContentAndReportsShowAndClick() throws Exception {
        AppCompatActivity activity = initWithWidgets("wj-show");
        PlotlineWidget widget = new PlotlineWidget(activity, "home_banner");
        attach(activity, widget);

        await("banner text", () -> findText(widget, "Free delivery this week") != null);
        await("show action", () -> actions("wj-show", "show").size() == 1);
        JsonObject show = actions("wj-show", "show").get(0);
        // The show action names source widget, widget id w_home, campaign c_home and the property
        // slot home.
        assertEquals(Arrays.asList("widget", "w_home", "c_home", "home"), Arrays.asList(show.get("source").getAsString(),
                show.get("id").getAsString(), show.get("campaignId").getAsString(), show.getAsJsonObject("properties").get("slot").getAsString()));

        findText(widget, "Shop").performClick();
        await("click action", () -> actions("wj-show", "click").size() == 1);
        JsonObject click = actions("wj-show", "click").get(0);
        assertEquals("TRACK_EVENT", click.get("type").getAsString());
        assertEquals("Shop", click.get("text").getAsString());
        // The click's TRACK_EVENT action also registers banner_tapped through the event endpoint.
        await("tracked event registered", () -> requests("wj-show", "/sdk/event/register").stream()
                .anyMatch(r -> "banner_tapped".equals(r.body.get("eventName").getAsString())));
    }

    @Test
    public void keysFromXmlIdAndSetterThenChangeCheckClearAndReload() throws Exception {
        addDefaultWidget("plotline", "{\"type\":\"TEXT\",\"content\":\"Keyed\"}", "");
        AppCompatActivity activity = initWithWidgets("wj-keys");
        // The key comes from the XML android:id, whose entry name is plotline; bySetter gets the
        // same key through setElementId only after it is attached.
        PlotlineWidget fromXml = new PlotlineWidget(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.id, "@id/plotline").build());
        PlotlineWidget bySetter = new PlotlineWidget(activity);
        attach(activity, fromXml, bySetter);
        bySetter.setElementId("plotline");
        await("both shown", () -> findText(fromXml, "Keyed") != null && findText(bySetter, "Keyed") != null);

        Boolean[] changed = {null};
        // The stored config is unchanged, so the check reports false.
        fromXml.checkForWidgetChange(c -> changed[0] = c);
        await("checked", () -> changed[0] != null);
        assertFalse(changed[0]);

        // Clearing the widget data empties the table; the next check reports a change and reload
        // leaves the widget with no children.
        Plotline.clearWidgetData(activity);
        await("rows cleared", () -> bg(() -> Plotline.getInstance().getDb().widgetDao().getAllWidgets()).isEmpty());
        changed[0] = null;
        fromXml.checkForWidgetChange(c -> changed[0] = c);
        await("checked again", () -> changed[0] != null);
        assertTrue(changed[0]);
        fromXml.reload();
        await("emptied", () -> fromXml.getChildCount() == 0);
    }

    @Test
    public void widgetCollapsesForUnknownKeyExpiryAndUnmetConditionAndFollowsUpdatedWidgets() throws Exception {
        // An expiryMillis of -1 makes this widget count as expired.
        addDefaultWidget("expired", "{\"type\":\"TEXT\",\"content\":\"Old\"}", ",\"expiryMillis\":-1");
        // shouldReloadWidgets is set to false for this test's config.
        editDashboard(dashboard -> dashboard.getAsJsonObject("settings").addProperty("shouldReloadWidgets", false));
        // A widget made before init waits for the next widget load that notifies (here: updatedWidgets).
        resetSdk();
        AppCompatActivity activity = activity();
        // One Size per widget, so each widget's reported height can be checked on its own.
        Size early = new Size(), unknown = new Size(), expired = new Size(), pro = new Size();
        PlotlineWidget earlyWidget = new PlotlineWidget(activity, "pro_banner", early);
        LinearLayout root = attach(activity, earlyWidget);
        Plotline.init(activity, "test-key", "wj-collapse", endpoint());
        await("init", () -> Boolean.TRUE.equals(Plotline.getInstance().getInitialized()));
        await("widgets stored", () -> !bg(() -> Plotline.getInstance().getDb().widgetDao().getAllWidgets()).isEmpty());

        PlotlineWidget proWidget = new PlotlineWidget(activity, "pro_banner", pro);
        root.addView(new PlotlineWidget(activity, "no_such_key", unknown));
        root.addView(new PlotlineWidget(activity, "expired", expired));
        root.addView(proWidget);
        await("collapsed", () -> unknown.last != null && expired.last != null && pro.last != null);
        // All three report height 0: an unknown key, an expired widget and pro_banner before plan
        // is pro.
        assertEquals(0, unknown.last[1] + expired.last[1] + pro.last[1]);
        assertEquals(0, proWidget.getChildCount());

        // "plan" is a realtime attribute: the server answers with the widgets using it, which re-render.
        Plotline.identify(new JSONObject().put("plan", "pro"));
        await("pro banner shown", () -> findText(earlyWidget, "Thanks for being a Pro member") != null);
        await("size reported", () -> early.last != null && early.last[1] > 0);
    }

    @Test
    public void autoRefreshRunsOneCheckLoopAfterItReloadsAChangedWidget() throws Exception {
        addDefaultWidget("auto", "{\"type\":\"TEXT\",\"content\":\"First\"}", ",\"autoRefresh\":true,\"refreshInterval\":1000");
        editDashboard(dashboard -> dashboard.getAsJsonObject("settings").addProperty("shouldReloadWidgets", false));
        AppCompatActivity activity = initWithWidgets("wj-auto");
        // checks[0] counts calls to checkForWidgetChange and checks[1] counts the ones whose
        // listener has run.
        int[] checks = {0, 0};
        PlotlineWidget widget = new PlotlineWidget(activity, "auto") {
            @Override
            public void checkForWidgetChange(PlotlineWidgetChangeListener listener) {
                checks[0]++;
                super.checkForWidgetChange(changed -> {
                    listener.didWidgetChange(changed);
                    checks[1]++;
                });
            }
        };
        attach(activity, widget);
        await("first", () -> findText(widget, "First") != null);

        // A new config is stored without notifying widgets: only the refresh loop's check finds it.
        editDashboard(dashboard -> {
            JsonArray widgets = dashboard.getAsJsonArray("widgets");
            JsonObject campaign = widgets.get(widgets.size() - 1).getAsJsonObject().getAsJsonObject("campaign");
            campaign.addProperty("id", "c_auto_2");
            campaign.getAsJsonObject("root").addProperty("content", "Second");
        });
        // Starting the SDK again fetches and stores the edited config.
        Plotline.init(activity, "test-key", "wj-auto", endpoint());
        await("changed widget stored", () -> bg(() -> Plotline.getInstance().getDb().widgetDao().getAllWidgets()).stream()
                .anyMatch(r -> r.widgetDataJson.contains("c_auto_2")));
        // Four refresh intervals of 1000 ms each; after each, every check started must have
        // finished and the widget must show "Second".
        for (int interval = 1; interval <= 4; interval++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            await("checks done", () -> checks[1] == checks[0] && findText(widget, "Second") != null);
        }
        // Exactly four checks in four intervals, so reloading the changed widget leaves one check
        // loop.
        assertEquals(4, checks[0]);
    }

    @Test
    public void testUserSeesPlaceholder() throws Exception {
        // For this user id the widget shows a placeholder naming its key instead of the configured
        // content.
        AppCompatActivity activity = initSdk("page-capture-tester");
        PlotlineWidget widget = new PlotlineWidget(activity, "home_banner");
        attach(activity, widget);
        await("placeholder", () -> findText(widget, "Plotline Widget: home_banner") != null);
        assertNull(findText(widget, "Free delivery this week"));
    }

    @Test
    public void eachActionTypeRunsAndIsReportedAsClick() throws Exception {
        addDefaultWidget("acts", buttons("Identify", "IDENTIFY_USER", "{\"city\":\"Pune\"}", "Open", "REDIRECT", "standin://offers",
                "Copy", "COPY_TEXT", "{\"copyText\":\"PRO10\",\"copyToast\":\"Copied\"}", "Call", "CALLBACK", "{\"screen\":\"cart\",\"n\":2}"), "");
        AppCompatActivity activity = initWithWidgets("wj-acts");
        // A one-slot array that the redirect listener writes the callback data into.
        Map<String, String>[] callback = new Map[1];
        Plotline.setPlotlineRedirectListener(data -> callback[0] = data);
        PlotlineWidget widget = new PlotlineWidget(activity, "acts");
        attach(activity, widget);
        await("buttons", () -> findText(widget, "Call") != null);

        findText(widget, "Identify").performClick();
        // String.valueOf of the stored attribute gives its JSON text, which includes the quotes.
        await("identify stored", () -> "\"Pune\"".equals(String.valueOf(server().attributes("wj-acts").get("city"))));
        findText(widget, "Open").performClick();
        // The REDIRECT button starts an ACTION_VIEW activity for its target.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("standin://offers", view.getDataString());
        findText(widget, "Copy").performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("PRO10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        findText(widget, "Call").performClick();
        // The CALLBACK data reaches the listener as strings, so the number 2 arrives as "2".
        assertEquals("cart", callback[0].get("screen"));
        assertEquals("2", callback[0].get("n"));

        await("four clicks", () -> actions("wj-acts", "click").size() == 4);
        // Types are sorted before comparing, so the order the four click reports arrive in does
        // not matter.
        assertEquals(Arrays.asList("CALLBACK", "COPY_TEXT", "IDENTIFY_USER", "REDIRECT"), actions("wj-acts", "click").stream()
                .map(a -> a.get("type").getAsString()).sorted().collect(Collectors.toList()));
    }
}
