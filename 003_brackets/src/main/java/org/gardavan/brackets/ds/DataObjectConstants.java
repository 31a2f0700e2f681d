/*
 * String keys used by data object code: a parameter name, tag keys, metric names, and further tag
 * keys with a T_ prefix.
 */
package org.gardavan.brackets.ds;

public abstract class DataObjectConstants {
    public static final String PARAM_DESCRIPTOR = "descriptor";

    public static final String TAG_INDEXES = "indexes";
    public static final String STATUS = "status";

    public static final String METRIC_COUNT = "count";
    public static final String METRIC_SIZE = "size";

    public static final String T_ENTITY_TYPE = "entityType";
    public static final String T_READONLY = "readonly";
}
