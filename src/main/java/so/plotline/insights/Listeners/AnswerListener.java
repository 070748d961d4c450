package so.plotline.insights.Listeners;

import java.util.List;

/**
 * Receives the answer of a study step.
 */
public interface AnswerListener {

    /**
     * @param id         the step's id or type as the step view knows it
     * @param index      index of the step in the study
     * @param dismiss    true when the study should close instead of saving an answer
     * @param selections the answers as strings; null when nothing is reported
     */
    void onAnswer(String id, Integer index, Boolean dismiss, List<String> selections);
}
