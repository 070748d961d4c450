/*
 * Declares storage operations for name/value attribute rows: batch insert, update by name, single
 * and multi-name lookup.
 */
package so.plotline.insights.Database;

import java.util.List;

public interface AttributeDao {
    public void insertAttributes(Campaign... attributes);

    public void updateAttribute(String name, String attribute_value);

    public Campaign getAttribute(String name);

    public List<Campaign> getAttributes(List<String> attributes);
}
