/*
 * Robolectric tests of page capture and of the element list that the position callback reports.
 * The first test makes a user a page-capture user by editing the dashboard, starts the SDK and
 * waits for the floating capture dialog. It then clicks capture and checks the upload-URL request,
 * the uploaded image and the registered page record with each element's position, and finally
 * checks that the dialog's cancel button ends test-user mode. The other tests build view trees,
 * fragments and Compose coordinates by hand and read getAllElements through the elementIds helper.
 * setUp and tearDown clear the static SDK, registry and dialog singletons so tests start from the
 * same state.
 */
package so.plotline.insights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.PageJobTest.awaitClock;
import static so.plotline.insights.PageJobTest.showWindow;
import static so.plotline.insights.SdkTestSupport.*;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Modal.FloatingButtonDialog;
import so.plotline.stub.server.StandInServer;

/** Job 11: a page-capture user gets the capture button; capture uploads the screenshot and registers the page. */
@RunWith(RobolectricTestRunner.class)
public class PageCaptureJobTest {

    @Before
    public void setUp() {
        // The registry and floating dialog live in static fields, so they are cleared along with
        // the SDK before each test.
        resetSdk();
        DataRegistry.instance = null;
        FloatingButtonDialog.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        // A dialog still open at the end of a test is dismissed before its static reference is
        // dropped.
        if (FloatingButtonDialog.hasInstance()) FloatingButtonDialog.instance.dismiss();
        FloatingButtonDialog.instance = null;
        DataRegistry.instance = null;
        resetSdk();
        // Undoes the capture test's dashboard edit; putBackDashboard does nothing when no edit was
        // made.
        putBackDashboard();
    }

