package org.gardavan.brackets.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.exception.BracketException;
import org.gardavan.datax.sd.PlRowSet;

/**
 * View operations. By default they do nothing and return null or empty results.
 */
public interface ViewManageable {

    /**
     * 更新视图
     *
     * @param catalog
     * @param schema
     * @param viewName
     * @param viewSql
     */
    public default void updateView(String catalog, String schema, String viewName, String viewSql)
            throws BracketException {

    }

    /**
     * 使用视图
     *
     * @param catalog
     * @param schema
     * @param viewName
     * @return
     */

    public default PlRowSet useView(String catalog, String schema, String viewName)
            throws BracketException {
        // Returns null, not an empty row set, unless overridden.
        return null;
    }

    /**
     * 删除视图
     *
     * @param catalog
     * @param schema
     * @param viewName
     */
    public default void dropView(String catalog, String schema, String viewName)
            throws BracketException {

    }


    /**
     * 创建视图
     *
     * @param catalog
     * @param schema
     * @param viewName
     * @param viewSql
     */
    public default void createView(String catalog, String schema, String viewName, String viewSql)
            throws BracketException {

    }

    /**
     * 展示视图列表
     *
     * @param catalog
     * @param schema
     * @return
     */
    public default List<Map<String, String>> showViews(String catalog, String schema)
            throws BracketException {
        // An empty list also covers sources that cannot list views.
        return new ArrayList<Map<String, String>>();
    }

	/**
	 * 获取view 信息.
	 * 
	 * @param catalog
	 * @param schema
	 * @param viewName
	 * @return
	 */
	public default String getView(String catalog, String schema, String viewName) throws BracketException {
		// Returns an empty string, not null, when no definition is available.
		return "";
	}

}
