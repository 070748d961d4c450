package so.plotline.insights.Database;

import java.util.List;

/**
 * Named attribute storage; each row is a UserAttribute keyed by attribute name.
 */
public interface AttributeDao {
    public void insertAttributes(UserAttribute... attributes);

    public void updateAttribute(String name, String attribute_value);

    public UserAttribute getAttribute(String name);

    public List<UserAttribute> getAttributes(List<String> attributes);
}
