/*
 * Builds one numeric rating question as a card from the QuestionModel at index in the question
 * list. It inflates the shared rating layout and styles the background, close button, image or
 * story media, title, description, progress bar, branding and low/high labels. It then adds one
 * equal-weight cell for each whole number from minRating to maxRating. Tapping a cell restyles it
 * as selected and, 500 ms later, reports the number through the AnswerListener. The close button
 * reports at once with an empty answer list, and both reports carry the question id and index.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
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

public class NumberRatingView extends LinearLayout
{
    /**
     * Taken from the questions list at index; every handler below reads its id, rating range and
     * colours.
     */
    public QuestionModel question;
    /**
     * Position of this question in the list, passed back unchanged in every report.
     */
    public Integer index;
    public AnswerListener listener;
    /** Holds the one pending report of this question. */
    public final Handler reportHandler = new Handler();

    public NumberRatingView(Context context, final Integer index, final List<QuestionModel> questions, final AnswerListener listener,Boolean hideBranding) {
        super(context);

        this.listener = listener;
        this.index = index;
        question = questions.get(index);

        // Inflates into this view itself, so every findViewById below searches the rating layout
        // that was just added.
        inflate(getContext(), R.layout.plotline_rating_layout,this);

        LinearLayout question_layout = findViewById(R.id.rating_layout);

        // Kept in a local because the coloured 0–10 cells reuse it as their border, so their
        // borders match the card background.
        int modalBackgroundColor = StyleHelper.resolveColor(getContext(), StyleHelper.backgroundColor, R.color.plotline_background);
        question_layout.setBackground(Analytics.createBackgroundDrawable(StyleHelper.backgroundRadius, modalBackgroundColor));

        // Close btn
        ImageView closeButton = findViewById(R.id.close_button);
        // Closing answers the question with TRUE as the third argument and no values, without
        // going through the report delay.
        closeButton.setOnClickListener(view -> onCloseClicked(listener, index, view));
        int descriptionTextColor = StyleHelper.resolveColor(getContext(), StyleHelper.descriptionColor, R.color.plotline_description);
        closeButton.setImageDrawable(StyleHelper.tintDrawable(getContext(), R.drawable.plotline_ic_close, descriptionTextColor));
        if (question.hideCloseButton) {
            closeButton.setVisibility(GONE);
        }

        // Image
        ImageView imageView = findViewById(R.id.question_image);

        // A non-empty image URL takes precedence over story media; the width is set only when it
        // converts to a positive pixel count, otherwise the layout's own width stays.
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            int width = (int) DimensionUtils.toPx(question.imageWidth);
            if (width > 0) imageView.getLayoutParams().width = width;
            DimensionUtils.loadImage(question.imageUrl,context,imageView);
            imageView.setVisibility(VISIBLE);
        } else {
            imageView.setVisibility(GONE);
            ViewStyler.showStoryMedia(context, findViewById(R.id.ll_content), findViewById(R.id.study_video_loader), question);
        }

        // Question Title text
        TextView titleText = findViewById(R.id.question_text);
        ViewStyler.applyTextStyle(titleText, question.title, StyleHelper.resolveColor(getContext(), StyleHelper.titleColor , R.color.plotline_title), "TEXT_TYPE_TITLE");
        // The text shown is the label from buildRequiredLabel, set after the styling call above.
        titleText.setText(ViewStyler.buildRequiredLabel(context, question));

        // Question Description text
        TextView descriptionText = findViewById(R.id.description_text);
        ViewStyler.applyTextStyle(descriptionText, question.description, descriptionTextColor, "TEXT_TYPE_DESCRIPTION");
        // An empty description hides the view; description must not be null, or equals throws
        // here.
        if (question.description.equals("")) {
            descriptionText.setVisibility(GONE);
        } else {
            descriptionText.setText(question.description);
        }

        //Progress Bar
        ProgressBar progressBar = findViewById(R.id.progressbar);
        int value = StyleHelper.resolveColor(getContext(), StyleHelper.progressValueColor, R.color.plotline_progress_value);
        int bgColor = StyleHelper.resolveColor(getContext(), StyleHelper.progressBackgroundColor, R.color.plotline_progress_background);
        StyleHelper.setProgressTint(progressBar, value);
        StyleHelper.setProgressBackgroundTint(progressBar, bgColor);

        // Counts this question as done and adds one extra step to the total: with 4 questions,
        // index 0 gives 100/5 = 20 and index 3 gives 400/5 = 80, so the bar stays below 100 on any
        // question.
        int progress = ((index+1)*100)/(questions.size()+1);
        progressBar.setProgress(progress);

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(descriptionTextColor);

        if(hideBranding) {
            plotline.setVisibility(GONE);
        }

        // Rating container
        LinearLayout rating_layout = findViewById(R.id.ll_ratings);
        rating_layout.setBackground(StyleHelper.createCornerDrawable(context, R.drawable.plotline_optionbg, 5));

        // Rating Label container
        LinearLayout labelLayout = findViewById(R.id.ll_label);
        TextView leftLabel = findViewById(R.id.low_label);
        TextView rightLabel = findViewById(R.id.high_label);
        int textColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionTextColor, R.color.plotline_option_text);
        int outlineColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionBorderColor, R.color.plotline_option_border);
        int backgroundColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionBackgroundColor, R.color.plotline_option_background);
        int highlightColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionStyle.color, R.color.plotline_option_text);

        // Labels
        if (question.lowLabel.equals("") || question.highLabel.equals("")) {
            labelLayout.setVisibility(GONE);
        } else {
            leftLabel.setText(question.lowLabel);
            rightLabel.setText(question.highLabel);
        }

        ViewStyler.applyTextStyle(leftLabel, question.lowLabel, textColor, "TEXT_TYPE_OPTION_TEXT");
        ViewStyler.applyTextStyle(rightLabel, question.highLabel, textColor, "TEXT_TYPE_OPTION_TEXT");
        rightLabel.setGravity(Gravity.END);

        //Rating
        Resources r = context.getResources();
        // Converts 60 dp to pixels, rounding half up: at density 2.0 this is 120.5, cast to 120.
        int ratingItemHeight = (int) (r.getDisplayMetrics().density * 60 + 0.5f);
        // Banded colours apply only to a real 0–10 scale; isZeroToTen alone is not enough if the
        // range differs.
        boolean isColorEnabled = question.isZeroToTen && question.minRating == 0 && question.maxRating == 10;
        // Inclusive range with one cell per value, so 0 to 10 gives 11 cells; if minRating exceeds
        // maxRating no cells are added.
        for (int i = question.minRating; i <= question.maxRating; i++) {
            TextView textview = new TextView(context);
            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    ratingItemHeight, 1); // weight 1
            textview.setLayoutParams(layoutparams);
            textview.setText(String.valueOf(i));
            textview.setTextColor(textColor);
            textview.setGravity(Gravity.CENTER);
            textview.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, getResources().getDisplayMetrics()));

            // The outer cells take left and right edge shapes; because the minimum is tested
            // first, a lone cell where min equals max gets the left shape.
            if (i == question.minRating) {
                textview.setBackground(StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemleftbg, outlineColor, 1, backgroundColor));
            } else if (i == question.maxRating) {
                textview.setBackground(StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemrightbg, outlineColor, 1, backgroundColor));
            } else {
                textview.setBackground(StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitembg, outlineColor, 1, backgroundColor));
            }

            if (isColorEnabled) {
                // Opaque white, for contrast on the coloured fill.
                textview.setTextColor(Color.WHITE);
                textview.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, getResources().getDisplayMetrics()));

                // Bands are 0–6 low, 7–8 mid and 9–10 high, so 7 takes midColor; parseColor throws
                // IllegalArgumentException on a string it cannot read, which would stop
                // construction.
                int color = i <= 6 ? Color.parseColor(question.lowColor) : (i <= 8 ? Color.parseColor(question.midColor) : Color.parseColor(question.highColor));
                int drawable_id = R.drawable.plotline_ratingitembg;
                if (i == question.minRating) {
                    drawable_id = R.drawable.plotline_ratingitemleftbg;
                } else if (i == question.maxRating) {
                    drawable_id = R.drawable.plotline_ratingitemrightbg;
                }
                // Replaces the neutral background set above: the border uses the card colour and
                // the fill uses the band colour.
                textview.setBackground(StyleHelper.createBorderedDrawable(getContext(), drawable_id, modalBackgroundColor, 1, color));
            }

            // Copies for the lambda, which needs effectively final values while i changes on each
            // pass.
            final int answer = i;
            final boolean isColorEnabledFinal = isColorEnabled;
            final TextView finalTextView = textview;
            textview.setOnClickListener(v -> applySelection(answer, finalTextView, highlightColor, backgroundColor, isColorEnabledFinal, listener, index, v));
            rating_layout.addView(textview);
        }

        //Apply Margins
        ViewStyler.applyMargins(question_layout, titleText, descriptionText, progressBar, null, closeButton, imageView);
        // Row margins are applied once, after every cell has been added.
        ViewStyler.applyButtonMargins(rating_layout, true);
        ViewStyler.styleButton(rightLabel, true);
        ViewStyler.styleButton(leftLabel, true);
        ViewStyler.hideEmptyText(question, titleText, descriptionText);
    }

    private void onCloseClicked(AnswerListener listener, Integer index, View v) {
        // Reports at once and leaves reportHandler alone, so a rating report already queued still
        // runs afterwards.
        listener.onAnswer(question.id, index, Boolean.TRUE, new ArrayList<>());
    }

    /**
     * Restyles only the tapped cell; cells picked by earlier taps keep the background they already
     * have.
     */
    private void applySelection(int answer, TextView selectedView, int highlightColor, int backgroundColor, boolean isColorEnabled, AnswerListener listener, Integer index, View v) {
        // Picks the selected shape by the same edge rule used in construction, outlined in the
        // highlight colour over the option background.
        if (answer == question.minRating) {
            selectedView.setBackground(StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemleftbgselected, highlightColor, 1, backgroundColor));
        } else if (answer == question.maxRating) {
            selectedView.setBackground(StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemrightbgselected, highlightColor, 1, backgroundColor));
        } else {
            selectedView.setBackground(StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitembgselected, highlightColor, 1, backgroundColor));
        }
        // In coloured mode, outline and fill both become the band colour, so a tapped 8 turns
        // solid midColor while unselected cells keep the card-coloured border.
        if (isColorEnabled) {
            int color;
            if (answer <= 6) {
                color = Color.parseColor(question.lowColor);
            } else if (answer <= 8) {
                color = Color.parseColor(question.midColor);
            } else {
                color = Color.parseColor(question.highColor);
            }
            int drawable_id = R.drawable.plotline_ratingitembg;
            if (answer == question.minRating) {
                drawable_id = R.drawable.plotline_ratingitemleftbg;
            } else if (answer == question.maxRating) {
                drawable_id = R.drawable.plotline_ratingitemrightbg;
            }
            selectedView.setBackground(StyleHelper.createBorderedDrawable(getContext(), drawable_id, color, 1, color));
        }
        // The 500 ms delay keeps the selected state visible before the answer is reported. The
        // handler was made on the UI thread with the view. A later tap within the delay replaces
        // the pending report, so the question is answered once.
        reportHandler.removeCallbacksAndMessages(null);
        reportHandler.postDelayed(() -> {
            reportSelection(answer, listener, index);
        }, 500);
    }

    private void reportSelection(int answer, AnswerListener listener, Integer index) {
        // The rating goes out as a decimal string in a one-item list, so 7 becomes "7", with FALSE
        // as the third argument, unlike the TRUE sent by close.
        List<String> answers = new ArrayList<>();
        answers.add(String.valueOf(answer));
        listener.onAnswer(question.id, index, Boolean.FALSE, answers);
    }
}
