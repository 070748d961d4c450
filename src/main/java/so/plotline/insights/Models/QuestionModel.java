package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a study (the trigger response's studyData.questions). type is SMILEY_RATING,
 * MCQ_MULTIPLE_CHOICE, MCQ_SINGLE_CHOICE, SCALE_NPS, PROMPT or TEXT. JSON keys are the field
 * names; options are {"optionId","optionText","icon"?:{"url","size"}}, smileys {"smiley"}, actions
 * {"action","effect","platform","target"?}.
 */
public class QuestionModel {
    public String id = "";
    public String type = "";
    public String title = "";
    public String description = "";
    /** An answer is needed before the step can be submitted. */
    public boolean required = false;
    /** The step cannot be dismissed by the back button or an outside tap. */
    public boolean mandatory = false;
    /** A TEXT step's answer may not be empty. */
    public boolean requiresInput = false;
    public boolean hideCloseButton = false;
    public String imageUrl = "";
    /** dp. */
    public float imageWidth = 0;
    public JSONArray options = new JSONArray();
    public JSONArray smileys = new JSONArray();
    public int minRating = 0;
    public int maxRating = 10;
    /** Colors the cells of a 0..10 scale with lowColor, midColor and highColor (hex). */
    public boolean isZeroToTen = false;
    public String lowLabel = "";
    public String highLabel = "";
    public String lowColor = "";
    public String midColor = "";
    public String highColor = "";
    public String buttonText = "";
    public String hint = "";
    public JSONArray actions = new JSONArray();
    public String mediaUrl = "";
    /** Entries may carry an "icon" {"url"} to preload. */
    public JSONArray questions = new JSONArray();
    /** Media element tree of the step; null for none. */
    public FlowElement element;
    /** The id of a step this one leads to; a step with one shows no media page. */
    public String nextStep;

    public QuestionModel() {
    }

    public QuestionModel(JSONObject json) {
        id = json.optString("id", "");
        type = json.optString("type", "");
        title = json.optString("title", "");
        description = json.optString("description", "");
        required = json.optBoolean("required", false);
        mandatory = json.optBoolean("mandatory", false);
        requiresInput = json.optBoolean("requiresInput", false);
        hideCloseButton = json.optBoolean("hideCloseButton", false);
        imageUrl = json.optString("imageUrl", "");
        imageWidth = (float) json.optDouble("imageWidth", 0);
        options = optArray(json, "options");
        smileys = optArray(json, "smileys");
        minRating = json.optInt("minRating", 0);
        maxRating = json.optInt("maxRating", 10);
        isZeroToTen = json.optBoolean("isZeroToTen", false);
        lowLabel = json.optString("lowLabel", "");
        highLabel = json.optString("highLabel", "");
        lowColor = json.optString("lowColor", "");
        midColor = json.optString("midColor", "");
        highColor = json.optString("highColor", "");
        buttonText = json.optString("buttonText", "");
        hint = json.optString("hint", "");
        actions = optArray(json, "actions");
        mediaUrl = json.optString("mediaUrl", "");
        questions = optArray(json, "questions");
        JSONObject elementJson = json.optJSONObject("element");
        if (elementJson != null) element = new FlowElement(elementJson);
        nextStep = StudyStyle.optString(json, "nextStep");
    }

    /**
     * The steps of a JSON array, in order; entries that are not objects are skipped.
     */
    public static List<QuestionModel> fromJsonArray(JSONArray array) {
        List<QuestionModel> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject step = array.optJSONObject(i);
            if (step != null) list.add(new QuestionModel(step));
        }
        return list;
    }

    /**
     * The steps of the mock study: one of each type.
     */
    public static List<QuestionModel> getMockQuestions() {
        List<QuestionModel> list = new ArrayList<>();
        try {
            QuestionModel smiley = mock("mock_smiley", "SMILEY_RATING", "How was your experience today?",
                    "Tap the face that fits best.");
            for (String face : new String[]{"\uD83D\uDE21", "\uD83D\uDE41", "\uD83D\uDE10", "\uD83D\uDE42", "\uD83D\uDE0D"}) {
                smiley.smileys.put(new JSONObject().put("smiley", face));
            }
            list.add(smiley);

            QuestionModel multiple = mock("mock_multiple", "MCQ_MULTIPLE_CHOICE", "Which features do you use?",
                    "Select all that apply.");
            multiple.options = options("Search", "Favourites", "Notifications", "Sharing");
            multiple.buttonText = "Next";
            list.add(multiple);

            QuestionModel single = mock("mock_single", "MCQ_SINGLE_CHOICE", "How often do you use the app?", "");
            single.options = options("Every day", "Every week", "Every month", "Rarely");
            list.add(single);

            QuestionModel nps = mock("mock_nps", "SCALE_NPS", "How likely are you to recommend us to a friend?", "");
            nps.minRating = 0;
            nps.maxRating = 10;
            nps.lowLabel = "Not likely";
            nps.highLabel = "Very likely";
            nps.isZeroToTen = true;
            nps.lowColor = "#E5484D";
            nps.midColor = "#F5A623";
            nps.highColor = "#30A46C";
            list.add(nps);

            QuestionModel prompt = mock("mock_prompt", "PROMPT", "Thanks for trying the app!",
                    "We have a few more questions for you.");
            prompt.buttonText = "Continue";
            list.add(prompt);

            QuestionModel text = mock("mock_text", "TEXT", "What could we do better?", "");
            text.hint = "Type your answer here";
            text.buttonText = "Submit";
            list.add(text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    private static QuestionModel mock(String id, String type, String title, String description) {
        QuestionModel question = new QuestionModel();
        question.id = id;
        question.type = type;
        question.title = title;
        question.description = description;
        return question;
    }

    private static JSONArray options(String... texts) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < texts.length; i++) {
            array.put(new JSONObject().put("optionId", "option_" + (i + 1)).put("optionText", texts[i]));
        }
        return array;
    }

    private static JSONArray optArray(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }
}
