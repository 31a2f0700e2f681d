package org.gardavan.brackets.ds;

import java.io.IOException;
import java.util.Map;

/**
 * 固态数据类型的数据对象接口
 */
public interface SolidDataObject<T> extends DataObject {

    /**
     * 获得数据
     */
    T getData(Map<String, Object> params, DataPage dataPage)
            throws IOException;
}
