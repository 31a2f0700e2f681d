/*
 * Parses a service result into a PlRowSet using the request parameters, a string request context
 * and column metadata.
 */
package org.gardavan.brackets.app;

import java.util.Map;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;

public interface DataParser {

	String KEY_REQUEST_URL = "requestUrl";

	String KEY_RESULT_BODY = "resultBody";

	PlRowSet parse(Map<String, Object> plainRequestParameters,
			Map<String, String> requestContext,
			ColumnSetMetadata columnSetMetadata);
}
