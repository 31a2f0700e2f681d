/*
 * Data object for graph properties at a url, named and aliased with the property constant; no type
 * is set here.
 */
package org.gardavan.brackets.graph;

import org.gardavan.brackets.ds.AbstractDataObject;

public class PropertyDataObject extends AbstractDataObject
{
    protected String url;

    public PropertyDataObject(String url) {
        this.url = url;
        this.name = GraphObjectCons.PROPERTY_TYPE;
        this.alias = GraphObjectCons.PROPERTY_TYPE;
    }

}
