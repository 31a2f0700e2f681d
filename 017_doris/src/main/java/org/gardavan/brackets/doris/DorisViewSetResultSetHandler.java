/*
 * Doris uses the generic view handler as is: one map per row, with lower-cased keys.
 */
package org.gardavan.brackets.doris;

import org.gardavan.brackets.rdb.handler.ViewSetResultSetHandler;

public class DorisViewSetResultSetHandler extends ViewSetResultSetHandler {
}
