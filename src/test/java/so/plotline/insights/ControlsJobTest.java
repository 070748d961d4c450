/*
 * Drives the SDK's public controls under Robolectric and checks their effects through dialog
 * shadows, the log shadow and the requests recorded for each test user. A shared set of helpers
 * runs the study dialog by hand: showMock opens the mock study, step returns the view of the step
 * on screen, and click presses a view and advances the main looper so the next step can appear.
 * restore runs after each test and puts back the dashboard and the debug flag, so an edited widget
 * list or debug logging does not carry into the next test.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.SdkTestSupport.*;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Modal.PlotlineStudyDialog;
import so.plotline.insights.Models.StudyStyle;

/** Job 10: disabling the SDK, styling studies with setColor, debug logging and the host listeners. */
@RunWith(RobolectricTestRunner.class)
public class ControlsJobTest {

    @After
    public void restore() {
        // Undoes dashboard edits such as the callback widget that
        // redirectListenerReceivesWidgetCallbackActions adds.
        putBackDashboard();
        // debugLogsTheSdkStepsOnlyWhenOn turns logging on; switching it off here keeps the
        // log-free check of later tests valid.
        Plotline.debug(false);
    }

    @Test
    public void disablingPlotlineStopsCampaignsUntilEnabledAgain() throws Exception {
        String user = "controls-disable";
        initSdk(user);
        List<String> events = new ArrayList<>();
        // Only names are kept, in arrival order, so the final assertion checks both which events
        // fired and their sequence.
        Plotline.setPlotlineEventsListener((name, properties) -> events.add(name));

        Plotline.setShouldDisablePlotline(true);
        // The test pins this getter's value in each state: true while disabled, false after
        // enabling with no study open, true while a study shows.
        assertTrue(Plotline.isPlotlineVisible());
        Plotline.track("rate_app");
        // A trigger request would be sent from background work, so waiting first means a zero
        // count really means nothing was sent.
        settle();
        assertEquals(0, requests(user, "/sdk/campaign/trigger").size());
        Plotline.setShouldDisablePlotline(false);
        assertFalse(Plotline.isPlotlineVisible());
        Plotline.track("rate_app");
        // Polls until the newest dialog is a study dialog and is showing, which happens only after
        // the trigger request below has gone out.
        await("study shown", () -> ShadowDialog.getLatestDialog() instanceof PlotlineStudyDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, requests(user, "/sdk/campaign/trigger").size());
        assertTrue(Plotline.isPlotlineVisible());

        Plotline.setShouldDisablePlotline(true);
        // Dismissing the open study is posted to the main looper, so the looper must run before
        // isShowing is read.
        idle(0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Plotline.setShouldDisablePlotline(false);
        idle(0);
        assertFalse(Plotline.isPlotlineVisible());
        // Each toggle yields one event and the shown study yields one; the rate_app tracked while
        // disabled yields none.
        assertEquals(List.of("Plotline Disabled", "Plotline Enabled", "Plotline Study Shown", "Plotline Disabled",
                "Plotline Enabled"), events);
    }

    @Test
    public void setColorRestylesTheStudyWithItsStyleObjects() throws Exception {
        Activity activity = initSdk("controls-colors");
        // Top-level keys give colours; the style objects give shape: options get corner radius 20
        // and a selected colour, the button gets radius 12. Hex strings without alpha read back as
        // opaque, so '#FF0000' becomes 0xFFFF0000.
        Plotline.setColor(new JSONObject("{title:'#FF0000',progressValue:'#00AA00',buttonBackground:'#0000FF',"
                + "buttonText:'#FFFF00',optionBackground:'#EEEEEE',studyTitleStyle:{},studyDescriptionStyle:{},"
                + "studyOptionStyle:{cornerRadius:20,selectedBackgroundColor:'#00FF00'},studyButtonStyle:{cornerRadius:12}}"));
        PlotlineStudyDialog dialog = showMock(activity);
        View smiley = step(dialog);
        assertEquals(0xFFFF0000, ((TextView) smiley.findViewById(R.id.question_text)).getCurrentTextColor());
        assertEquals(0xFF00AA00, ((ProgressBar) smiley.findViewById(R.id.progressbar)).getProgressTintList().getDefaultColor());
        // Rating the first smiley moves the dialog to its next step, the multiple-choice question
        // checked below.
        click(((ViewGroup) smiley.findViewById(R.id.ll_ratings)).getChildAt(0));

        View multi = step(dialog);
        TextView next = multi.findViewById(R.id.finish_button);
        assertEquals(0xFFFFFF00, next.getCurrentTextColor());
        // Button fill comes from buttonBackground (0xFF0000FF), its radius from studyButtonStyle
        // (12 dp).
        assertShape(next, 0xFF0000FF, 12);
        View row = ((ViewGroup) multi.findViewById(R.id.options_layout)).getChildAt(0).findViewById(R.id.ll_option);
        // Before selection the row uses optionBackground; after the click it takes
        // selectedBackgroundColor and keeps radius 20.
        assertShape(row, 0xFFEEEEEE, 20);
        click(row);
        assertShape(row, 0xFF00FF00, 20);
    }

    @Test
    public void setColorWithoutStyleObjectsStillShowsAStyledStudy() throws Exception {
        Activity activity = initSdk("controls-plain");
        // StyleHelper keeps styles in static fields; fresh empty StudyStyle objects start this
        // test from no style objects, whatever an earlier setColor left there.
        StyleHelper.titleStyle = new StudyStyle();
        StyleHelper.descriptionStyle = new StudyStyle();
        StyleHelper.optionStyle = new StudyStyle();
        StyleHelper.buttonStyle = new StudyStyle();
        // Sets only shape: a background radius of 18 dp and a button width of -1, the value of
        // MATCH_PARENT checked at the end.
        Plotline.setColor(new JSONObject("{backgroundRadius:18,buttonWidth:-1}"));
        // Colours only: the radius and button width set before are kept.
        Plotline.setColor(new JSONObject("{title:'#00FF00',buttonBackground:'#123456'}"));
        PlotlineStudyDialog dialog = showMock(activity);
        View smiley = step(dialog);
        assertEquals(0xFF00FF00, ((TextView) smiley.findViewById(R.id.question_text)).getCurrentTextColor());
        // The rating layout's corner radius is the 18 dp from the first call converted to pixels,
        // compared within 0.01.
        assertEquals(DimensionUtils.toPx(18), ((GradientDrawable) smiley.findViewById(R.id.rating_layout).getBackground()).getCornerRadius(), 0.01);
        click(((ViewGroup) smiley.findViewById(R.id.ll_ratings)).getChildAt(0));
        View next = step(dialog).findViewById(R.id.finish_button);
        assertEquals(0xFF123456, ((GradientDrawable) next.getBackground()).getColor().getDefaultColor());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, next.getLayoutParams().width);
    }

