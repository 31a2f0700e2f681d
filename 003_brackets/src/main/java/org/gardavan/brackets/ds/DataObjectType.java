/*
 * Structure kinds of a data object. AbstractDataObject defaults to UNSTRUCTED.
 */
package org.gardavan.brackets.ds;

public enum DataObjectType {
    DIRECTORY,
    STRUCTED,
    SEMI_STRUCTED,
    UNSTRUCTED
}
