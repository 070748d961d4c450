/*
 * Holds one feature_flags row; FeatureFlagDaoImpl copies each field to and from the column of the
 * same name.
 */
package so.plotline.insights.Database;

public class FeatureFlagEntity {
    public String featureFlagId;

    public String key;
    public Boolean inTargetGroup;
    public String experimentType;
    public String variantId;
    public String payload;
}
