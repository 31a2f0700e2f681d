package org.gardavan.brackets.ds;

import java.io.Serializable;
import java.util.Map;

import org.gardavan.datax.listener.DataListener;

/**
 * 流数据类型的数据对象接口
 */
public interface StreamDataObject<T extends Serializable>
        extends DataObject {

    /**
     * 新增一个数据订阅监听器
     */
    boolean addDataListener(String id, Map<String, String> conditions,
            DataListener<T> listener);

    /**
     * 删除一个数据订阅监听器
     */
    boolean removeDataListener(String id);

}
