package so.plotline.insights.Database;

/**
 * One row of the attributes table: a user attribute value stored under its name.
 */
public class Campaign {
    public String attributeName;

    public String attributeValue;
}
