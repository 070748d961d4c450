/*
 * Shows a study as a bottom-sheet dialog, one step at a time. configure (or create) stores the
 * study settings and calls renderSteps, which shows step 0 and sets up a listener that sends every
 * answer to onStepAction. onStepAction reads the current step's action rules against the chosen
 * answers and picks one effect. It reports the response, then shows the next step or the thank-you
 * view, or closes the dialog. Closing the dialog by any route clears the Plotline "study shown"
 * flag. Static helpers gather the media URLs, fonts, web views and Lottie files that the steps
 * need.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.Visibility;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.FlowElement;
import so.plotline.insights.Models.FontRequest;
import so.plotline.insights.Models.QuestionModel;
import so.plotline.insights.Models.StudyState;
import so.plotline.insights.Models.StudyStyle;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class PlotlineStudyDialog extends BottomSheetDialog {

    /**
     * Holds the step view now on screen; onStepAction removes its view from the container before
     * adding the next one, so it must never be null once renderSteps has run.
     */
    public ModalContainer currentStepView;
    public String studyId;
    /**
     * Steps are addressed by position; the step index and skipTo are indexes into this list, and
     * skipTo equal to its size means the study is finished.
     */
    public List<QuestionModel> steps;
    public Boolean showThankYou;
    public String thankYouTitle;
    public AnswerListener stepActionListener;
    public Boolean hideBranding;

    public PlotlineStudyDialog(Context context) {
        super(context, R.style.plotline_study_bg);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.plotline_dialog_layout, null);
        setContentView(dialogView);
        // Runs on every kind of dismissal (back press, outside tap, programmatic), so the shown
        // flag is reset however the sheet goes away.
        setOnDismissListener((DialogInterface dialog) -> {
            Plotline.getInstance().setStudyShown(false);
        });
    }

    /**
     * Prints any exception thrown by dismiss instead of passing it on, so every exit path in this
     * class can call it without a guard.
     */
    public void dismissSafely() {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onStepAction(LinearLayout flowContainer, NestedScrollView scrollableDialog, String studyId, Integer step, Boolean dismiss, List selections) {
        // ThankYouView calls back with dismiss true and null selections; returning here keeps the
        // code below from iterating a null list.
        if (dismiss) {
            dismissSafely();
            return;
        }

        // Each entry has an "action", an "effect" and a "platform"; REDIRECT is only applied for ANDROID.
        JSONArray flowsAction = steps.get(step).actions;

        // Effect to apply and its target; by default the next step follows.
        String nextAction = null;
        String nextActionType = null;
        // Default when no rule applies: for step 1 of 4, skipTo is 2.
        int skipTo = step + 1;

        // A malformed entry stops reading the remaining actions
        try {
            // Entries are read in order and each match overwrites the earlier choice, so the last
            // matching rule wins. For example, with [{action "A", effect SKIP, target "q3"},
            // {action SUBMIT, effect END}] and selections ["A"], END is chosen, even though the
            // target stays "q3".
            for (int i = 0; i < flowsAction.length(); i++) {
                JSONObject flowAction = flowsAction.getJSONObject(i);

                String action = flowAction.getString("action");
                String actionType = flowAction.getString("effect");
                String actionTarget = flowAction.getString("platform");

                if (action.equals("SUBMIT")) {
                    // If it is a supported effect with a target, assign the effect and its target
                    if (actionType.equals("SKIP") || actionType.equals("TRACK_EVENT") || actionType.equals("IDENTIFY_USER")
                            || (actionType.equals("REDIRECT") && actionTarget.equals("ANDROID")))  {
                        // A supported effect with no "target" key is ignored and leaves any
                        // earlier choice in place.
                        if (flowAction.has("target")) {
                            nextAction = actionType;
                            nextActionType = flowAction.getString("target");
                        }
                    } else if (actionType.equals("END")) {
                        nextAction = actionType;
                    }
                } else {
                    // Apply the effect only if the action is among the selections
                    for (String sel : (List<String>) selections
                    ) {
                        if (action.equals(sel)) {
                            // If it is a supported effect with a target, assign the effect and its target
                            if (actionType.equals("SKIP") || actionType.equals("TRACK_EVENT") || actionType.equals("IDENTIFY_USER")
                                    || (actionType.equals("REDIRECT") && actionTarget.equals("ANDROID")))  {
                                if (flowAction.has("target")) {
                                    nextAction = actionType;
                                    nextActionType = flowAction.getString("target");
                                }
                            } else if (actionType.equals("END")) {
                                nextAction = actionType;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (nextAction != null) {
            switch (nextAction) {
                case "SKIP":
                    if (nextActionType != null) {
                        // If no step has this id, skipTo stays step + 1; if several steps share
                        // it, the last one in the list is used.
                        for (QuestionModel questionModel : steps) {
                            if (questionModel.id.equals(nextActionType)) {
                                skipTo = steps.indexOf(questionModel);
                            }
                        }
                    }
                    break;
                case "TRACK_EVENT":
                    if (nextActionType != null) {
                        try {
                            // Fetch event name and event properties
                            JSONObject eventPropObj = new JSONObject(nextActionType);
                            String eventName = eventPropObj.getString("eventName");
                            JSONObject eventProp = new JSONObject();
                            if (eventPropObj.has("properties")) {
                                eventProp = eventPropObj.getJSONObject("properties");
                            }
                            // Send plotline tracker event
                            Plotline.track(eventName, eventProp);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    break;
                case "IDENTIFY_USER":
                    if (nextActionType != null) {
                        try {
                            // The target is parsed as a JSON object of user properties.
                            JSONObject userProperties = new JSONObject(nextActionType);
                            Plotline.identify(userProperties);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case "REDIRECT":
                    // Ends the study; the link is opened below
                    if (nextActionType != null) {
                        // Moving past the last step makes the response below report the study as
                        // completed before the link opens.
                        skipTo =  steps.size();
                    }
                    break;
                case "END":
                    skipTo = steps.size();
                    break;
            }
        }

        if (!dismiss) {
            // Check if this is the last step
            Boolean stepCompleted = (skipTo == steps.size());

            // Record the selected answers for this step
            JSONArray allAnswers = new JSONArray();
            for (Object answer : selections) {
                allAnswers.put((String) answer);
            }
            EventTracker.sendStepResponse(this.studyId, steps.get(step).id, allAnswers, stepCompleted);

            if (stepCompleted) {
                try {
                    // The completion event carries the campaign's stored labels as user info when
                    // the store has state for this study; otherwise it carries null.
                    StudyState studyState = Plotline.getInstance().getStudyStore().campaigns.get(this.studyId);
                    JSONObject userInfo = null;
                    if (studyState != null) {
                        userInfo = studyState.labels;
                    }
                    JSONObject props = new JSONObject();
                    props.put("studyId", this.studyId);

                    Analytics.trackInternalEvent("Plotline Study Completed", props, userInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Open the redirect link
        if (nextAction != null && nextAction.equals("REDIRECT") && nextActionType != null) {
            try {
                // The sheet is closed before the browser opens, and the return skips the view
                // swap. If starting the activity throws, the flow falls through to the swap with
                // skipTo at the end.
                dismissSafely();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(nextActionType));
                getContext().startActivity(browserIntent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // All done, now just remove the current step view and add the next one
        if (skipTo >= steps.size()) {
            if (!showThankYou) {
                dismissSafely();
                return;
            }
            // The thank-you view gets the last step's index and the shared listener; after its
            // delay it calls back with dismiss true, which closes the sheet.
            flowContainer.removeView(currentStepView.getView());
            ThankYouView thankYouScreen = new ThankYouView(getContext(),
                    steps.size()-1,
                    thankYouTitle,
                    stepActionListener, hideBranding);
            TransitionManager.beginDelayedTransition(flowContainer, new Fade(Visibility.MODE_IN));
            flowContainer.addView(thankYouScreen);
        } else {
            flowContainer.removeView(currentStepView.getView());
            currentStepView = new ModalContainer(getContext(), skipTo, steps, stepActionListener, hideBranding);
            // A mandatory step cannot be cancelled by a back press or an outside tap; the rule is
            // reset for each step shown.
            setCanceledOnTouchOutside(!steps.get(skipTo).mandatory);
            setCancelable(!steps.get(skipTo).mandatory);
            TransitionManager.beginDelayedTransition(flowContainer, new Fade(Visibility.MODE_IN));
            if (currentStepView.getView() != null) {
                flowContainer.addView(currentStepView.getView());
                try {
                    // Each new step starts scrolled to the top, not at the previous step's scroll
                    // position.
                    scrollableDialog.scrollTo(0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // If a step builds no view, the sheet is closed rather than left empty.
                dismissSafely();
            }
        }

    }

    public void renderSteps() {
        NestedScrollView plotlineScrollview = findViewById(R.id.plotline_scrollview);
        LinearLayout llDialogLayout = findViewById(R.id.ll_dialog_layout);
        llDialogLayout.setBackgroundColor(Color.TRANSPARENT);

        // An empty placeholder so that currentStepView is set even when there are no steps.
        currentStepView =  new ModalContainer();
        // The lambda holds the container and scroll view, so onStepAction can swap step views
        // inside this dialog's layout.
        stepActionListener = (studyID, index, dismiss, selections) -> onStepAction(llDialogLayout, plotlineScrollview, studyID, index, dismiss, selections);
        if (steps != null && steps.size() != 0) {
            currentStepView =  new ModalContainer(getContext(), 0, steps, stepActionListener, hideBranding);
            if (currentStepView.getView() != null) {
                llDialogLayout.addView(currentStepView.getView());
                setCanceledOnTouchOutside(!steps.get(0).mandatory);
                setCancelable(!steps.get(0).mandatory);
                try {
                    // 3 is the expanded sheet state
                    getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                    // A configured landscape width of -1 means unset; only in landscape is the
                    // sheet limited to that width, converted to pixels by DimensionUtils.toPx.
                    if (Plotline.getInstance().getStudyLandscapeWidth() != -1 && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        int value = (int) DimensionUtils.toPx(Plotline.getInstance().getStudyLandscapeWidth());

                        getBehavior().setMaxWidth(value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                dismissSafely();
            }
        } else {
            dismissSafely();
        }
    }

    /**
     * Builds the dialog and renders it at once; the caller still has to show it.
     */
    public static PlotlineStudyDialog create(Context context, String studyId, List<QuestionModel> steps, Boolean showThankYou, String thankYouTitle, Boolean hideBranding) {
        PlotlineStudyDialog studyDialog = new PlotlineStudyDialog(context);
        studyDialog.configure(studyId, steps, showThankYou, thankYouTitle, hideBranding);
        return studyDialog;
    }

    /**
     * renderSteps reads every field set here, so all of them are assigned before it is called;
     * calling this again renders step 0 again on top of the layout.
     */
    public void configure(String studyId, List<QuestionModel> steps, Boolean showThankYou, String thankYouTitle, Boolean hideBranding) {
        this.studyId = studyId;
        this.steps = steps;
        this.showThankYou = showThankYou;
        this.thankYouTitle = thankYouTitle;
        this.hideBranding = hideBranding;
        renderSteps();
    }

    /**
     * URLs are listed per step: the media URL first, then each question's icon URL in order. Only
     * JSONException is caught, and it ends the scan, returning what was gathered so far.
     */
    public static List<String> collectAssetUrls(List<QuestionModel> steps) {
        List<String> assets = new ArrayList<>();
        try {
            for (QuestionModel step : steps) {
                // Start with the step media
                if (step.mediaUrl != null && !step.mediaUrl.isEmpty()) {
                    assets.add(step.mediaUrl);
                }
                JSONArray questions = step.questions;
                // Then the icon of each question
                for (int i=0; i < questions.length(); i++) {
                    JSONObject question = questions.getJSONObject(i);
                    // Questions with a missing or JSON-null icon are skipped.
                    if (question.has("icon") && !question.isNull("icon")) {
                        JSONObject qMedia = question.getJSONObject("icon");
                        assets.add(qMedia.getString("url"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return assets;
    }

    /**
     * Reads the four shared StyleHelper text styles; unset styles and requests that isValid
     * rejects are left out.
     */
    public static List<FontRequest> getStudyFonts() {
        List<FontRequest> fontRequests = new ArrayList<>();
        StudyStyle[] styles =  new StudyStyle[]{
                StyleHelper.titleStyle,
                StyleHelper.descriptionStyle,
                StyleHelper.optionStyle,
                StyleHelper.buttonStyle
        };
        List<StudyStyle> fonts = Arrays.asList(styles);
        for (StudyStyle font : fonts) {
            if (font != null) {
                FontRequest fontRequest = new FontRequest(font);
                if (fontRequest.isValid()) {
                    fontRequests.add(fontRequest);
                }
            }
        }
        return fontRequests;
    }

    public static List<FlowElement> getWebViewSteps(List<QuestionModel> steps) {
        List<FlowElement> pairs = new ArrayList<>();
        for(QuestionModel step: steps) {
            // Only web-view elements flagged as preloaded are returned.
            if (step.element != null && Objects.equals(step.element.type, "WEBVIEW") && step.element.preloaded) {
                pairs.add(step.element);
            }
        }
        return pairs;
    }

    public static List<String> getLottieUrls(List<QuestionModel> steps) {
        List<String> urls = new ArrayList<>();
        for (QuestionModel step : steps) {
            // The content of every Lottie element is added, even if it is null or empty.
            if (step.element != null && Objects.equals(step.element.type, "LOTTIE")) {
                urls.add(step.element.content);
            }
        }
        return urls;
    }
}
