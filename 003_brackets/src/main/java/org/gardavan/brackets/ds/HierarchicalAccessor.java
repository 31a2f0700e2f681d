package org.gardavan.brackets.ds;

import java.io.IOException;
import java.util.List;

public interface HierarchicalAccessor {

    List<DataObject> getChildren() throws IOException;

    /**
     * These defaults ignore the pattern and the page and return all children. Implementations that
     * filter or page must override them.
     */
    default List<DataObject> getChildren(String namePattern) throws IOException {
        return getChildren();
    }

    List<DataObject> getChildren(DataObjectType type) throws IOException;

    default List<DataObject> getChildren(DataPage dataPage) throws IOException {
        return getChildren();
    }

    /**
     * Falls back to getChildren(namePattern), so an override of that method also applies here,
     * without paging.
     */
    default List<DataObject> getChildren(String namePattern, DataPage dataPage) throws IOException {
        return getChildren(namePattern);
    }

    default List<DataObject> getChildren(DataObjectType type, DataPage dataPage) throws IOException {
        return getChildren(type);
    }

    /**
     * 递归获得数据仓库中的所有数据库对象
     * @return List<DataObject> 数据库对象列表
     * @throws IOException 仓库或者数据库对象访问异常
     */
    List<DataObject> getDataObjects() throws IOException;

    /**
     * 递归获得数据仓库中的符合namePattern的数据库对象列表
     * @param namePattern namePattern
     * @return List<DataObject> 数据库对象列表
     * @throws IOException 仓库或者数据库对象访问异常
     */
    List<DataObject> getDataObjects(String namePattern) throws IOException;

    /**
     * 递归获得数据仓库中的符合DataObjectType的数据库对象列表
     * @param type 数据库对象类型
     * @return List<DataObject> 数据库对象列表
     * @throws IOException 仓库或者数据库对象访问异常
     */
    List<DataObject> getDataObjects(DataObjectType type) throws IOException;

}
