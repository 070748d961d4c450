/*
 * Holds one init_data row: an id, the payload text, the last save time in milliseconds and a TTL.
 */
package so.plotline.insights.Database;

public class InitDataEntity {
    public int id;
    public String initData;
    public Long lastInitTime;
    public Long ttl;
}
