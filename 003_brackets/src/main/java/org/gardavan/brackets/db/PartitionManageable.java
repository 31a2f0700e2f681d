/*
 * Partition listing with no usable default: calling it without an override throws
 * UnsupportedOperationException.
 */
package org.gardavan.brackets.db;

import java.util.List;

public interface PartitionManageable {

    /**
     * 显示所有的分区信息
     *
     * @param partitionSchema 分区方式
     * @return
     */
    public default List<BracketPartition> listPartitions(String partitionSchema) {
        throw new UnsupportedOperationException();
    }

}
