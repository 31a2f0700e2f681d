/*
 * DM8 reuses the generic schema handler unchanged: the first column of each row.
 */
package org.gardavan.brackets.dm8;

import org.gardavan.brackets.rdb.handler.SchemaHandler;

public class DM8SchemaHandler extends SchemaHandler {
}