    @Test
    public void captureUploadsThePngAndRegistersThePageAndCancelEndsTestUserMode() throws Exception {
        String user = "capture-user-1";
        // Listing the user with a token under settings.pageCaptureUsers is what makes this user a
        // page-capture user; the same token comes back in the test-user-token header checked
        // below.
        editDashboard(dashboard -> dashboard.getAsJsonObject("settings").getAsJsonObject("pageCaptureUsers").addProperty(user, "tok-1"));
        Activity activity = initSdk(user);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        Button button = new Button(activity);
        button.setId(android.R.id.button1);
        // A fixed 200x100 size lets the expected element string for button1 be written out
        // exactly.
        root.addView(button, new LinearLayout.LayoutParams(200, 100));
        PlotlineWidget widget = new PlotlineWidget(activity, "home_banner");
        widget.setId(android.R.id.widget_frame);
        // Width is fixed at 300 but height wraps content, so the expected height is read from the
        // widget after layout.
        root.addView(widget, new LinearLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        showWindow(activity);

        // awaitClock rather than await, so delayed main-looper work can run and show the dialog.
        awaitClock("capture button", () -> FloatingButtonDialog.hasInstance() && FloatingButtonDialog.instance.isShowing());
        assertTrue(Plotline.getInstance().getIsTestUser());
        // In test-user mode the empty widget shows a placeholder naming it; the test's last step
        // waits for that placeholder to go again.
        awaitClock("placeholder", () -> findText(widget, "Plotline Widget: home_banner") != null);

        // The tracked name is sent with an "a:" prefix, which is the page value the capture
        // requests carry.
        Plotline.trackPage("Checkout");
        FloatingButtonDialog.instance.captureButton.performClick();

        // The test waits only for the page record, then reads the earlier get-upload-url request
        // it expects to have been sent.
        awaitClock("page registered", () -> !pages(user).isEmpty());
        StandInServer.Request uploadUrl = requests(user, "/sdk/page/get-upload-url").get(0);
        assertEquals("tok-1", uploadUrl.header("test-user-token"));
        assertEquals("a:Checkout", uploadUrl.body.get("page").getAsString());
        JsonObject page = pages(user).get(0);
        byte[] png = server().upload(page.get("key").getAsString());
        // Only the first four bytes are compared: they show an image file was uploaded without
        // depending on its pixels.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertEquals("a:Checkout", page.get("page").getAsString());
        assertEquals("PORTRAIT", page.get("orientation").getAsString());
        // The reported width equals the display width in pixels; the height is only required to be
        // positive.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, page.get("width").getAsInt());
        assertTrue(page.get("height").getAsInt() > 0);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // x and y come from the button's location in the window, width and height from its layout
        // params, and false marks it as a plain view rather than a widget.
        assertEquals(at[0] + "," + at[1] + ",200,100,false", element(page, "button1"));
        // Only the end of the widget's entry is checked, because its y depends on the button above
        // it; true marks it as a widget.
        assertTrue(element(page, "widget_frame").endsWith(",300," + widget.getHeight() + ",true"));

        ((View) FloatingButtonDialog.instance.findViewById(R.id.plotlinefloatingbutton_cancel_button)).performClick();
        // Cancel sends the user id to the remove-page-capture-user endpoint; after that, test-user
        // mode is off and the dialog is closed.
        await("capture user removed", () -> requests(user, "/sdk/page/remove-page-capture-user").stream()
                .anyMatch(r -> user.equals(r.body.get("userId").getAsString())));
        assertFalse(Plotline.getInstance().getIsTestUser());
        assertFalse(FloatingButtonDialog.instance.isShowing());
        awaitClock("placeholder gone", () -> findText(widget, "Plotline Widget: home_banner") == null);
    }

    private static List<JsonObject> pages(String userId) {
        List<JsonObject> out = new ArrayList<>();
        // The server is shared by every test in the JVM, so only pages registered for this user
        // are kept.
        for (JsonObject p : server().pages()) if (userId.equals(p.get("userId").getAsString())) out.add(p);
        return out;
    }

    /** "x,y,width,height,isWidget" of the page's element with this id. */
    private static String element(JsonObject page, String id) {
        // Fields are joined as their JSON text in the order x, y, width, height, isWidget; the
        // method returns null when no element has the id.
        for (com.google.gson.JsonElement e : page.getAsJsonArray("elements")) {
            JsonObject o = e.getAsJsonObject();
            if (!o.get("clientElementId").getAsString().equals(id)) continue;
            JsonObject p = o.getAsJsonObject("position");
            return p.get("x") + "," + p.get("y") + "," + p.get("width") + "," + p.get("height") + "," + o.get("isWidget");
        }
        return null;
    }

    /** The element ids getAllElements reports for the activity, in order. */
    private static List<String> elementIds(Activity activity) throws Exception {
        List<String> ids = new ArrayList<>();
        // ids is returned as soon as getAllElements returns, so the callback must have run before
        // then.
        PlotlineInternal.getInstance().getPositionCallback().getAllElements(activity, elements -> {
            for (int i = 0; i < elements.length(); i++) ids.add(elements.optJSONObject(i).optString("clientElementId"));
        });
        return ids;
    }

    @Test
    public void elementListHasEachShownSizedViewWithAnIdOnceAndThePagesComposeElements() throws Exception {
        // There is no SDK init here: the element list is read directly from the position callback
        // on a bare activity.
        Activity activity = activity();
        LinearLayout list = new LinearLayout(activity);
        list.setId(android.R.id.list);
        list.addView(withId(new Button(activity), android.R.id.button1), new LinearLayout.LayoutParams(200, 100));
        // Of the four children only button1 should be listed: the TextView has no id, button2 has
        // zero height and button3 is GONE.
        list.addView(new TextView(activity), new LinearLayout.LayoutParams(200, 100));
        list.addView(withId(new Button(activity), android.R.id.button2), new LinearLayout.LayoutParams(200, 0));
        View gone = withId(new Button(activity), android.R.id.button3);
        gone.setVisibility(View.GONE);
        list.addView(gone, new LinearLayout.LayoutParams(200, 100));
        activity.setContentView(list);
        showWindow(activity);
        // Compose coordinates are kept per current page: compose_gone is removed, compose_off lies
        // at negative x off screen, and compose_elsewhere belongs to a:Other, which leaves only
        // compose_buy for a:Cap.
        Plotline.getInstance().setCurrentPage("a:Cap");
        Plotline.addComposeCoordinates("compose_buy", new RectF(10, 10, 110, 60));
        Plotline.addComposeCoordinates("compose_gone", new RectF(10, 10, 110, 60));
        Plotline.removeComposeCoordinates("compose_gone");
        Plotline.addComposeCoordinates("compose_off", new RectF(-500, 10, -400, 60));
        Plotline.getInstance().setCurrentPage("a:Other");
        Plotline.addComposeCoordinates("compose_elsewhere", new RectF(10, 10, 110, 60));
        Plotline.getInstance().setCurrentPage("a:Cap");

        // The parent list comes before its child, and Compose entries follow the views.
        assertEquals(Arrays.asList("list", "button1", "compose_buy"), elementIds(activity));
    }

    /**
     * Returns the same view so it can be given an id inline inside addView.
     */
    private static View withId(View view, int id) {
        view.setId(id);
        return view;
    }

    /** A fragment whose view is a full-size frame holding one 200x100 button with the id in its arguments. */
    public static class ButtonFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            FrameLayout frame = new FrameLayout(inflater.getContext());
            // The button's id comes from the fragment's arguments, so each fragment can carry a
            // different id.
            frame.addView(withId(new Button(inflater.getContext()), requireArguments().getInt("id")), new FrameLayout.LayoutParams(200, 100));
            return frame;
        }
    }

    /**
     * Has the same view as ButtonFragment under its own class; it is the fragment added on top.
     */
    public static class CoverFragment extends ButtonFragment {
    }

    @Test
    public void withOverlapDetectionViewsCoveredByALaterFragmentAreLeftOut() throws Exception {
        AppCompatActivity activity = activity();
        FrameLayout root = new FrameLayout(activity);
        FrameLayout below = new FrameLayout(activity);
        below.setId(View.generateViewId());
        FrameLayout above = new FrameLayout(activity);
        above.setId(View.generateViewId());
        root.addView(below);
        // above is added after below, so it is drawn over it in the FrameLayout; both have
        // generated ids so they can host fragments.
        root.addView(above);
        activity.setContentView(root);
        Fragment first = new ButtonFragment();
        // ids of the app's own resources: a view's fragment is looked up by id in the app package
        first.setArguments(bundle(R.id.ll_option));
        Fragment second = new CoverFragment();
        second.setArguments(bundle(R.id.checkbox));
        // commitNow makes both fragment views exist before the window is shown and searched.
        activity.getSupportFragmentManager().beginTransaction().add(below.getId(), first).add(above.getId(), second).commitNow();
        showWindow(activity);
        // Without initSdk, the current activity is set by hand on a fresh ActivityCallback.
        Plotline.getInstance().activityCallback = new ActivityCallback();
        Plotline.getInstance().activityCallback.setCurrentActivity(activity);

        assertEquals(Arrays.asList("ll_option", "checkbox"), elementIds(activity));
        // By default both fragments' buttons are listed; once overlap detection is on, the earlier
        // fragment's button, covered by the later fragment at the same place, is left out.
        Plotline.setShouldDetectOverlappingFragments(true);
        assertEquals(Arrays.asList("checkbox"), elementIds(activity));
    }

    /**
     * Stores the id under the "id" key that ButtonFragment reads.
     */
    private static Bundle bundle(int id) {
        Bundle b = new Bundle();
        b.putInt("id", id);
        return b;
    }
}
