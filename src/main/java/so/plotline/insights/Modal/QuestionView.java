/*
 * Builds and wires one multi-select question screen. The constructor inflates the layout, styles
 * each part from StyleHelper values, adds one MultiCorrectOptionView per parsed option, and hooks
 * the close and finish buttons to the AnswerListener. Close reports a skipped answer with no
 * selections, while finish reports the IDs of the selected option views. For required questions, a
 * FinishListener that re-styles the finish button from hasSelectedOption is handed to each option
 * view.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.QuestionModel;
import so.plotline.insights.OptionModals.MultiCorrectOptionView;
import so.plotline.insights.R.color;
import so.plotline.insights.R.drawable;
import so.plotline.insights.R.id;
import so.plotline.insights.R.layout;

/**
 * Renders a single multi-choice question (multi-correct variant). On submit the
 * {@link AnswerListener} receives the selected option IDs; on close it receives an
 * empty, skipped answer.
 */
public class QuestionView extends LinearLayout {

    public QuestionModel question;
    public List<JSONObject> options;
    public AnswerListener listener;
    /**
     * Position of this question in allQuestions; it also drives the progress bar value.
     */
    public Integer index;
    /**
     * Stays null unless the question is required, so option views of optional questions receive a
     * null callback.
     */
    public FinishListener finishListener;

    public interface FinishListener {
        void onFinish();
    }

    /**
     * Checks each child of the options container; children that are not option views are skipped,
     * and an empty container gives false.
     */
    public boolean hasSelectedOption() {
        LinearLayout optionsLayout = findViewById(id.options_layout);
        for (int i = 0; i < optionsLayout.getChildCount(); i++ ) {
            View child = optionsLayout.getChildAt(i);
            if (child instanceof MultiCorrectOptionView && ((MultiCorrectOptionView) child).isSelected()) {
                return true;
            }
        }
        return false;
    }

    private void submitEmpty(AnswerListener listener, Integer index, View view) {
        // The skip flag is true and the response list is empty; the clicked view is not used.
        listener.onAnswer(this.question.id, index, true, new ArrayList<String>());
    }

    private void updateButtonState(TextView button) {
        Boolean isEnabled = this.hasSelectedOption();
        ViewStyler.styleButton(button, isEnabled);
    }

    private void submitSelected(LinearLayout optionsLayout, AnswerListener listener, Integer index, View view) {
        List<String> responses = new ArrayList<>();
        for (int i = 0; i < optionsLayout.getChildCount(); i++ ) {
            // Every child is cast without a type check, unlike hasSelectedOption, so the container
            // must hold only option views here.
            MultiCorrectOptionView option = (MultiCorrectOptionView)optionsLayout.getChildAt(i);
            if (option.isSelected()) {
                // IDs are collected in child order; with nothing selected the list is empty and
                // the skip flag is still false.
                responses.add(option.getOptionId());
            }
        }
        listener.onAnswer(this.question.id, index, false, responses);
    }

