/*
 * Builds a prompt screen for one question that takes no typed or chosen input. It uses the same
 * styled shell as the other question views: background, close icon, image or story media, title,
 * description, progress bar and branding, plus a single button. Tapping the button reports the
 * fixed answer SUBMIT with skipped false, and tapping the close icon reports a skip with an empty
 * list. Both reports carry the question's type and the constructor's index.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

public class PromptView extends LinearLayout {

    /**
     * These fields are stored for outside access; the click lambdas use the captured constructor
     * arguments.
     */
    public QuestionModel question;
    public AnswerListener listener;
    public Integer position;

    /**
     * Reports a skip with skipped true and a new empty answer list.
     */
    private void skipQuestion(AnswerListener l, Integer q, View view) {
        l.onAnswer(question.type, q, true, new ArrayList<>());
    }

    /**
     * The answer never varies: every submit sends a one-element list holding the literal SUBMIT.
     */
    private void submitPrompt(AnswerListener l, Integer q, View view) {
        List<String> ans = new ArrayList<>();
        ans.add("SUBMIT");
        l.onAnswer(question.type, q, false, ans);
    }


    public PromptView(Context context, Integer index, List<QuestionModel> questions, AnswerListener ansListener, Boolean hideBranding) {
        super(context);

        listener = ansListener;
        position = index;
        // index must be a valid index into questions, and it is the position echoed in every answer.
        question = questions.get(index);

        // Inflates the prompt layout into this view, so the findViewById calls below resolve
        // inside it.
        inflate(getContext(), R.layout.plotline_prompt_layout, this);
        LinearLayout opt_layout = findViewById(R.id.prompt_layout);
            int bgColor = StyleHelper.resolveColor(getContext(), StyleHelper.backgroundColor, R.color.plotline_background);
            opt_layout.setBackground(Analytics.createBackgroundDrawable(StyleHelper.backgroundRadius, bgColor));

        ImageView closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> skipQuestion(ansListener, index, view));

        // The description colour also tints the close icon and colours the branding label.
        int textColor = StyleHelper.resolveColor(getContext(), StyleHelper.descriptionColor, R.color.plotline_description);
        Drawable closeDrawable = StyleHelper.tintDrawable(getContext(), R.drawable.plotline_ic_close, textColor);
        closeButton.setImageDrawable(closeDrawable);
        if (question.hideCloseButton) {
            closeButton.setVisibility(GONE);
        }

        ImageView imageView = findViewById(R.id.question_image);
        String imageUrl = question.imageUrl;

        // A non-empty URL loads the question image, keeping the layout width when toPx gives zero
        // or less; otherwise story media is shown in the content container instead.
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
        // The styled title text is replaced by the label buildRequiredLabel builds from the
        // question.
        CharSequence labelText = ViewStyler.buildRequiredLabel(context, question);
        questionText.setText(labelText);

        TextView descText = findViewById(R.id.description_text);
        ViewStyler.applyTextStyle(descText, question.description, textColor, "TEXT_TYPE_DESCRIPTION");
        // An empty description hides the description view instead of leaving a blank gap.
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
        // Integer progress with one extra slot in the divisor: a single question at index 0 gives
        // 100 / 2 = 50, and 3 questions at index 2 give 300 / 4 = 75.
        int progress = ((index + 1) * 100) / (totalQuestions + 1);
        progressBar.setProgress(progress);

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(textColor);

        if (hideBranding) {
            plotline.setVisibility(GONE);
        }

        // This screen has no input gating, so the button is always made visible and always gets
        // its click handler.
        TextView finishButton = findViewById(R.id.finish_button);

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
        if (StyleHelper.buttonWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
            finishButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            finishButton.setGravity(Gravity.CENTER);
        }

        finishButton.setOnClickListener(view -> submitPrompt(ansListener, index, view));

        // Margins and empty-text hiding come last, once all children are filled in.
        ViewStyler.applyMargins(opt_layout, questionText, descText, progressBar, finishButton, closeButton, imageView);
        ViewStyler.hideEmptyText(question, questionText, descText);
    }

}
