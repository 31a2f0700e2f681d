/*
 * One page of a 1-based paged read, with an optional total size in which 0 means unknown. The
 * constructors check bounds, and prev/next return this page at the edges.
 */
package org.gardavan.brackets.ds;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;

public class DataPage implements Serializable {

    private int pageNo;
    private int pageSize;
    private long dataSize;

    public DataPage(int pageNo, int pageSize) {
        Validate.isTrue(pageNo > 0, "pageNo less than 1!");
        Validate.isTrue(pageSize > 0, "pageSize less than 1!");
        this.pageNo = pageNo;
        this.pageSize = pageSize;
    }

    public DataPage(int pageNo, int pageSize, long dataSize) {
        Validate.isTrue(pageNo > 0, "pageNo less than 1!");
        Validate.isTrue(pageSize > 0, "pageSize less than 1!");
        Validate.isTrue(dataSize > 0, "dataSize less than 1!");
        // The first row of the page must lie within the data. With pageSize 10 and dataSize 25,
        // page 3 (offset 20) is valid and page 4 (offset 30) throws.
        Validate.isTrue((pageNo - 1) * pageSize < dataSize, "Invalid pageNo!");
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.dataSize = dataSize;
    }

    public int getPageNo() {
        return pageNo;
    }

    /**
     * 1-based index of the first row: page 3 with size 10 starts at 21.
     */
    public int getStart() {
        return (pageNo - 1) * pageSize + 1;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getDataSize() {
        return dataSize;
    }

    /**
     * Page 1 returns itself. Pages returned by prev or next are built without dataSize, so their
     * own dataSize is 0.
     */
    public DataPage getPrevPage() {
        if (pageNo == 1)
            return this;
        return new DataPage(pageNo - 1, pageSize);
    }

    public DataPage getNextPage() {
        // Stops only when the total is known: page 3 of size 10 with dataSize 25 covers rows to
        // 30, 30 >= 25, so it returns itself. With dataSize 0 it always advances.
        if (dataSize != 0 && pageNo * pageSize >= dataSize)
            return this;
        return new DataPage(pageNo + 1, pageSize);
    }

}
