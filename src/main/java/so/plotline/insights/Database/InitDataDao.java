/*
 * Declares storage for the cached init payload: add a row, read one row, delete all rows.
 */
package so.plotline.insights.Database;

public interface InitDataDao {

    void insert(InitDataEntity... initData);

    InitDataEntity getInitData();

    void clear();
}
