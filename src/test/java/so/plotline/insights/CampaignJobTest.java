package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.SdkTestSupport.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import so.plotline.insights.FlowViews.ModalView.ModalDialog;
import so.plotline.insights.Models.Campaign;
import so.plotline.stub.server.StandInServer;

/** Job 4: a tracked event triggers campaigns; flow steps are shown and their actions carried out and reported. */
@RunWith(RobolectricTestRunner.class)
public class CampaignJobTest {

    /**
     * Runs after every test so that the SDK singleton and any dashboard edits from editDashboard
     * do not carry over into the next test.
     */
    @After
    public void restoreDashboard() {
        resetSdk();
        putBackDashboard();
    }

    @Test
    public void trackedEventShowsFlowStepAndButtonsReportActions() throws Exception {
        // Each test uses its own user id, and the requests helper takes that id to pick out this
        // test's requests.
        String user = "c-flow-user";
        initSdk(user);
        Plotline.track("open_cart");

        // The trigger request is sent asynchronously after track returns, so the test polls for it
        // instead of reading it straight away.
        await("trigger", () -> !requests(user, "/sdk/campaign/trigger").isEmpty());
        JsonObject trigger = requests(user, "/sdk/campaign/trigger").get(0).body;
        assertEquals("open_cart", trigger.get("eventName").getAsString());
        // Both flows bound to open_cart go into a single trigger request; sorting both lists makes
        // the check independent of the array's order.
        assertEquals(ids("f_cart", "f_cart_holdout"), sortedIds(trigger.getAsJsonArray("campaigns")));
        for (JsonElement c : trigger.getAsJsonArray("campaigns")) {
            if (str(c.getAsJsonObject(), "id").equals("f_cart")) assertEquals("t_cart", str(c.getAsJsonObject(), "trackingId"));
        }

        await("first step", () -> onScreen("Your cart is waiting") != null);
        // A save-action's campaignId holds the step id (f_cart_1), while its "id" field holds the
        // flow id (f_cart), as the later asserts show.
        await("show action", () -> action(user, "show", "f_cart_1") != null);
        onScreen("Next").performClick();

        await("second step", () -> onScreen("All set!") != null);
        JsonObject next = action(user, "click", "f_cart_1");
        assertEquals("f_cart", next.get("id").getAsString());
        assertEquals("NEXT", next.get("type").getAsString());
        // NEXT moves to another step, so isEnd is false and the first step's dialog is gone.
        assertFalse(next.get("isEnd").getAsBoolean());
        assertNull(onScreen("Your cart is waiting"));

        // Checkout is the last step's button: a TRACK_EVENT action with isEnd true, after which
        // the flow store has no active flow and the study flag is cleared.
        onScreen("Checkout").performClick();
        await("checkout action", () -> action(user, "click", "f_cart_2") != null);
        JsonObject checkout = action(user, "click", "f_cart_2");
        assertEquals("TRACK_EVENT", checkout.get("type").getAsString());
        assertEquals("Checkout", checkout.get("text").getAsString());
        assertTrue(checkout.get("isEnd").getAsBoolean());
        assertNull(onScreen("All set!"));
        assertNull(Plotline.getInstance().getFlowStore().activeFlowId);
        assertFalse(Plotline.getInstance().getStudyShown());

        // The button's event is tracked; the control-group flow is recorded, not shown.
        awaitLong("events", () -> event(user, "checkout_tapped") != null
                && event(user, "Plotline Control Group Assigned") != null);
        // The tracked button event carries the flow it came from as its "from" property.
        assertEquals("f_cart", event(user, "checkout_tapped").getAsJsonObject("properties").get("from").getAsString());
        assertEquals("f_cart_holdout", event(user, "Plotline Control Group Assigned")
                .getAsJsonObject("properties").get("flowId").getAsString());
    }

