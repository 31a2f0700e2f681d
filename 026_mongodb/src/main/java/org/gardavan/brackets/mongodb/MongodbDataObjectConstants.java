/*
 * Names used by MongoDBUtils.buildParameters for the descriptor group, its count parameters and
 * the index table; NAME is the key read from each index document.
 */
package org.gardavan.brackets.mongodb;

public abstract class MongodbDataObjectConstants
{

    public static final String PARAM_DESCRIPTOR = "descriptor";

    public static final String NAME = "name";
    public static final String COUNT = "count";
    public static final String INDEX = "index";
    public static final String INDEXES = "indexes";
    public static final String ESTIMATED_DOCUMENT_COUNT = "estimatedDocumentCount";
}
