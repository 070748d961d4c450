/*
 * Declares storage for feature flag rows: bulk insert, lookup by id, and an overwrite of every
 * field by id.
 */
package so.plotline.insights.Database;

public interface FeatureFlagDao {

    void insert(FeatureFlagEntity... featureFlags);

    FeatureFlagEntity findFlag(String featureFlagId);

    void updateFlag(String featureFlagId, String key, Boolean inTargetGroup, String experimentType, String variantId, String payload);
}
