/*
 * Contract for turning a map of raw data into column-set metadata.
 */
package org.gardavan.brackets.app.csm;

import java.util.Map;

import org.gardavan.datax.sd.ColumnSetMetadata;

public interface ColumnSetMetadataParser {

    ColumnSetMetadata parse(Map<String, Object> dataMap);
}
