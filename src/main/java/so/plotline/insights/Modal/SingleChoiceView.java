/*
 * Builds a single-choice question screen. It copies the question's JSON option array into a list
 * and builds one SingleCorrectOptionView per option inside options_layout. It then reports the
 * chosen option to the AnswerListener. The string passed back by an option view becomes the
 * one-element answer list with skipped false, and the close icon reports a skip with an empty
 * list. There is no submit button: a tap on an option sends the answer at once, and applyMargins
 * gets null in the button slot.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.R;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.QuestionModel;
import so.plotline.insights.OptionModals.SingleCorrectOptionView;

public class SingleChoiceView extends LinearLayout {

    public QuestionModel question;
    /**
     * Holds, in array order, the entries of question.options that parsed as JSON objects; it is
     * filled once in the constructor.
     */
    public List<JSONObject> options;
    public AnswerListener listener;
    public Integer position;

    /**
     * Reports a skip with skipped true and an empty answer list.
     */
    private void skipQuestion(AnswerListener l, Integer q, View view) {
        l.onAnswer(question.type, q, true, new ArrayList<>());
    }

    /**
     * Passes the string from the option view's callback straight through as the single answer.
     */
    private void selectOption(AnswerListener l, Integer q, String selectedOption) {
        List<String> ans = new ArrayList<>();
        ans.add(selectedOption);
        l.onAnswer(question.type, q, false, ans);
    }

    public SingleChoiceView(Context context, Integer index, List<QuestionModel> questions, AnswerListener ansListener, Boolean hideBranding) {
        super(context);

        listener = ansListener;
        position = index;
        // The view is tied to one question, picked by index, and that index is reported back
        // with every answer.
        question = questions.get(position);

        // Option entries that are not JSON objects are logged and dropped, so options can be
        // shorter than question.options.
        options = new ArrayList<>();
        for (int i = 0; i < question.options.length(); i++) {
            try {
                options.add(question.options.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        inflate(getContext(), R.layout.plotline_multi_choice_single_correct_layout, this);
        LinearLayout opt_layout = findViewById(R.id.plotline_multi_choice_single_correct_layout);
            int bgColor = StyleHelper.resolveColor(getContext(), StyleHelper.backgroundColor, R.color.plotline_background);
            // The transparent colour is replaced at once by the drawable set on the next line.
            opt_layout.setBackgroundColor(Color.TRANSPARENT);
            opt_layout.setBackground(Analytics.createBackgroundDrawable(StyleHelper.backgroundRadius, bgColor));

        ImageView closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> skipQuestion(ansListener, index, view));

        int textColor = StyleHelper.resolveColor(getContext(), StyleHelper.descriptionColor, R.color.plotline_description);
        Drawable closeDrawable = StyleHelper.tintDrawable(getContext(), R.drawable.plotline_ic_close, textColor);
        closeButton.setImageDrawable(closeDrawable);
        if (question.hideCloseButton) {
            closeButton.setVisibility(GONE);
        }

        ImageView imageView = findViewById(R.id.question_image);
        String imageUrl = question.imageUrl;

        // A non-empty URL loads the question image, keeping the layout width when toPx gives zero
        // or less; otherwise the image is hidden and story media is shown instead.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // Show image
            int imageWidth = (int) DimensionUtils.toPx(question.imageWidth);
            if (imageWidth > 0) {
                imageView.getLayoutParams().width = imageWidth;
            }
            DimensionUtils.loadImage(question.imageUrl, context, imageView);
            imageView.setVisibility(VISIBLE);
        } else {
            imageView.setVisibility(GONE);
            ViewStyler.showStoryMedia(
                    context,
                    findViewById(R.id.ll_content),
                    findViewById(R.id.study_video_loader),
                    question
            );
        }

        // question text

        LinearLayout options_layout = findViewById(R.id.options_layout);

        TextView questionText = findViewById(R.id.question_text);
        int titleColor = StyleHelper.resolveColor(getContext(), StyleHelper.titleColor, R.color.plotline_title);
        ViewStyler.applyTextStyle(questionText, question.title, titleColor, "TEXT_TYPE_TITLE");
        // The title text set during styling is replaced by the label built from the question.
        CharSequence labelText = ViewStyler.buildRequiredLabel(context, question);
        questionText.setText(labelText);

        TextView descText = findViewById(R.id.description_text);
        ViewStyler.applyTextStyle(descText, question.description, textColor, "TEXT_TYPE_DESCRIPTION");

        // An empty description hides its view; otherwise the text is set after styling.
        if (question.description.equals("")) {
            descText.setVisibility(GONE);
        } else {
            descText.setText(question.description);
        }

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(textColor);
        if (hideBranding) {
            plotline.setVisibility(GONE);
        }

        // Each option needs optionId and optionText. If either is missing, or an icon lacks url or
        // size, the JSON getter throws and only that option is skipped. An option with no icon, or
        // a JSON null icon, gets an empty image URL and size 0.
        for (JSONObject option : options) {
            try {
                JSONObject iconData;

                if (option.has("icon") && !option.isNull("icon")) {
                    iconData = option.getJSONObject("icon");
                } else {
                    iconData = null;
                }

                String imageUrl_op = (iconData != null) ? iconData.getString("url") : "";
                int imageHeight = (iconData != null) ? iconData.getInt("size") : 0;
                String optionId = option.getString("optionId");
                String optionText = option.getString("optionText");

                // Captures the constructor's index, so every option reports the same question
                // position.
                SingleCorrectOptionView.OptionSelectListener optionSelectListener = opt -> {
                    selectOption(ansListener, index, opt);
                };

                SingleCorrectOptionView optionView = new SingleCorrectOptionView(context, optionId, optionText, imageUrl_op, imageHeight, optionSelectListener);

                // Views are added in list order, so options appear on screen in the order of
                // question.options.
                options_layout.addView(optionView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ProgressBar progressBar = findViewById(R.id.progressbar);

        int progCol = StyleHelper.resolveColor(getContext(), StyleHelper.progressValueColor, R.color.plotline_progress_value);
        int progBg = StyleHelper.resolveColor(getContext(), StyleHelper.progressBackgroundColor, R.color.plotline_progress_background);
        StyleHelper.setProgressTint(progressBar, progCol);
        StyleHelper.setProgressBackgroundTint(progressBar, progBg);

        int totalQuestions = questions.size();
        // Integer progress with one extra slot in the divisor: 5 questions at index 4 give 500 / 6
        // = 83, so the bar stays below 100.
        int progress = ((index + 1) * 100) / (totalQuestions + 1);
        progressBar.setProgress(progress);

        // Null takes the button slot because answers on this screen come only from option taps.
        ViewStyler.applyMargins(opt_layout, questionText, descText, progressBar, null, closeButton, imageView);
        ViewStyler.hideEmptyText(question, questionText, descText);
    }
}
