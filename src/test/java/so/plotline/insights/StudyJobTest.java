/*
 * Drives study dialogs end to end under Robolectric: each test opens a PlotlineStudyDialog
 * (through showMockStudy, a tracked event that triggers a study, or the local open helper),
 * answers every step by tapping views found with step, option and rows, then checks what reached
 * the server through saved and awaitEvent. step fails as soon as the visible step has the wrong
 * view class or lacks an id from QUESTION_IDS or VIEW_IDS, before any tap is tried. tap and
 * advance move the paused main looper on virtual time, while saved, awaitEvent and await poll the
 * server in real time. Dashboard edits made by a test are undone by restoreDashboard after it.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.SdkTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Modal.NumberRatingView;
import so.plotline.insights.Modal.OpenTextView;
import so.plotline.insights.Modal.PlotlineStudyDialog;
import so.plotline.insights.Modal.PromptView;
import so.plotline.insights.Modal.QuestionView;
import so.plotline.insights.Modal.SingleChoiceView;
import so.plotline.insights.Modal.SmileyRatingView;
import so.plotline.insights.Modal.ThankYouView;
import so.plotline.insights.Models.FontRequest;
import so.plotline.insights.Models.QuestionModel;
import so.plotline.insights.OptionModals.MultiCorrectOptionView;
import so.plotline.insights.OptionModals.SingleCorrectOptionView;
import so.plotline.stub.server.StandInServer;

/** Job 5: studies, from showMockStudy and from a STUDY trigger, answered by tapping the sheet. */
@RunWith(RobolectricTestRunner.class)
public class StudyJobTest {
    /**
     * Ids that step requires in every step view, whatever its class.
     */
    private static final int[] QUESTION_IDS = {R.id.close_button, R.id.question_image, R.id.ll_content,
            R.id.study_video_loader, R.id.question_text, R.id.description_text, R.id.progressbar, R.id.plotline};
    /** The ids each study view class looks up besides QUESTION_IDS (issue 3: the layouts it inflates have them). */
    private static final Map<Class<?>, int[]> VIEW_IDS = Map.of(
            SmileyRatingView.class, new int[]{R.id.rating_layout, R.id.ll_ratings, R.id.ll_label, R.id.low_label, R.id.high_label},
            NumberRatingView.class, new int[]{R.id.rating_layout, R.id.ll_ratings, R.id.ll_label, R.id.low_label, R.id.high_label},
            QuestionView.class, new int[]{R.id.plotline_multi_choice_multi_correct_layout, R.id.options_layout, R.id.finish_button},
            SingleChoiceView.class, new int[]{R.id.plotline_multi_choice_single_correct_layout, R.id.options_layout},
            PromptView.class, new int[]{R.id.prompt_layout, R.id.finish_button},
            OpenTextView.class, new int[]{R.id.open_text_layout, R.id.open_text, R.id.finish_button});

    /**
     * Runs after each test, so a dashboard change such as the study delay set in the trigger test
     * does not reach later tests.
     */
    @After
    public void restoreDashboard() {
        putBackDashboard();
    }

    @Test
    public void mockStudyTakesAnAnswerForEveryQuestionType() throws Exception {
        // Each test uses its own user id, and saved and awaitEvent look up requests and events for
        // that user only.
        String user = "study-mock";
        Activity activity = initSdk(user);
        Plotline.setColor(new JSONObject("{studyTitleStyle:{textColor:'#AA00AA',fontSize:26}}"));
        Plotline.showMockStudy(activity);
        // getLatestDialog gives the dialog shown most recently; the cast fails if that is not a
        // study dialog.
        PlotlineStudyDialog dialog = (PlotlineStudyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.plotline_scrollview));

