/*
 * Shared string and size constants for data-source extension attribute keys, the i18n owner id and
 * the client name.
 */
package org.gardavan.brackets.constant;

/**
 * MAX_SIZE is 1024 × 1024 = 1,048,576. CLIENT is what both aspects pass as the client in gateway
 * sync and permission filtering, and it holds the same value as I18N_OWNER_ID.
 */
public class BracketsConstant {
    //定义数据源列表容器允许的最大容量
    public static final int MAX_SIZE = 1024 * 1024;

    //定义数据源扩展属性GROUP
    public static final String DATASOURCE_GROUP = "group";

    //定义数据源扩展属性Alias
    public static final String DATASOURCE_ALIAS = "alias";

    //定义数据源扩展属性PARAMETERS
    public static final String DATASOURCE_PARAMETERS = "parameters";

    //定义COMPOXES扩展属性COMPOXES
    public static final String DATASOURCE_COMPOXES = "compoxes";

    //定义COMPOXES扩展属性SCHEMA_TYPE
    public static final String DATASOURCE_SCHEMA_TYPE = "schemaType";

    //定义COMPOXES扩展属性performance
    public static final String DATASOURCE_PERFORMANCE = "performance";
    //定义COMPOXES扩展属性dataTypes
    public static final String DATASOURCE_DATA_TYPES = "dataTypes";

    //定义ownerId
    public static final String I18N_OWNER_ID = "brackets";

    //定义client
    public static final String CLIENT = "brackets";
}
