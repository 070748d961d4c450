package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Layout of a GRID or HORIZONTALSCROLL node: the number of columns and the gaps (dp) between rows
 * and between columns. JSON keys are the field names.
 */
public class GridConfig {
    public int columns = 0;
    public float rowGap = 0;
    public float columnGap = 0;

    public GridConfig() {
    }

    public GridConfig(JSONObject json) {
        columns = json.optInt("columns", 0);
        rowGap = (float) json.optDouble("rowGap", 0);
        columnGap = (float) json.optDouble("columnGap", 0);
    }
}
