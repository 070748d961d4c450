/*
 * Robolectric tests of page-triggered flows. A PAGE flow is added to the dashboard, trackPage
 * registers an "a:"-prefixed page event, and repeated presence searches through the position
 * callback decide when a step opens at its element and when it closes. Timing matters, so
 * awaitClock and idleFor move the main looper's clock forward to let delayed search passes run,
 * and showWindow marks the Robolectric window visible so its views count as shown. Further tests
 * cover WebView elements searched through JavaScript, the presence rules for views, margins and
 * Compose coordinates, and when trackPage dismisses a shown campaign. PageCaptureJobTest reuses
 * showWindow and awaitClock.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.SdkTestSupport.*;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.ModalView.ModalDialog;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.FlowSearch;
import so.plotline.insights.Models.Campaign;
import so.plotline.stub.server.StandInServer;

/** Job 3: trackPage finds a page flow's target element, shows its step and dismisses it. */
@RunWith(RobolectricTestRunner.class)
public class PageJobTest {

    @org.junit.Before
    public void setUp() {
        resetSdk();
        DataRegistry.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        // The WebView is held by the FlowSearch singleton, which resetSdk does not touch, so it is
        // cleared here.
        FlowSearch.getInstance().setWebView(null, null);
        DataRegistry.instance = null;
        resetSdk();
        putBackDashboard();
    }

    /** Adds a PAGE flow on page "a:<page>" whose step (of stepType) targets the view with id entry name elementId. */
    private static void addPageFlow(String id, String page, String elementId, String stepType) {
        // The JSON is built by string concatenation, so id, page and elementId must not hold
        // characters that need escaping; the flow and its one step share the same page and
        // element.
        editDashboard(dashboard -> {
            dashboard.getAsJsonArray("flows").add(JsonParser.parseString("{\"id\":\"" + id + "\",\"campaignType\":\"FLOW\","
                    + "\"triggerType\":\"PAGE\",\"pages\":[\"a:" + page + "\"],\"elementId\":\"" + elementId + "\",\"flowSteps\":[{\"id\":\""
                    + id + "_1\",\"flowId\":\"" + id + "\",\"type\":\"" + stepType + "\",\"enabled\":true,\"pages\":[\"a:" + page + "\"],"
                    + "\"elementId\":\"" + elementId + "\",\"root\":{\"type\":\"TEXT\",\"content\":\"Tap to buy\"}}]}"));
        });
    }

    /** Puts a 200x100 px button with id entry name "button1" at (20, 40) in the activity. */
    static Button showButton(Activity activity) {
        FrameLayout root = new FrameLayout(activity);
        Button button = new Button(activity);
        button.setId(android.R.id.button1);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(200, 100);
        // The margins place the button's top-left corner at (20, 40) px inside the root frame.
        lp.leftMargin = 20;
        lp.topMargin = 40;
        root.addView(button, lp);
        activity.setContentView(root);
        showWindow(activity);
        return button;
    }

    /**
     * Robolectric's window session never reports the app window visible, so no view in it is
     * visible to accessibility; tell the view root what the window manager tells a real app.
     */
    static void showWindow(Activity activity) {
        try {
            // ViewRootImpl is a hidden platform class, so dispatchAppVisibility is called through
            // reflection; any failure stops the test instead of letting it run with an invisible
            // window.
            Object root = activity.getWindow().getDecorView().getViewRootImpl();
            root.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(root, true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Idling processes the visibility change and the layout it triggers before the caller
        // inspects views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Like SdkTestSupport.await, but lets the main looper's clock run, so delayed inspection passes happen. */
    static void awaitClock(String what, BooleanSupplier condition) {
        // The timeout counts wall time, while each round moves the looper's clock 50 ms forward
        // before testing the condition, so delayed posts come due.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                // The real sleep gives background threads time to make progress between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop keeps going until the time is up.
                Thread.currentThread().interrupt();
            }
        }
        org.junit.Assert.fail("timed out waiting for " + what);
    }

    static ModalDialog shownStep() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is checked, and it counts only if it is a showing
        // ModalDialog, so a dismissed step gives null.
        return d instanceof ModalDialog && d.isShowing() ? (ModalDialog) d : null;
    }

    private static List<String> triggered(String userId) {
        List<String> ids = new ArrayList<>();
        // Collects the campaign ids from every trigger request by this user in arrival order; an
        // empty list means no flow was triggered.
        for (StandInServer.Request r : requests(userId, "/sdk/campaign/trigger")) {
            r.body.getAsJsonArray("campaigns").forEach(c -> ids.add(c.getAsJsonObject().get("id").getAsString()));
        }
        return ids;
    }

