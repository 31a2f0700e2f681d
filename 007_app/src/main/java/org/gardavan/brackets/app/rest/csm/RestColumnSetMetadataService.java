/*
 * Column-set metadata service built around a CsmServiceDescriptor, which is kept in a protected
 * field for subclasses.
 */
package org.gardavan.brackets.app.rest.csm;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.app.csm.ColumnSetMetadataService;
import org.gardavan.brackets.app.csm.CsmServiceDescriptor;
import org.gardavan.datax.sd.ColumnSetMetadata;

/**
 * 表集元数据服务
 */
public class RestColumnSetMetadataService
    implements ColumnSetMetadataService
{
    protected CsmServiceDescriptor csmServiceDescriptor;

    /**
     * 构造函数
     * 
     * @param csmServiceDescriptor
     */
    public RestColumnSetMetadataService(
        CsmServiceDescriptor csmServiceDescriptor)
    {
        // Validate.notNull throws NullPointerException with this message, so the descriptor field
        // is never null once construction finishes.
        Validate.notNull(csmServiceDescriptor,
            "csmServiceDescriptor is null!");
        this.csmServiceDescriptor = csmServiceDescriptor;
    }

    /**
     * 获取表集元数据
     */
    @Override
    public ColumnSetMetadata getColumnSetMetadata(String dataServiceObject)
    {
        return null;
    }

}