    public QuestionView(Context context, Integer index, List<QuestionModel> allQuestions, AnswerListener listener, Boolean hideBranding) {
        super(context);
        this.listener = listener;
        this.index = index;
        // get throws IndexOutOfBoundsException when index lies outside allQuestions.
        this.question = allQuestions.get(index);

        options = new ArrayList<>();
        for (int i=0; i< this.question.options.length(); i++) {
            // An option that fails to parse is dropped, so options can be shorter than the JSON
            // array.
            try {
                options.add(this.question.options.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Inflates into this view, so the findViewById calls below search the inflated children.
        inflate(getContext(), layout.plotline_multi_choice_multi_correct_layout, this);

        LinearLayout mainLayout = findViewById(id.plotline_multi_choice_multi_correct_layout);
        int backgroundColor = StyleHelper.resolveColor(getContext(), StyleHelper.backgroundColor, color.plotline_background);
        mainLayout.setBackground(Analytics.createBackgroundDrawable(StyleHelper.backgroundRadius, backgroundColor));

        ImageView closeBtn = findViewById(id.close_button);
        closeBtn.setOnClickListener((View v) -> { this.submitEmpty(listener, index, v); });

        int descriptionColor = StyleHelper.resolveColor(getContext(), StyleHelper.descriptionColor, color.plotline_description);
        closeBtn.setImageDrawable(StyleHelper.tintDrawable(getContext(), drawable.plotline_ic_close,  descriptionColor));

        if (this.question.hideCloseButton == true) {
            closeBtn.setVisibility(GONE);
        }

        ImageView imageView = findViewById(id.question_image);
        // A non-empty image URL fills the image slot; otherwise the image view is hidden and story
        // media is shown in the content area instead.
        if ((this.question.imageUrl != null) && !this.question.imageUrl.isEmpty()) {
            int imgWidth = (int) DimensionUtils.toPx(this.question.imageWidth);
            // The width is only overridden when imageWidth converts to a positive pixel value;
            // zero keeps the layout's own width.
            if (imgWidth > 0) {
                imageView.getLayoutParams().width = imgWidth;
            }
            DimensionUtils.loadImage(this.question.imageUrl, context, imageView);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
            LinearLayout ll = findViewById(id.ll_content);
            LottieAnimationView studyVideo = findViewById(id.study_video_loader);
            ViewStyler.showStoryMedia(context, ll, studyVideo, question);
        }

        TextView questionView = findViewById(id.question_text);
        int titleColor = StyleHelper.resolveColor(getContext(), StyleHelper.titleColor, color.plotline_title);
        ViewStyler.applyTextStyle(questionView, question.title, titleColor, "TEXT_TYPE_TITLE");

        // This setText runs after applyTextStyle, so the built label is the text that shows.
        questionView.setText(ViewStyler.buildRequiredLabel(context, question));

        TextView description = findViewById(id.description_text);
        ViewStyler.applyTextStyle(description, question.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");
        // An empty description hides its view instead of showing a blank line.
        if (question.description.equals("")) {
            description.setVisibility(GONE);
        } else {
            description.setText(question.description);
        }

        final TextView finishButton = findViewById(id.finish_button);
        if (this.question.required == true) {
            this.finishListener = () -> { this.updateButtonState(finishButton); };
        }

        LinearLayout optionsLayout = findViewById(id.options_layout);
        for (JSONObject option : this.options) {
            try {
                JSONObject icon = null;
                // A missing or JSON-null icon leaves iconUrl empty and iconSize 0.
                if (option.has("icon") && !option.isNull("icon")) {
                    icon = option.getJSONObject("icon");
                }
                String iconUrl = "";
                int iconSize = 0;
                if (icon != null) {
                    // An icon lacking url or size throws JSONException, and the whole option is
                    // then skipped.
                    iconUrl = icon.getString("url");
                    iconSize = icon.getInt("size");
                }
                optionsLayout.addView(new MultiCorrectOptionView(context, option.getString("optionId"),
                        option.getString("optionText"), iconUrl, iconSize,
                        this.finishListener));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ProgressBar progressBar = findViewById(id.progressbar);
        int progressValueColor = StyleHelper.resolveColor(getContext(), StyleHelper.progressValueColor, color.plotline_progress_value);
        int progressBackgroundColor = StyleHelper.resolveColor(getContext(), StyleHelper.progressBackgroundColor, color.plotline_progress_background);

        StyleHelper.setProgressTint(progressBar, progressValueColor);
        StyleHelper.setProgressBackgroundTint(progressBar, progressBackgroundColor);
        // The denominator is one more than the question count, so the bar never reaches 100 here;
        // e.g. index 1 of 3 questions gives 2*100/4 = 50, using integer division.
        progressBar.setProgress((index + 1) * 100 / (allQuestions.size() + 1));

        TextView textPlotline = findViewById(id.plotline);
        textPlotline.setTextColor(descriptionColor);
        if (hideBranding == true) {
            textPlotline.setVisibility(View.GONE);
        }

        int buttonBackgroundColor = StyleHelper.resolveColor(getContext(), StyleHelper.buttonBackgroundColor, color.plotline_button_background);
        finishButton.setBackground(StyleHelper.createSolidDrawable(getContext(), drawable.plotline_button_black, StyleHelper.buttonStyle.cornerRadius, buttonBackgroundColor, 0, 0));

        int buttonTextColor = StyleHelper.resolveColor(getContext(), StyleHelper.buttonTextColor, color.plotline_button_text);
        ViewStyler.applyTextStyle(finishButton, question.buttonText, buttonTextColor, "TEXT_TYPE_BUTTON_TEXT");

        // Required questions start with the same false styling that updateButtonState applies when
        // nothing is selected.
        if (this.question.required == true) {
            ViewStyler.styleButton(finishButton, false);
        }
        finishButton.setText(question.buttonText);
        finishButton.setVisibility(VISIBLE);

        // Only a MATCH_PARENT button width is mirrored here; any other value keeps the layout's
        // width.
        if(StyleHelper.buttonWidth == ViewGroup.LayoutParams.MATCH_PARENT){
            finishButton.getLayoutParams().width =  LinearLayout.LayoutParams.MATCH_PARENT;
            finishButton.setGravity(Gravity.CENTER);
        }

        // Finish submits the current selections from the same container that hasSelectedOption
        // scans.
        finishButton.setOnClickListener((View v) -> { this.submitSelected(optionsLayout, listener, index, v); });

        ViewStyler.applyMargins(mainLayout, questionView, description, progressBar, finishButton, closeBtn, imageView);
        ViewStyler.hideEmptyText(question, questionView, description);
    }
}
