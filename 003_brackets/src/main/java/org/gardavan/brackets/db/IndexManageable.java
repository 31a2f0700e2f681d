package org.gardavan.brackets.db;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.exception.BracketException;

/**
 * By default this does nothing and lists no indexes, so a source without index support stays
 * usable.
 */
public interface IndexManageable {
    /**
     * 删除索引
     *
     * @param catalog
     * @param schema
     * @param tableName
     * @param indexName
     */
    public default void dropIndex(String catalog, String schema, String tableName, String indexName)
            throws BracketException {

    }


    /**
     * 显示索引
     *
     * @param catalog
     * @param schema
     * @param tableName
     * @return
     */
    public default List<IndexEntity> showIndex(String catalog, String schema, String tableName)
            throws BracketException {
        return new ArrayList<IndexEntity>();
    }



    /**
     * Ignored unless overridden.
     */
    public default void addIndex(IndexEntity indexEntity)
            throws BracketException {

    }
}