    @Test
    public void pageFlowStepOpensAtItsElementAndClosesWhenTheElementMoves() throws Exception {
        addPageFlow("f_pagejob_tip", "Cart", "button1", "TOOLTIP");
        Activity activity = initSdk("page-user-1");
        Button button = showButton(activity);

        Plotline.trackPage("Cart");

        // trackPage("Cart") is registered under the event name a:Cart.
        await("page event", () -> requests("page-user-1", "/sdk/event/register").stream()
                .anyMatch(r -> r.body.get("eventName").getAsString().equals("a:Cart")));
        awaitClock("step shown", () -> shownStep() != null);
        assertEquals(Arrays.asList("f_pagejob_tip"), triggered("page-user-1"));
        assertNotNull(findText(shownStep().getWindow().getDecorView(), "Tap to buy"));
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        WindowManager.LayoutParams window = shownStep().getWindow().getAttributes();
        // The tooltip's window x is the button's left edge on screen, and its y is the button's
        // top plus its 100 px height, so it sits just below the button.
        assertEquals(at[0], window.x);
        assertEquals(at[1] + 100, window.y);

        // later passes find the element in place and keep the step
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNotNull(shownStep());

        // Moving the button 30 px sideways changes its on-screen position, which a later pass
        // takes as the element having moved, and the step closes.
        button.setTranslationX(30);
        awaitClock("step dismissed", () -> shownStep() == null);
        // Dismissing the step also clears the study-shown flag.
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    @Test
    public void stepOfAModalTargetClosesWhenItsElementGoesAwayAndScrollingDefersTheSearch() throws Exception {
        addPageFlow("f_pagejob_modal", "List", "button1", "MODAL");
        Activity activity = initSdk("page-user-2");
        Button button = showButton(activity);
        // The button is hidden first, so the first searches find nothing and no step opens.
        button.setVisibility(View.GONE);
        // The recorder is installed after initSdk because resetSdk inside it drops the
        // PlotlineInternal instance that holds the callback.
        List<List<String>> searches = recordSearches();

        Plotline.trackPage("List");
        Plotline.trackPage("List");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // one search per trackPage, then one pass a second: the first inspector was paused
        assertEquals(3, searches.size());
        // The third search is the periodic pass, which is still looking for button1.
        assertEquals(Arrays.asList("button1"), searches.get(2));
        assertTrue(triggered("page-user-2").isEmpty());

        // while the page scrolls, passes search nothing
        button.setVisibility(View.VISIBLE);
        Plotline.notifyScroll();
        searches.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Exactly one pass ran during that second, and it searched an empty id list.
        assertEquals(Arrays.asList(Arrays.asList()), searches);

        // A real 600 ms sleep on top of the looper time; after it, passes search again and the
        // now-visible button opens the step.
        Thread.sleep(600);
        awaitClock("step shown", () -> shownStep() != null);
        assertEquals(Arrays.asList("f_pagejob_modal"), triggered("page-user-2"));

        // Hiding the target closes the modal step in the same way the tooltip closed when its
        // element moved.
        button.setVisibility(View.GONE);
        awaitClock("step dismissed", () -> shownStep() == null);
    }

    /** Wraps the default position callback to record the element ids of every presence search. */
    private static List<List<String>> recordSearches() {
        List<List<String>> searches = new ArrayList<>();
        PlotlineInternal internal = PlotlineInternal.getInstance();
        so.plotline.insights.FlowViews.PlotlineViewPositionCallback real = internal.getPositionCallback();
        // A dynamic proxy forwards every call to the real callback; for areViewsPresent it first
        // copies the ids out of the second argument, so the returned list fills up as searches
        // happen.
        internal.replacePositionCallback((so.plotline.insights.FlowViews.PlotlineViewPositionCallback) java.lang.reflect.Proxy.newProxyInstance(
                PageJobTest.class.getClassLoader(), new Class<?>[]{so.plotline.insights.FlowViews.PlotlineViewPositionCallback.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("areViewsPresent")) {
                        List<String> ids = new ArrayList<>();
                        for (ElementSearchObject o : (List<ElementSearchObject>) args[1]) ids.add(o.clientElementId);
                        searches.add(ids);
                    }
                    return method.invoke(real, args);
                }));
        return searches;
    }

