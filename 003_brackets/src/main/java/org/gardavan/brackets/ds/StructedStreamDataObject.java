package org.gardavan.brackets.ds;

import java.io.IOException;

import org.gardavan.datax.listener.DataListener;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.RowSet;

/**
 * 结构化流式数据对象接口
 */
public interface StructedStreamDataObject extends StreamDataObject<RowSet> {

    /**
     * 获得数据结构
     */
    ColumnSetMetadata getColumnSetMetadata() throws IOException;

    /**
     * 是否可以支持原始SQL请求
     */
    boolean isSupportSqlRequest();

    /**
     * 新增一个数据订阅监听器
     */
    boolean addDataListener(String id, String sql,
            DataListener<RowSet> listener);

}
