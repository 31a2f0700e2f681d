/*
 * Data object for one file that reads its bytes, or a slice of them, from the wrapped UniformFile.
 * Its type comes from FsUtils based on the UFL's extension, url and name are read from the UFL,
 * and the setters leave them unchanged.
 */
package org.gardavan.brackets.fs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ds.AbstractDataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.ds.SolidDataObject;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.brackets.util.FsUtils;

public class UflFileDataObject extends AbstractDataObject
        implements SolidDataObject<byte[]> {

    protected UFL ufl;
    protected UniformFile uniformFile;

    public UflFileDataObject(UniformFile uniformFile) {
        Validate.notNull(uniformFile, "uniformFile is null!");
        this.uniformFile = uniformFile;
        this.ufl = uniformFile.getUfl();
        this.type = FsUtils.getDataObjectType(ufl.getExtendName());
    }

    @Override
    public String getUrl() {
        return ufl.getUfl();
    }

    @Override
    public String getName() {
        return ufl.getName();
    }

    @Override
    public DataObjectType getType() {
        return type;
    }

    @Override
    public void setUrl(String url) {

    }

    @Override
    public void setName(String name) {

    }

    @Override
    public void setType(DataObjectType type) {

    }

    @Override
    public long getDataSize() throws IOException {
        return 0;
    }

    /**
     * With a page, reads from the page start up to the page size, clipped to the end of the file.
     * For example, a 100-byte file with start 80 and size 50 gives 20 bytes. Without a page, reads
     * from byte 0 up to 1048576 bytes.
     */
    @Override
    public byte[] getData(Map<String, Object> requestParameters,
                          DataPage page) throws IOException{
        long fileLength = uniformFile.getSize();
        long size = 0;
        long skip = 0;
        if (page != null) {
            skip = page.getStart();
            size = page.getPageSize();
            if (fileLength - skip > size) {
                size = size;
            } else {
                size = fileLength - skip;
            }
        } else {
            // without a page, read at most 1 MB
            if (fileLength > 1024 * 1024) {
                size = 1024 * 1024;
            } else {
                size = fileLength;
            }
        }
        InputStream is = uniformFile.getInputStream();
        try {
            // skip may move fewer bytes than asked, or none. When it moves none, reading one byte
            // tells a stream that is merely slow apart from one that has ended, and the loop stops
            // at the end.
            long remaining = skip;
            while (remaining > 0) {
                long skipped = is.skip(remaining);
                if (skipped <= 0) {
                    if (is.read() < 0) {
                        break;
                    }
                    skipped = 1;
                }
                remaining -= skipped;
            }
            // The array is sized in advance. If the stream ends early, the unread tail stays zero
            // and the full-length array is still returned.
            byte[] data = new byte[(int) size];
            int off = 0;
            while (off < data.length) {
                int n = is.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            return data;
        } finally {
            // The stream is closed on both normal return and failure.
            is.close();
        }
    }
}