        // The rating row rounds its own copy of the option background, not the resource's.
        assertEquals(DimensionUtils.toPx(8), ((GradientDrawable) AppCompatResources.getDrawable(activity,
                R.drawable.plotline_optionbg)).getCornerRadius(), 0.01);
        TextView title = step(dialog, SmileyRatingView.class).findViewById(R.id.question_text);
        assertEquals(0xFFAA00AA, title.getCurrentTextColor());
        // fontSize is read as sp, so the expected pixel size is 26 scaled by the display metrics
        // through applyDimension.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26, activity.getResources().getDisplayMetrics()),
                title.getTextSize(), 0.01);
        // Tapping the fourth smiley (index 3) is saved as the answer "3", the first entry of the
        // expected table.
        tap(rows(step(dialog, SmileyRatingView.class), R.id.ll_ratings).get(3));
        View multi = step(dialog, QuestionView.class);
        // Options 0 and 2 are selected before finishing, which the expected table records as
        // option_1 and option_3.
        tap(option(multi, 0));
        tap(option(multi, 2));
        tap(multi.findViewById(R.id.finish_button));
        tap(option(step(dialog, SingleChoiceView.class), 1));
        // Cell 9 is saved as "9", so the NPS row starts at 0.
        tap(rows(step(dialog, NumberRatingView.class), R.id.ll_ratings).get(9));
        tap(step(dialog, PromptView.class).findViewById(R.id.finish_button));
        View text = step(dialog, OpenTextView.class);
        ((EditText) text.findViewById(R.id.open_text)).setText("More themes");
        tap(text.findViewById(R.id.finish_button));

        // After the last step the thank-you view takes the place of the step as the first child of
        // ll_dialog_layout.
        View thanks = dialog.findViewById(R.id.thank_you_layout);
        assertTrue(((ViewGroup) dialog.findViewById(R.id.ll_dialog_layout)).getChildAt(0) instanceof ThankYouView);
        assertEquals("Thanks for your input", ((TextView) thanks.findViewById(R.id.thank_you_screen_text)).getText().toString());
        assertNotNull(thanks.findViewById(R.id.thank_you_imgv));
        assertNotNull(thanks.findViewById(R.id.plotline));
        // 1600 ms of main-looper time after the thank-you screen appears is enough for the dialog
        // to close by itself.
        advance(1600);
        assertFalse(dialog.isShowing());

        // One save-response request per answered step, six in all, in the order the steps were
        // answered.
        List<JsonObject> saved = saved(user, 6);
        String[][] expected = {{"mock_smiley", "[\"3\"]"}, {"mock_multiple", "[\"option_1\",\"option_3\"]"},
                {"mock_single", "[\"option_2\"]"}, {"mock_nps", "[\"9\"]"}, {"mock_prompt", "[\"SUBMIT\"]"},
                {"mock_text", "[\"More themes\"]"}};
        for (int i = 0; i < 6; i++) {
            assertEquals("mockStudy", saved.get(i).get("studyId").getAsString());
            assertEquals(expected[i][0], saved.get(i).get("stepId").getAsString());
            assertEquals(expected[i][1], saved.get(i).get("answers").toString());
            // Only the sixth save (index 5) carries completed=true; every earlier save has false.
            assertEquals(i == 5, saved.get(i).get("completed").getAsBoolean());
        }
        awaitEvent(user, "Plotline Study Completed", "mockStudy");
    }

    @Test
    public void triggeredStudyOpensAfterItsDelayAndRecordsShownAndCompleted() throws Exception {
        String user = "study-trigger";
        // The first study in the dashboard gets a delay of 2, so it must not open straight after
        // the trigger.
        editDashboard(dashboard -> dashboard.getAsJsonArray("studies").get(0).getAsJsonObject().addProperty("delay", 2));
        Activity activity = initSdk(user);
        Plotline.track("rate_app");
        // The trigger request must reach the server before the test checks that the dialog is held
        // back.
        await("trigger", () -> count(user, "/sdk/campaign/trigger") == 1);
        // Five rounds of draining the main looper plus 100 ms of real sleep, about half a second
        // in all, during which no dialog may appear.
        for (int i = 0; i < 5; i++) {
            advance(0);
            Thread.sleep(100);
        }
        assertEquals(null, ShadowDialog.getLatestDialog());
        // Waits for both the SDK's shown flag and an actual dialog.
        await("study shown", () -> Plotline.getInstance().getStudyShown() && ShadowDialog.getLatestDialog() != null);
        PlotlineStudyDialog dialog = (PlotlineStudyDialog) ShadowDialog.getLatestDialog();
        assertEquals("s_nps", dialog.studyId);

        View nps = step(dialog, NumberRatingView.class);
        assertEquals("How likely are you to recommend us?*", ((TextView) nps.findViewById(R.id.question_text)).getText().toString());
        List<View> cells = rows(nps, R.id.ll_ratings);
        // Expected fill of cells 0 to 10: cells 0 to 6 share one colour, 7 and 8 a second, 9 and
        // 10 a third.
        int[] bands = {0xFFE5484D, 0xFFE5484D, 0xFFE5484D, 0xFFE5484D, 0xFFE5484D, 0xFFE5484D, 0xFFE5484D,
                0xFFF5A623, 0xFFF5A623, 0xFF30A46C, 0xFF30A46C};
        for (int i = 0; i <= 10; i++) assertEquals("cell " + i, bands[i], fill(cells.get(i)));
        // A second tap within the delay replaces the first answer instead of adding one.
        assertTrue(cells.get(3).performClick());
        // tap advances 600 ms only after cell 10, so the earlier click on cell 3 is replaced and
        // the first save holds "10".
        tap(cells.get(10));
        tap(option(step(dialog, SingleChoiceView.class), 1));
        // The open-text step is submitted with nothing typed and is saved as a single empty
        // string.
        tap(step(dialog, OpenTextView.class).findViewById(R.id.finish_button));
        assertEquals("Thanks for your feedback!", ((TextView) dialog.findViewById(R.id.thank_you_screen_text)).getText().toString());
        advance(1600);
        assertFalse(dialog.isShowing());
        // After the dialog closes the SDK no longer reports itself as visible.
        assertFalse(Plotline.isPlotlineVisible());

        List<JsonObject> saved = saved(user, 3);
        assertEquals("[\"10\"]", saved.get(0).get("answers").toString());
        assertEquals("[\"o_speed\"]", saved.get(1).get("answers").toString());
        assertEquals("[\"\"]", saved.get(2).get("answers").toString());
        assertTrue(saved.get(2).get("completed").getAsBoolean());
        // The shown event for s_nps carries the survey property "nps".
        JsonObject shown = awaitEvent(user, "Plotline Study Shown", "s_nps");
        assertEquals("nps", shown.getAsJsonObject("properties").get("survey").getAsString());
        awaitEvent(user, "Plotline Study Completed", "s_nps");
    }

    /** The study's fonts are loaded for each of its four text styles. */
    @Test
    public void studyFontsAreRequestedForEachTextStyle() throws Exception {
        // The four style keys of the study; each one's font name is set to the key itself, so the
        // returned names match this list in this order.
        String[] keys = {"studyTitleStyle", "studyDescriptionStyle", "studyOptionStyle", "studyButtonStyle"};
        JSONObject named = new JSONObject(), plain = new JSONObject();
        for (String key : keys) {
            named.put(key, new JSONObject().put("fontName", key));
            plain.put(key, new JSONObject());
        }
        Plotline.setColor(named);
        List<String> fonts = new ArrayList<>();
        for (FontRequest request : PlotlineStudyDialog.getStudyFonts()) fonts.add(request.fontName);
        // Styles without fontName are restored before the assertion, so a failing check does not
        // leave font names for later tests.
        Plotline.setColor(plain);
        assertEquals(List.of(keys), fonts);
    }

    /** A smiley entry without its smiley is left out of the scale, and the step still shows. */
    @Test
    public void smileyScaleLeavesOutAnEntryWithoutItsSmiley() throws Exception {
        Activity activity = initSdk("study-smiley");
        // thanks is false because this test only looks at the first step.
        PlotlineStudyDialog dialog = open(activity, "[{id:'s1',type:'SMILEY_RATING',title:'How',"
                + "smileys:[{smiley:'A'},{label:'none'},{smiley:'B'}]}]", false);
        // Three entries are given and the middle one has no smiley, so the rating row has two
        // cells.
        assertEquals(2, rows(step(dialog, SmileyRatingView.class), R.id.ll_ratings).size());
    }

    /** SKIP jumps to its target, TRACK_EVENT and IDENTIFY_USER run, END completes the study early. */
    @Test
    public void stepActionsRunTheirEffects() throws Exception {
        String user = "study-actions";
        Activity activity = initSdk(user);
        // Flow: p1 submit tracks study_evt; picking option b in c1 skips to p2, so t1 never shows;
        // p2 submit sets the attribute plan; answer 3 in n1 ends the study, so t2 never shows.
        PlotlineStudyDialog dialog = open(activity, "[{id:'p1',type:'PROMPT',title:'Hi',buttonText:'Go',actions:["
                + "{action:'SUBMIT',effect:'TRACK_EVENT',platform:'ANDROID',target:'{\"eventName\":\"study_evt\",\"properties\":{\"k\":\"v\"}}'}]},"
                + "{id:'c1',type:'MCQ_SINGLE_CHOICE',title:'Pick',options:[{optionId:'a',optionText:'A'},{optionId:'b',optionText:'B'}],"
                + "actions:[{action:'b',effect:'SKIP',platform:'ANDROID',target:'p2'}]},"
                + "{id:'t1',type:'TEXT',title:'Skipped',buttonText:'Send'},"
                + "{id:'p2',type:'PROMPT',title:'Who',buttonText:'Go',actions:[{action:'SUBMIT',effect:'IDENTIFY_USER',platform:'ANDROID',target:'{\"plan\":\"gold\"}'}]},"
                + "{id:'n1',type:'SCALE_NPS',title:'Rate',actions:[{action:'3',effect:'END',platform:'ANDROID'}]},"
                + "{id:'t2',type:'TEXT',title:'Never',buttonText:'Send'}]", true);

        tap(step(dialog, PromptView.class).findViewById(R.id.finish_button));
        tap(option(step(dialog, SingleChoiceView.class), 1));
        View prompt = step(dialog, PromptView.class);
        // The title "Who" shows that the skip landed on p2 and not on t1.
        assertEquals("Who", ((TextView) prompt.findViewById(R.id.question_text)).getText().toString());
        tap(prompt.findViewById(R.id.finish_button));
        // Cell 3 matches the END action, so the thank-you layout follows straight away.
        tap(rows(step(dialog, NumberRatingView.class), R.id.ll_ratings).get(3));
        assertNotNull(dialog.findViewById(R.id.thank_you_layout));

        List<JsonObject> saved = saved(user, 4);
        String steps = "";
        for (JsonObject s : saved) steps += s.get("stepId").getAsString() + "=" + s.get("completed").getAsBoolean() + " ";
        // Four saves, none for t1 or t2, and only n1 is marked completed because END closed the
        // study there.
        assertEquals("p1=false c1=false p2=false n1=true ", steps);
        JsonObject event = awaitEvent(user, "study_evt", null);
        assertEquals("v", event.getAsJsonObject("properties").get("k").getAsString());
        // Any exception from the attribute lookup counts as not yet, so await keeps polling.
        await("identify", () -> { try { return server().attributes(user).has("plan"); } catch (Exception e) { return false; } });
        assertEquals("gold", server().attributes(user).get("plan").getAsString());
    }

    /** REDIRECT (ANDROID) saves the step as completed, closes the sheet and opens the link. */
    @Test
    public void redirectActionClosesTheStudyAndOpensTheLink() throws Exception {
        String user = "study-redirect";
        Activity activity = initSdk(user);
        // Both actions are on SUBMIT; only the one whose platform is ANDROID must be followed.
        PlotlineStudyDialog dialog = open(activity, "[{id:'r1',type:'PROMPT',title:'Go',buttonText:'Open',actions:["
                + "{action:'SUBMIT',effect:'REDIRECT',platform:'IOS',target:'https://example.com/ios'},"
                + "{action:'SUBMIT',effect:'REDIRECT',platform:'ANDROID',target:'https://example.com/offer'}]},"
                + "{id:'r2',type:'TEXT',title:'Never',buttonText:'Send'}]", true);
        tap(step(dialog, PromptView.class).findViewById(R.id.finish_button));

        assertFalse(dialog.isShowing());
        // Robolectric records started activities; the next one must be the ACTION_VIEW for the
        // ANDROID target.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/offer", intent.getDataString());
        // Exactly one save is expected: r2 is never reached, and r1 is saved as completed even
        // though it is not the last step.
        JsonObject saved = saved(user, 1).get(0);
        assertEquals("r1", saved.get("stepId").getAsString());
        assertTrue(saved.get("completed").getAsBoolean());
    }

    /** A required multi-choice step and a TEXT step that requires input enable submit only after an answer. */
    @Test
    public void requiredStepsEnableSubmitOnlyAfterAnAnswer() throws Exception {
        Activity activity = initSdk("study-required");
        PlotlineStudyDialog dialog = open(activity, "[{id:'m1',type:'MCQ_MULTIPLE_CHOICE',title:'Pick',required:true,buttonText:'Next',"
                + "options:[{optionId:'a',optionText:'A'},{optionId:'b',optionText:'B'}]},"
                + "{id:'t1',type:'TEXT',title:'Why',requiresInput:true,buttonText:'Send'}]", false);
        View multi = step(dialog, QuestionView.class);
        // A required step shows its title with a trailing asterisk.
        assertEquals("Pick*", ((TextView) multi.findViewById(R.id.question_text)).getText().toString());
        View next = multi.findViewById(R.id.finish_button);
        assertFalse(next.isEnabled());
        tap(option(multi, 1));
        assertTrue(next.isEnabled());
        // Tapping the same option again clears it and the button is disabled again.
        tap(option(multi, 1));
        assertFalse(next.isEnabled());
        tap(option(multi, 0));
        tap(next);

        View text = step(dialog, OpenTextView.class);
        View send = text.findViewById(R.id.finish_button);
        assertFalse(send.isEnabled());
        ((EditText) text.findViewById(R.id.open_text)).setText("   ");
        // Text of spaces only does not count as input.
        assertFalse(send.isEnabled());
        ((EditText) text.findViewById(R.id.open_text)).setText("ok");
        assertTrue(send.isEnabled());
        tap(send);
        assertFalse(dialog.isShowing());
        // Option 0 has optionId a, so the first save holds ["a"].
        assertEquals("[\"a\"]", saved("study-required", 2).get(0).get("answers").toString());
    }

    // ---- helpers ----

    private static PlotlineStudyDialog open(Activity activity, String questions, boolean thanks) throws Exception {
        // Builds the dialog directly with study id s_rules from a JSON array of question models,
        // skipping any trigger.
        PlotlineStudyDialog dialog = PlotlineStudyDialog.create(activity, "s_rules",
                QuestionModel.fromJsonArray(new JSONArray(questions)), thanks, "Done", false);
        dialog.show();
        // Running the tasks already posted to the main looper lets the first step appear before
        // the caller looks it up.
        advance(0);
        return dialog;
    }

    /** The step on screen, checked to be of the expected view class and to hold the ids it looks up. */
    private static View step(PlotlineStudyDialog dialog, Class<?> type) {
        // The visible step is always read as the first child of ll_dialog_layout.
        View view = ((ViewGroup) dialog.findViewById(R.id.ll_dialog_layout)).getChildAt(0);
        assertTrue("step is " + view, type.isInstance(view));
        for (int id : QUESTION_IDS) assertNotNull(type.getSimpleName() + " " + id, view.findViewById(id));
        // type must be a key of VIEW_IDS; any other class would give null here and fail with an
        // exception.
        for (int id : VIEW_IDS.get(type)) assertNotNull(type.getSimpleName() + " " + id, view.findViewById(id));
        return view;
    }

    private static int fill(View view) {
        // Reads the default colour of the view's background, which must be a GradientDrawable or
        // the cast fails.
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    private static List<View> rows(View step, int containerId) {
        ViewGroup group = step.findViewById(containerId);
        List<View> out = new ArrayList<>();
        // Children are returned in layout order, so a list index is the position of the cell, e.g.
        // index 10 is the last NPS cell.
        for (int i = 0; i < group.getChildCount(); i++) out.add(group.getChildAt(i));
        return out;
    }

    /** The tappable row of an option (single or multi choice), with the ids the option views look up. */
    private static View option(View step, int index) {
        // Option rows are the direct children of options_layout, in option order.
        View row = ((ViewGroup) step.findViewById(R.id.options_layout)).getChildAt(index);
        assertTrue(row instanceof SingleCorrectOptionView || row instanceof MultiCorrectOptionView);
        for (int id : new int[]{R.id.checkbox, R.id.option_image, R.id.option_text}) assertNotNull(row.findViewById(id));
        // The click is done on the inner ll_option; tap requires performClick to find a click
        // listener there.
        return row.findViewById(R.id.ll_option);
    }

    private static void tap(View view) {
        // performClick returns true only when a click listener ran; the next 600 ms of main-looper
        // time let the step change that follows a tap happen.
        assertTrue(view.performClick());
        advance(600);
    }

    private static void advance(long millis) {
        // Moves the paused main looper's clock forward and runs every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int count(String user, String path) {
        try {
            return requests(user, path).size();
        } catch (Exception e) {
            // -1 never satisfies the == 1 or >= n checks of the callers, so a failed lookup just
            // makes await poll again.
            return -1;
        }
    }

    private static List<JsonObject> saved(String user, int n) throws Exception {
        // Waits for at least n saves, then requires exactly n, so an extra save also fails the
        // test.
        await(n + " saved responses", () -> count(user, "/sdk/save-response") >= n);
        List<JsonObject> out = new ArrayList<>();
        for (StandInServer.Request r : requests(user, "/sdk/save-response")) out.add(r.body);
        assertEquals(n, out.size());
        return out;
    }

    /** Waits (events are uploaded in batches every few seconds) for an event of the user, optionally for one study. */
    private static JsonObject awaitEvent(String user, String name, String studyId) throws Exception {
        JsonObject[] found = {null};
        // A 20 second real-time limit, after which the assertion below fails.
        long end = System.currentTimeMillis() + 20_000;
        while (found[0] == null && System.currentTimeMillis() < end) {
            for (JsonObject e : server().events()) {
                JsonObject props = e.getAsJsonObject("properties");
                // With studyId null only user and name are compared; with a studyId, an event
                // without properties never matches. The last match in the list wins because the
                // loop does not stop.
                if (user.equals(e.get("userId").getAsString()) && name.equals(e.get("eventName").getAsString())
                        && (studyId == null || (props != null && studyId.equals(props.get("studyId").getAsString())))) {
                    found[0] = e;
                }
            }
            // Each round advances the main looper 50 ms and sleeps 100 ms, so work on the main
            // thread and off it can both move on.
            advance(50);
            Thread.sleep(100);
        }
        assertNotNull("event " + name, found[0]);
        return found[0];
    }
}