    @Test
    public void debugLogsTheSdkStepsOnlyWhenOn() throws Exception {
        initSdk("controls-debug");
        // Clears log lines written by setup so only this test's track calls are judged.
        ShadowLog.clear();
        Plotline.track("rate_app");
        idle(0);
        // With debug off, tracking writes nothing under the Plotline tag.
        assertTrue(ShadowLog.getLogsForTag("Plotline").isEmpty());
        Plotline.debug(true);
        Plotline.track("rate_app");
        idle(0);
        assertFalse(ShadowLog.getLogsForTag("Plotline").isEmpty());
    }

    @Test
    public void redirectListenerReceivesWidgetCallbackActions() throws Exception {
        String user = "controls-callback";
        // The added widget's button has a CALLBACK action whose screen field is itself a JSON
        // string with a string and a number.
        editDashboard(dashboard -> {
            dashboard.getAsJsonArray("widgets").add(JsonParser.parseString("{widgetId:'w_cb',widgetKey:'cb_banner',"
                    + "type:'DEFAULT',isRemote:true,expiryMillis:86400000,campaign:{id:'c_cb',flowId:'w_cb',type:'WIDGET',enabled:true,"
                    + "elementId:'cb_banner',root:{type:'BUTTON',content:'Deals',action:{type:'Deals',target:'CALLBACK',"
                    + "screen:'{\"screen\":\"deals\",\"id\":7}',data:'ANDROID'}}}}"));
        });
        Activity activity = WidgetJobTest.initWithWidgets(user);
        List<Map<String, String>> received = new ArrayList<>();
        // The listener receives one map per callback; the list keeps every call so a second
        // callback would fail the equality below.
        Plotline.setPlotlineRedirectListener(received::add);
        PlotlineWidget widget = new PlotlineWidget(activity, "cb_banner");
        activity.setContentView(widget);
        // A one-element array lets the polling lambda store the found button for use after await.
        TextView[] button = {null};
        await("widget button", () -> (button[0] = findText(widget, "Deals")) != null);
        click(button[0]);
        // The screen JSON is flattened into string values, so the number 7 arrives as "7".
        Map<String, String> expected = new HashMap<>();
        expected.put("screen", "deals");
        expected.put("id", "7");
        assertEquals(List.of(expected), received);
    }

    /**
     * showMockStudy posts the dialog; idling the looper runs that work so getLatestDialog returns
     * the new study.
     */
    private static PlotlineStudyDialog showMock(Activity activity) {
        Plotline.showMockStudy(activity);
        idle(0);
        return (PlotlineStudyDialog) ShadowDialog.getLatestDialog();
    }

    private static View step(PlotlineStudyDialog dialog) {
        // The dialog layout holds only the current step as its first child; after each step change
        // this returns the new step's root.
        return ((ViewGroup) dialog.findViewById(R.id.ll_dialog_layout)).getChildAt(0);
    }

    /**
     * Compares the background's fill colour and its corner radius, given in dp and converted with
     * toPx, within 0.01 pixels.
     */
    private static void assertShape(View view, int color, int radiusDp) {
        GradientDrawable shape = (GradientDrawable) view.getBackground();
        assertEquals(color, shape.getColor().getDefaultColor());
        assertEquals(DimensionUtils.toPx(radiusDp), shape.getCornerRadius(), 0.01);
    }

    private static void click(View view) {
        // performClick returns true only when a click listener ran, so a view with no handler
        // fails here; the 600 ms idle lets the step change finish.
        assertTrue(view.performClick());
        idle(600);
    }

    /** Lets background work (eligibility checks, requests) finish for a second and a half. */
    private static void settle() throws InterruptedException {
        // Each round runs due main-looper tasks and then sleeps in real time, so background
        // threads progress and the results they post back are run.
        for (int i = 0; i < 15; i++) {
            idle(0);
            Thread.sleep(100);
        }
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs the tasks due by then; 0 runs
        // only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