    @Test
    public void roundedStepWithoutColourOpensAndItsWebViewGetsTouchesAtItsOwnPoints() throws Exception {
        AppCompatActivity activity = activity();
        // The theme sets only a border radius of 12 and no colour, and the web view sits inside 40
        // px of padding.
        ModalDialog dialog = ModalDialog.create(activity, new Campaign(new JSONObject("{\"id\":\"s_web\",\"type\":\"MODAL\","
                + "\"theme\":{\"container\":{\"borderRadius\":12}},\"root\":{\"type\":\"CONTAINER\",\"padding\":[40,40,40,40],"
                + "\"children\":[{\"type\":\"WEBVIEW\",\"content\":\"<p>page</p>\",\"width\":200,\"height\":100}]}}")), null);
        dialog.show();
        // Waits for the dialog to compute its own bounds before they are replaced below.
        await("bounds", () -> dialog.bounds != null);
        // Robolectric's web view is never laid out, so the web view is placed as on a device.
        dialog.bounds = new RectF(40, 60, 240, 160);
        List<float[]> seen = new ArrayList<>();
        dialog.webView.setOnTouchListener((v, e) -> seen.add(new float[]{e.getX(), e.getY()}));
        long t = SystemClock.uptimeMillis();
        // The touch lands at (45, 67) in dialog coordinates; the web view's listener must see (5,
        // 7), so the dialog shifts the event by the web view's left and top before passing it on.
        dialog.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, dialog.bounds.left + 5, dialog.bounds.top + 7, 0));
        assertEquals(Arrays.asList(5f, 7f), Arrays.asList(seen.get(0)[0], seen.get(0)[1]));
    }

    @Test
    public void eventOfTheRunningFlowRestartsIt() throws Exception {
        String user = "c-restart-user";
        initSdk(user);
        Plotline.track("open_cart");
        await("first step", () -> onScreen("Your cart is waiting") != null);
        onScreen("Next").performClick();
        await("second step", () -> onScreen("All set!") != null);
        // The session id is read before the second track so that the restart can be shown to start
        // a new session.
        String firstSession = Plotline.getInstance().getFlowStore().sessionId;

        Plotline.track("open_cart");
        await("first step again", () -> onScreen("Your cart is waiting") != null);
        // Re-tracking the running flow's event sends a second trigger request rather than being
        // ignored.
        assertEquals(2, requests(user, "/sdk/campaign/trigger").size());
        assertFalse(firstSession.equals(Plotline.getInstance().getFlowStore().sessionId));
    }

    @Test
    public void journeyAnswerShowsItsNextFlowAndRecordsControlGroup() throws Exception {
        String user = "c-journey-user";
        initSdk(user);
        Plotline.track("start_onboarding");

        await("journey flow", () -> onScreen("Welcome aboard") != null);
        assertEquals("f_welcome", Plotline.getInstance().getFlowStore().activeFlowId);
        onScreen("Start").performClick();

        await("identify action", () -> action(user, "click", "f_welcome_1") != null);
        assertEquals("IDENTIFY_USER", action(user, "click", "f_welcome_1").get("type").getAsString());
        StandInServer server = server();
        awaitLong("attribute and control group", () -> server.registeredAttributes().contains("onboarded")
                && event(user, "Plotline Control Group Assigned") != null);
        assertEquals("j_holdout", event(user, "Plotline Control Group Assigned")
                .getAsJsonObject("properties").get("journeyId").getAsString());
        assertNull(onScreen("Welcome aboard"));
    }

    @Test
    public void sessionLimitStopsCampaignsExceptJourneyFlowsAndThoseThatIgnoreIt() throws Exception {
        // sessionLimit is 1: start_onboarding opens a journey flow that does not count, the first
        // open_cart uses up the single slot, the second open_cart is then dropped, and tour_next
        // still passes because f_tour ignores the limit.
        String user = "c-limit-user";
        editDashboard(dashboard -> {
            dashboard.getAsJsonObject("settings").addProperty("sessionLimit", 1);
            for (JsonElement f : dashboard.getAsJsonArray("flows")) {
                JsonObject flow = f.getAsJsonObject();
                if (flow.get("id").getAsString().equals("f_tour")) flow.addProperty("ignoresSessionLimit", true);
            }
        });
        initSdk(user);
        // A journey's flow does not count towards the limit.
        Plotline.track("start_onboarding");
        await("journey flow", () -> onScreen("Welcome aboard") != null);
        // Cancelling the dialog closes the flow; for the cart step this is reported as a CLOSE
        // click with isEnd true.
        ShadowDialog.getLatestDialog().cancel();
        Plotline.track("open_cart");
        await("cart flow", () -> onScreen("Your cart is waiting") != null);
        ShadowDialog.getLatestDialog().cancel();
        await("close action", () -> action(user, "click", "f_cart_1") != null);
        assertEquals("CLOSE", action(user, "click", "f_cart_1").get("type").getAsString());
        assertTrue(action(user, "click", "f_cart_1").get("isEnd").getAsBoolean());
        assertNull(onScreen("Your cart is waiting"));

        Plotline.track("open_cart");
        Plotline.track("tour_next");
        await("tour flow", () -> onScreen("Here is your tour") != null);
        // Waits one extra second so that a late trigger request for the suppressed open_cart would
        // be recorded before the list is checked.
        long end = System.currentTimeMillis() + 1000;
        await("a moment", () -> System.currentTimeMillis() > end);
        List<String> triggered = requests(user, "/sdk/campaign/trigger").stream()
                .map(r -> r.body.get("eventName").getAsString()).collect(Collectors.toList());
        // Exactly three trigger requests, in this order, prove that the second open_cart never
        // reached the server.
        assertEquals(List.of("start_onboarding", "open_cart", "tour_next"), triggered);
    }

    @Test
    public void stepButtonsJumpToAStepRedirectAndEnd() throws Exception {
        String user = "c-actions-user";
        String step = "{\"id\":\"%s\",\"type\":\"MODAL\",\"root\":{\"type\":\"CONTAINER\",\"children\":["
                + "{\"type\":\"TEXT\",\"content\":\"Step %s\"},"
                + "{\"type\":\"BUTTON\",\"content\":\"%s\",\"action\":{\"type\":\"%s\",\"target\":\"%s\",\"screen\":\"%s\",\"data\":\"ANDROID\"}}]}}";
        editDashboard(dashboard -> {
            dashboard.getAsJsonArray("flows").add(JsonParser.parseString("{\"id\":\"f_acts\",\"triggerType\":\"EVENT\","
                    + "\"triggerEvents\":[\"acts\"],\"flowSteps\":["
                    + String.format(step, "a1", "one", "Jump", "Jump", "NEXT", "a3") + ","
                    + String.format(step, "a2", "two", "Skipped", "Skipped", "NEXT", "") + ","
                    + String.format(step, "a3", "three", "Visit", "Visit", "REDIRECT", "standin://offers") + ","
                    + String.format(step, "a4", "four", "Done", "Done", "END", "") + "]}"));
        });
        AppCompatActivity activity = initSdk(user);
        Plotline.track("acts");
        await("step one", () -> onScreen("Step one") != null);
        // Jump goes from step one directly to step three, so step two (a2) never gets a show
        // action.
        onScreen("Jump").performClick();
        await("step three", () -> onScreen("Step three") != null);

        onScreen("Visit").performClick();
        await("step four", () -> onScreen("Step four") != null);
        // The redirect opens an ACTION_VIEW intent for the target URI and moves the flow on to
        // step four without ending it.
        Intent redirect = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, redirect.getAction());
        assertEquals("standin://offers", redirect.getDataString());

        onScreen("Done").performClick();
        await("end action", () -> action(user, "click", "a4") != null);
        assertTrue(action(user, "click", "a4").get("isEnd").getAsBoolean());
        // The NEXT click from a1 reports the step it jumped to as its actionValue.
        assertEquals("a3", action(user, "click", "a1").get("actionValue").getAsString());
        assertEquals("REDIRECT", action(user, "click", "a3").get("type").getAsString());
        assertFalse(action(user, "click", "a3").get("isEnd").getAsBoolean());
        assertNull(action(user, "show", "a2"));
        assertNull(onScreen("Step four"));
        assertNull(Plotline.getInstance().getFlowStore().activeFlowId);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stepTextShowsStoredAttributeAndCopyAndCallbackButtonsRun() throws Exception {
        String user = "c-template-user";
        editDashboard(dashboard -> {
            dashboard.getAsJsonArray("flows").add(JsonParser.parseString("{\"id\":\"f_hello\",\"triggerType\":\"EVENT\","
                    + "\"triggerEvents\":[\"hello\"],\"flowSteps\":[{\"id\":\"h1\",\"type\":\"MODAL\",\"closeable\":true,\"closeSize\":18,"
                    + "\"closeColor\":\"#D81B60\",\"root\":{\"type\":\"CONTAINER\","
                    + "\"children\":[{\"type\":\"TEXT\",\"content\":\"Hello {{tier}} shopper\"},"
                    + WidgetJobTest.buttons("Copy", "COPY_TEXT", "{\"copyText\":\"GOLD5\",\"copyToast\":\"Copied\"}") + "]}},"
                    + "{\"id\":\"h2\",\"type\":\"MODAL\",\"root\":" + WidgetJobTest.buttons("Call", "CALLBACK", "{\"screen\":\"deals\"}") + "}]}"));
        });
        AppCompatActivity activity = initSdk(user);
        // A one-element array lets the listener lambda store the map that the assertion reads
        // afterwards.
        Map<String, String>[] callback = new Map[1];
        Plotline.setPlotlineRedirectListener(data -> callback[0] = data);
        Plotline.identify(new JSONObject().put("tier", "gold"));
        // The tier attribute must be saved in the local database before the event is tracked, so
        // that {{tier}} in the step text resolves to "gold".
        await("tier stored", () -> !bg(() -> Plotline.getInstance().getDb().attributeDao().getAttributes(List.of("tier"))).isEmpty());
        Plotline.track("hello");

        await("greeting", () -> onScreen("Hello gold shopper") != null);
        // The close cross paints closeColor at closeSize.
        Drawable cross = closeIcon(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getDrawable();
        // An 18 by 18 bitmap matches closeSize 18, so the cross is drawn at the size the step asks
        // for.
        Bitmap bitmap = Bitmap.createBitmap(18, 18, Bitmap.Config.ARGB_8888);
        cross.setBounds(0, 0, 18, 18);
        cross.draw(new Canvas(bitmap));
        int[] pixels = new int[18 * 18];
        bitmap.getPixels(pixels, 0, 18, 0, 0, 18, 18);
        // More than 10 of the 324 pixels must be exactly the opaque closeColor for the cross to
        // count as painted in that colour.
        assertTrue(Arrays.stream(pixels).filter(p -> p == 0xFFD81B60).count() > 10);
        onScreen("Copy").performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts copyText on the clipboard and then moves on to the second step, where the Call
        // button appears.
        assertEquals("GOLD5", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        await("second step", () -> onScreen("Call") != null);
        onScreen("Call").performClick();
        // The CALLBACK action passes its data, here screen "deals", to the redirect listener
        // registered above.
        assertEquals("deals", callback[0].get("screen"));
    }

    @Test
    public void decisionFlowsSendTheirYesOrNoOnTheInterval() throws Exception {
        String user = "c-decision-user";
        editDashboard(dashboard -> {
            // decisionTaskInterval is 1, so decision results are sent on a short interval after
            // the event rather than through a trigger request.
            dashboard.getAsJsonObject("settings").addProperty("decisionTaskInterval", 1);
            dashboard.getAsJsonArray("flows").add(JsonParser.parseString(
                    "{\"id\":\"f_decide_yes\",\"triggerType\":\"DECISION\",\"triggerEvents\":[\"decide\"],\"trackingId\":\"t_yes\"}"));
            dashboard.getAsJsonArray("flows").add(JsonParser.parseString(
                    "{\"id\":\"f_decide_no\",\"triggerType\":\"DECISION\",\"triggerEvents\":[\"decide\"],\"trackingId\":\"t_no\","
                            + "\"conditions\":[{\"type\":\"PROPERTY\",\"propertyName\":\"plan\",\"comparator\":\"EXISTS\"}]}"));
        });
        initSdk(user);
        Plotline.track("decide");

        // f_decide_yes has no conditions, so it evaluates to "yes"; f_decide_no requires a "plan"
        // property that the tracked event lacks, so it evaluates to "no".
        await("decisions", () -> action(user, "decision", "f_decide_yes") != null && action(user, "decision", "f_decide_no") != null);
        JsonObject yes = action(user, "decision", "f_decide_yes");
        assertEquals("decision", yes.get("source").getAsString());
        assertEquals("yes", yes.get("text").getAsString());
        assertEquals("no", action(user, "decision", "f_decide_no").get("text").getAsString());
        // Decision flows are settled on the device, so tracking their event sends no trigger
        // request.
        assertTrue(requests(user, "/sdk/campaign/trigger").isEmpty());
    }

    // ---- helpers ----

    /** A /sdk/flow/save-action body with this action whose campaignId (or, for decisions, id) matches. */
    private static JsonObject action(String user, String action, String id) {
        for (StandInServer.Request r : requests(user, "/sdk/flow/save-action")) {
            JsonObject b = r.body;
            // Decision bodies name the flow under "id", while show and click bodies name the step
            // under "campaignId".
            String key = action.equals("decision") ? "id" : "campaignId";
            // Bodies that are null are skipped, and the first match is returned; a null result
            // lets callers keep polling.
            if (b != null && action.equals(str(b, "action")) && id.equals(str(b, key))) return b;
        }
        return null;
    }

    private static JsonObject event(String user, String name) {
        // Each track request carries a batch in its "events" array, so every request and every
        // event in it is searched.
        for (StandInServer.Request r : requests(user, "/sdk/event/track")) {
            for (JsonElement e : r.body.getAsJsonArray("events")) {
                if (name.equals(str(e.getAsJsonObject(), "eventName"))) return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key or a JSON null gives null, and callers put the fixed string first when
        // comparing, so equals does not throw.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<String> ids(String... ids) {
        List<String> out = new ArrayList<>(List.of(ids));
        // Sorting with a null comparator uses the strings' natural order, matching sortedIds.
        out.sort(null);
        return out;
    }

    /**
     * Collects every campaign id from the trigger array and sorts it so that it can be compared
     * with ids().
     */
    private static List<String> sortedIds(JsonArray campaigns) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : campaigns) out.add(e.getAsJsonObject().get("id").getAsString());
        return out.stream().sorted().collect(Collectors.toList());
    }

    /** The view with this text in the dialog on screen, or null. */
    static View onScreen(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is searched; when there is none or it is hidden the result is
        // null, which the tests use to assert that a step was closed.
        if (dialog == null || !dialog.isShowing()) return null;
        return findText(dialog.getWindow().getDecorView(), text);
    }

    /** The close button's icon: the image in a clickable card. */
    private static ImageView closeIcon(View v) {
        // Depth-first search for the first ImageView whose parent is a MaterialCardView with a
        // click listener, which is how the close button is built.
        if (v instanceof ImageView && v.getParent() instanceof MaterialCardView && ((View) v.getParent()).hasOnClickListeners()) return (ImageView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView found = closeIcon(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Like await, but long enough for a batch upload (every maxEventsWaitTime = 5 s). */
    private static void awaitLong(String what, java.util.function.BooleanSupplier condition) throws Exception {
        // Polls for up to 15 seconds, long enough for at least one 5-second batch upload to reach
        // the server.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            // The always-true await is called between checks of the condition, followed by a 50 ms
            // sleep, so the loop does not spin.
            await(what, () -> true);
            Thread.sleep(50);
        }
        // The last check goes through await, so a condition that is still false is reported under
        // the given label.
        await(what, condition);
    }
}
