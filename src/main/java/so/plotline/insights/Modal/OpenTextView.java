/*
 * Builds one free-text question screen from a QuestionModel and wires its two exits to an
 * AnswerListener. It inflates a layout and styles the background, close icon, title, description,
 * progress bar, branding label, text field and submit button with StyleHelper colours. The close
 * icon reports a skip with an empty answer list, and the submit button reports the field's current
 * text as a one-element list. Both reports carry the question's type and the index given to the
 * constructor. When the question requires input, the submit button starts styled as not ready and
 * is restyled on every text change.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.R;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.QuestionModel;

public class OpenTextView extends LinearLayout {

    /**
     * These fields are kept for outside access; the click handlers capture the constructor's
     * listener and index directly instead of reading them.
     */
    public QuestionModel question;
    public AnswerListener listener;
    public Integer position;

    /**
     * Reports a skip: the skipped flag is true and the answer list is a new empty list.
     */
    private void skipQuestion(AnswerListener l, Integer q, View view) {
        l.onAnswer(question.type, q, true, new ArrayList<>());
    }

    /**
     * Sends the field's text exactly as typed, untrimmed, as the single answer with skipped false;
     * an empty field still gives a list holding one empty string.
     */
    private void submitText(EditText e, AnswerListener l, Integer q, View view) {
        List<String> ans = new ArrayList<>();
        ans.add(e.getText().toString());
        l.onAnswer(question.type, q, false, ans);
    }


    public OpenTextView(Context context, Integer index, List<QuestionModel> questions, AnswerListener ansListener, Boolean hideBranding) {
        super(context);

        listener = ansListener;
        position = index;
        // The answer callbacks carry index, so it must stay the index of this question within
        // questions.
        question = questions.get(index);

        // Inflates into this LinearLayout itself, so every findViewById below searches the
        // inflated layout's views.
        inflate(getContext(), R.layout.plotline_open_text_layout, this);
        LinearLayout opt_layout = findViewById(R.id.open_text_layout);
        // Each colour comes from StyleHelper.resolveColor with a StyleHelper value and a plotline
        // colour resource, and the same pattern repeats for every styled element below.
        int bgColor = StyleHelper.resolveColor(getContext(), StyleHelper.backgroundColor, R.color.plotline_background);
        opt_layout.setBackground(Analytics.createBackgroundDrawable(StyleHelper.backgroundRadius, bgColor));

        ImageView closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> skipQuestion(ansListener, index, view));

        // This description colour is reused for the close icon tint, the description text, the
        // branding label and the field's hint.
        int textColor = StyleHelper.resolveColor(getContext(), StyleHelper.descriptionColor, R.color.plotline_description);
        Drawable closeDrawable = StyleHelper.tintDrawable(getContext(), R.drawable.plotline_ic_close, textColor);
        closeButton.setImageDrawable(closeDrawable);
        // Hiding the icon removes the only skip path on this screen.
        if (question.hideCloseButton) {
            closeButton.setVisibility(GONE);
        }

        ImageView imageView = findViewById(R.id.question_image);
        String imageUrl = question.imageUrl;

        // A non-empty URL shows the question image, and a toPx result of zero or less keeps the
        // layout's own width; otherwise the image is hidden and the content container and video
        // loader go to showStoryMedia instead.
        if (imageUrl != null && !imageUrl.isEmpty()) {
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


        TextView questionText = findViewById(R.id.question_text);
        int titleColor = StyleHelper.resolveColor(getContext(), StyleHelper.titleColor, R.color.plotline_title);
        ViewStyler.applyTextStyle(questionText, question.title, titleColor, "TEXT_TYPE_TITLE");
        // The title is first styled with the raw title, then its text is replaced by
        // buildRequiredLabel's result for this question.
        CharSequence labelText = ViewStyler.buildRequiredLabel(context, question);
        questionText.setText(labelText);

        TextView descText = findViewById(R.id.description_text);
        ViewStyler.applyTextStyle(descText, question.description, textColor, "TEXT_TYPE_DESCRIPTION");
        // An empty description hides its view; otherwise the text is set again explicitly after
        // styling.
        if (question.description.equals("")) {
            descText.setVisibility(GONE);
        } else {
            descText.setText(question.description);
        }

        ProgressBar progressBar = findViewById(R.id.progressbar);

        int progCol = StyleHelper.resolveColor(getContext(), StyleHelper.progressValueColor, R.color.plotline_progress_value);
        int progBg = StyleHelper.resolveColor(getContext(), StyleHelper.progressBackgroundColor, R.color.plotline_progress_background);
        StyleHelper.setProgressTint(progressBar, progCol);
        StyleHelper.setProgressBackgroundTint(progressBar, progBg);

        int totalQuestions = questions.size();
        // Integer division with one extra slot in the divisor: with 4 questions and index 1, (2 *
        // 100) / 5 = 40, and the last question, index 3, gives 400 / 5 = 80, so this bar stays
        // below 100.
        int progress = ((index + 1) * 100) / (totalQuestions + 1);
        progressBar.setProgress(progress);

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(textColor);

        if (hideBranding) {
            plotline.setVisibility(GONE);
        }


        EditText text = findViewById(R.id.open_text);
        text.setHint(question.hint);
        int borderColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionBorderColor, R.color.plotline_option_border);
        int optionBgColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionBackgroundColor, R.color.plotline_option_background);
        int optionTextColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionTextColor, R.color.plotline_option_text);
        // The field background is plotline_textbg with a border of width 1 in the option border
        // colour, the option background fill and the option corner radius.
        Drawable filledBg = StyleHelper.createStyledDrawable(context, R.drawable.plotline_textbg, borderColor, 1, optionBgColor, StyleHelper.optionStyle.cornerRadius);

        text.setBackground(filledBg);
        text.setHintTextColor(textColor);
        ViewStyler.applyButtonMargins(text, true);
        // Styles the field using whatever text it holds at this point, with the option text
        // colour.
        ViewStyler.applyTextStyle(text, text.getText().toString(), optionTextColor, "TEXT_TYPE_OPTION_TEXT");

        TextView finishButton = findViewById(R.id.finish_button);
        if (StyleHelper.buttonWidth == ViewGroup.LayoutParams.MATCH_PARENT && finishButton != null) {
            finishButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        int backgroundColor = StyleHelper.resolveColor(getContext(), StyleHelper.buttonBackgroundColor, R.color.plotline_button_background);
        Drawable bg = StyleHelper.createSolidDrawable(
                context,
                R.drawable.plotline_button_black,
                StyleHelper.buttonStyle.cornerRadius,
                backgroundColor,
                Color.TRANSPARENT,
                0
        );

        finishButton.setBackground(bg);

        int buttonTextColor = StyleHelper.resolveColor(getContext(), StyleHelper.buttonTextColor, R.color.plotline_button_text);
        ViewStyler.applyTextStyle(finishButton, question.buttonText, buttonTextColor, "TEXT_TYPE_BUTTON_TEXT");
        finishButton.setText(question.buttonText);
        finishButton.setVisibility(View.VISIBLE);
        // With full-width buttons the label is also centred.
        if (StyleHelper.buttonWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
            finishButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            finishButton.setGravity(Gravity.CENTER);
        }

        // The field is read at tap time, so the answer is whatever text is present when the button
        // is pressed.
        finishButton.setOnClickListener(view -> submitText(text, ansListener, index, view));

        if (question.requiresInput) {
            // The button is enabled only while the text is not blank
            ViewStyler.styleButton(finishButton, false);

            // Only onTextChanged does work. trim() makes text of only spaces count as blank, and
            // any styling exception is printed rather than propagated out of the text input
            // callback.
            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        ViewStyler.styleButton(finishButton, !text.getText().toString().trim().isEmpty());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Margins and empty-text hiding run last, after every child already has its content and
        // visibility.
        ViewStyler.applyMargins(opt_layout, questionText, descText, progressBar, finishButton, closeButton, imageView);
        ViewStyler.hideEmptyText(question, questionText, descText);
    }

}