    @Test
    public void webViewElementsAreSearchedThroughJavaScriptUntilTheWebViewIsCleared() throws Exception {
        addPageFlow("f_pagejob_web", "Web", "web_buy", "MODAL");
        Activity activity = initSdk("page-user-3");
        WebView web = new WebView(activity);
        activity.setContentView(web, new ViewGroup.LayoutParams(300, 300));
        showWindow(activity);
        // Setting and then clearing the WebView leaves none set, so the following page search runs
        // no script.
        Plotline.setWebView(web);
        Plotline.setWebView(null);

        Plotline.trackPage("Web");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        // The two-argument form sets the WebView together with its activity; passes then search
        // the page through JavaScript.
        Plotline.setWebView(web, activity);
        awaitClock("script run", () -> shadowOf(web).getLastEvaluatedJavascript() != null);
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // The script looks elements up by id and carries the searched ids as a JSON array.
        assertTrue(script, script.contains("getElementById") && script.contains("[\"web_buy\"]"));
        // the page answers with the indices of the ids it found
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("[0]");

        // Once the reply is in, plain await is enough: no further timed pass is needed to show the
        // step.
        await("step shown", () -> shownStep() != null);
        assertEquals(Arrays.asList("f_pagejob_web"), triggered("page-user-3"));
    }

    @Test
    public void presenceNeedsAVisibleSizedViewInsideTheMarginsOrSettledComposeCoordinates() throws Exception {
        // A bare activity with no init; present calls the position callback directly.
        Activity activity = activity();
        Button button = showButton(activity);
        Plotline.getInstance().setCurrentPage("a:Compose");
        Plotline.addComposeCoordinates("compose_buy", new RectF(10, 10, 110, 60));
        Plotline.addComposeCoordinates("compose_gone", new RectF(10, 10, 110, 60));
        Plotline.removeComposeCoordinates("compose_gone");
        Plotline.getInstance().setCurrentPage("a:Other");
        Plotline.addComposeCoordinates("compose_elsewhere", new RectF(10, 10, 110, 60));
        Plotline.getInstance().setCurrentPage("a:Compose");

        // compose_buy is missing at first: Compose coordinates count only once they have settled,
        // which the 600 ms sleep below allows.
        assertEquals(Arrays.asList("button1"), present(activity, null, "button1", "compose_buy", "compose_gone", "compose_elsewhere"));
        // margins are dp from top, right, bottom, left: a 50 dp top margin leaves out the button at 40 px
        assertEquals(Arrays.asList(), present(activity, new JSONArray("[50,0,0,0]"), "button1"));
        Thread.sleep(600);
        assertEquals(Arrays.asList("button1", "compose_buy"),
                present(activity, null, "button1", "compose_buy", "compose_gone", "compose_elsewhere"));

        // A zero height removes the button from the result even though it is still visible.
        button.setLayoutParams(new FrameLayout.LayoutParams(200, 0));
        // Idling applies the new layout before the search.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), present(activity, null, "button1"));
        button.setLayoutParams(new FrameLayout.LayoutParams(200, 100));
        // An alpha of 0 also counts as not visible.
        button.setAlpha(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), present(activity, null, "button1"));
    }

    private static List<String> present(Activity activity, JSONArray margins, String... ids) {
        List<ElementSearchObject> search = new ArrayList<>();
        // Every search object uses page a:Compose, which matches the current page set in the test;
        // only the id and margins vary, and null margins keep the button in.
        for (String id : ids) search.add(new ElementSearchObject("f", "a:Compose", "", id, margins, null));
        List<String> found = new ArrayList<>();
        // found is read as soon as areViewsPresent returns, so the callback must have run before
        // then.
        PlotlineInternal.getInstance().getPositionCallback().areViewsPresent(activity, search,
                objects -> objects.forEach(o -> found.add(o.clientElementId)));
        return found;
    }

    @Test
    public void trackPageDismissesAShownCampaignOnlyWhenItsPagesLeaveOutTheNewPage() {
        boolean[] dismissed = {false};
        DataRegistry registry = DataRegistry.getInstance();
        // A stub step controller reports itself showing until dismiss is called, which lets the
        // test see whether trackPage dismissed the step.
        registry.stepController = new DataRegistry.StepController() {
            public boolean isShowing() {
                return !dismissed[0];
            }

            public void dismiss(String flowId, String a, String b, String c, String d, boolean e, boolean f) {
                dismissed[0] = true;
            }
        };
        // A campaign with an empty pages list is not dismissed by any page change.
        Campaign anyPage = new Campaign();
        registry.activeCampaign = anyPage;
        Plotline.getInstance().setStudyShown(true);
        Plotline.trackPage("Other");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dismissed[0]);

        Campaign cartOnly = new Campaign();
        cartOnly.pages.add("a:Cart");
        registry.activeCampaign = cartOnly;
        // The name already carries the prefix and matches the campaign's page a:Cart, so the step
        // stays shown and the name is not prefixed a second time.
        Plotline.trackPage("a:Cart");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dismissed[0]);
        Plotline.trackPage("Other");
        shadowOf(Looper.getMainLooper()).idle();
        // Moving to a page the campaign does not list dismisses it and resets study-shown.
        assertTrue(dismissed[0]);
        assertFalse(Plotline.getInstance().getStudyShown());
    }
}
