/*
 * Contract for looking up column-set metadata by a data service object's identifier string.
 */
package org.gardavan.brackets.app.csm;

import org.gardavan.datax.sd.ColumnSetMetadata;

public interface ColumnSetMetadataService {

    ColumnSetMetadata getColumnSetMetadata(String dataServiceObject);
}
