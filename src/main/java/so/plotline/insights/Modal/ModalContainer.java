/*
 * Picks and builds the on-screen view for one question in a list, based on that question's type
 * string, and exposes it through the view field or getView(). Each supported type maps to a
 * LinearLayout subclass built with the same five arguments. The chosen view therefore gets the
 * whole list, the position, the answer listener and the branding flag.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.QuestionModel;

public class ModalContainer {

    public LinearLayout view;

    /**
     * The no-argument constructor leaves view null.
     */
    public ModalContainer() {}

    public ModalContainer (Context context, Integer index, List<QuestionModel> questions, AnswerListener ansListener, Boolean hideBranding) {
        // With no questions or a null entry at index, view stays null.
        if (questions == null || questions.get(index) == null) return;

        String question_type = questions.get(index).type;

        // A type string matching none of these cases leaves view null, so callers of getView()
        // must be ready for null.
        switch (question_type) {
            case "SMILEY_RATING" : view = new SmileyRatingView(context, index, questions, ansListener, hideBranding);
                                   break;
            case "MCQ_MULTIPLE_CHOICE" : view = new QuestionView(context, index, questions, ansListener, hideBranding);
                                   break;
            case "MCQ_SINGLE_CHOICE" : view = new SingleChoiceView(context, index, questions, ansListener, hideBranding);
                                   break;
            case "SCALE_NPS" : view = new NumberRatingView(context, index, questions, ansListener, hideBranding);
                                   break;
            case "PROMPT" : view = new PromptView(context, index, questions, ansListener, hideBranding);
                                   break;
            case "TEXT" : view = new OpenTextView(context, index, questions, ansListener, hideBranding);
                                   break;
        }
    }

    public LinearLayout getView() { return view; }

}
