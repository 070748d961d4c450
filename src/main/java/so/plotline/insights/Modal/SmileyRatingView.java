/*
 * Builds one emoji-choice rating question as a card from the QuestionModel at index, with the same
 * layout, styling, image or story media, progress bar and branding handling as the numeric view,
 * but with the low/high label row always hidden. The smileys JSON array is read into a list of
 * strings, one per entry's "smiley" field, and each string becomes an equal-weight cell. A tap
 * marks that cell as selected and, after 500 ms, reports the cell's zero-based position, not its
 * text, through the AnswerListener. The close button reports at once with an empty list.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.content.res.Resources;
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

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.R;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.QuestionModel;

public class SmileyRatingView extends LinearLayout
{
    /**
     * Holds the smileys array read below; its length also decides which cell gets the right-edge
     * shape.
     */
    public QuestionModel question;
    public Integer index;
    public AnswerListener listener;
    /** Holds the one pending report of this question. */
    public final Handler reportHandler = new Handler();

    public SmileyRatingView(Context context, final Integer index, final List<QuestionModel> questions, final AnswerListener listener,Boolean hideBranding) {
        super(context);

        this.listener = listener;
        this.index = index;
        question = questions.get(index);

        inflate(getContext(), R.layout.plotline_rating_layout,this);

        LinearLayout question_layout = findViewById(R.id.rating_layout);
        question_layout.setBackground(Analytics.createBackgroundDrawable(StyleHelper.backgroundRadius, StyleHelper.resolveColor(getContext(), StyleHelper.backgroundColor, R.color.plotline_background)));

        // Close btn
        ImageView closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> onCloseClicked(listener, index, view));
        int descriptionTextColor = StyleHelper.resolveColor(getContext(), StyleHelper.descriptionColor, R.color.plotline_description);
        closeButton.setImageDrawable(StyleHelper.tintDrawable(getContext(), R.drawable.plotline_ic_close, descriptionTextColor));
        if (question.hideCloseButton) {
            closeButton.setVisibility(GONE);
        }

        // Image
        ImageView imageView = findViewById(R.id.question_image);

        // A non-empty image URL takes precedence; otherwise showStoryMedia fills the content area
        // for this question.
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
        titleText.setText(ViewStyler.buildRequiredLabel(context, question));

        // Question Description text
        TextView descriptionText = findViewById(R.id.description_text);
        ViewStyler.applyTextStyle(descriptionText, question.description, descriptionTextColor, "TEXT_TYPE_DESCRIPTION");
        // An empty description hides the text; a null description would throw on equals.
        if (question.description.equals("")) {
            descriptionText.setVisibility(GONE);
        } else {
            descriptionText.setText(question.description);
        }

        //Progress Bar
        ProgressBar progressBar = findViewById(R.id.progressbar);
        int value = StyleHelper.resolveColor(getContext(), StyleHelper.progressValueColor, R.color.plotline_progress_value);
        int bgValue = StyleHelper.resolveColor(getContext(), StyleHelper.progressBackgroundColor, R.color.plotline_progress_background);
        StyleHelper.setProgressTint(progressBar, value);
        StyleHelper.setProgressBackgroundTint(progressBar, bgValue);

        // Same one-extra-step formula: 2 questions at index 1 give 200/3 = 66 after integer
        // division.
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
        LinearLayout labelLayout =  findViewById(R.id.ll_label);
        // This view uses no low/high labels, so the row is always hidden.
        labelLayout.setVisibility(GONE);

        //Rating
        final ArrayList<String> smileyList = new ArrayList<>();
        // Each entry must be an object with a string "smiley"; an entry that fails getJSONObject
        // or getString is logged and skipped, so smileyList can be shorter than the array.
        for (int i=0; i<question.smileys.length(); i++){
            try {
                final JSONObject object = question.smileys.getJSONObject(i);
                String smiley = object.getString("smiley");
                smileyList.add(smiley);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int textColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionTextColor, R.color.plotline_option_text);
        int outlineColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionBorderColor, R.color.plotline_option_border);
        int backgroundColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionBackgroundColor, R.color.plotline_option_background);
        int highlightColor = StyleHelper.resolveColor(getContext(), StyleHelper.optionStyle.color, R.color.plotline_option_text);

        Resources r = context.getResources();
        // 60 dp in pixels, rounded half up: density 3.0 gives 180.5, cast to 180.
        int ratingItemHeight = (int) (r.getDisplayMetrics().density * 60 + 0.5f);

        // An empty smileys array gives no cells; an entry dropped above gets none either.
        for(int i = 0; i<smileyList.size(); i++){
            TextView textview = new TextView(context);
            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    ratingItemHeight, 1); // weight 1
            textview.setLayoutParams(layoutparams);
            textview.setText(smileyList.get(i));
            textview.setGravity(Gravity.CENTER);
            // This overload takes the unit, so 10 is read directly as sp.
            textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            textview.setTextColor(textColor);
            // Position 0 gets the left shape and the array's last index the right one; a single
            // smiley gets the left shape because 0 is tested first.
            if (i == 0) {
                textview.setBackground(StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemleftbg, outlineColor, 1, backgroundColor));
            } else if (i == question.smileys.length()-1) {
                textview.setBackground(StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemrightbg, outlineColor, 1, backgroundColor));
            } else {
                textview.setBackground(StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitembg, outlineColor, 1, backgroundColor));
            }
            // The answer is the position in smileyList, so the third cell reports 2.
            final int answer = i;
            final TextView finalTextView = textview;
            textview.setOnClickListener(v -> applySelection(answer, finalTextView, highlightColor, backgroundColor, listener, index, v));
            rating_layout.addView(textview);

            //Apply Margins
            ViewStyler.applyMargins(question_layout, titleText, descriptionText, progressBar, null, closeButton, imageView);
            // This margin and text-hiding block sits inside the loop, so it runs once per cell and
            // does not run at all when smileyList is empty.
            ViewStyler.applyButtonMargins(rating_layout, true);
            ViewStyler.hideEmptyText(question, titleText, descriptionText);
        }
    }

    private void onCloseClicked(AnswerListener listener, Integer index, View v) {
        // Reports at once with TRUE and an empty list; a rating report already queued on
        // reportHandler is not removed.
        listener.onAnswer(question.id, index, Boolean.TRUE,new ArrayList<>());
    }

    /**
     * Only the tapped cell changes and cells from earlier taps are not reset; the shape follows
     * the same position rule as construction.
     */
    private void applySelection(int answer, TextView selectedView, int highlightColor, int backgroundColor, AnswerListener listener, Integer index, View v) {
        if (answer == 0) {
            selectedView.setBackground(StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemleftbgselected, highlightColor, 1, backgroundColor));
        } else if (answer == question.smileys.length()-1) {
            selectedView.setBackground(StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemrightbgselected, highlightColor, 1, backgroundColor));
        } else {
            selectedView.setBackground(StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitembgselected, highlightColor, 1, backgroundColor));
        }
        // The 500 ms delay keeps the selected state visible before the answer is reported; the
        // handler runs on the UI thread's looper. A later tap within the delay replaces the
        // pending report, so the question is answered once.
        reportHandler.removeCallbacksAndMessages(null);
        reportHandler.postDelayed(() -> {
            reportSelection(answer, listener, index);
        }, 500);
    }

    private void reportSelection(int answer, AnswerListener listener, Integer index) {
        List<String> answers = new ArrayList<>();
        // Sends the position as a string, such as "0" for the first smiley, with FALSE as the
        // third argument.
        answers.add(String.valueOf(answer));
        listener.onAnswer(question.id, index, Boolean.FALSE, answers);
    }
}
