package org.gardavan.brackets.ds;

import java.io.IOException;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;

/**
 * 结构化固态数据对象接口
 */
public interface StructedSolidDataObject extends SolidDataObject<PlRowSet> {

    /**
     * 获得记录结构
     */
    ColumnSetMetadata getColumnSetMetadata(String rootPath)
            throws IOException;

    /**
     * 是否可以支持原始SQL请求
     */
    boolean isSupportSqlRequest();

    /**
     * 提交原始SQL
     */
    PlRowSet getData(String sql) throws IOException;

    /**
     * 提交原始SQL
     */
    PlRowSet getData(String sql, int maxRowCount) throws IOException;
}
