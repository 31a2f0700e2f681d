/*
 * Oracle reuses the generic schema handler: the first column of each row.
 */
package org.gardavan.brackets.oracle;

import org.gardavan.brackets.rdb.handler.SchemaHandler;

public class OracleSchemaHandler extends SchemaHandler {
}
