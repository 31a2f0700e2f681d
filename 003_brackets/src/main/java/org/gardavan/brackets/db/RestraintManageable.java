package org.gardavan.brackets.db;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.entity.RestraintEntity;
import org.gardavan.brackets.exception.BracketException;

/**
 * Foreign-key operations. By default the list is empty and add and drop do nothing, so callers
 * cannot tell an unsupported source from one with no keys.
 */
public interface RestraintManageable {
    /**
     * 显示外键
     *
     * @param catalog
     * @param schema
     * @param tableName
     * @return
     */
    public default List<RestraintEntity> showRestraint(String catalog, String schema, String tableName) throws BracketException {
        return new ArrayList<RestraintEntity>();
    }

    /**
     * 增加外键
     *
     * @param restraintEntity
     */
    public default void addForeignKey(RestraintEntity restraintEntity)
            throws BracketException {

    }

    /**
     * 删除外键
     *
     * @param catalog
     * @param schema
     * @param tableName
     * @param foreignKeyName
     */
    public default void dropForeignKey(String catalog, String schema, String tableName, String foreignKeyName)
            throws BracketException {

    }
}
