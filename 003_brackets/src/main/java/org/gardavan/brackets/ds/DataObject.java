/*
 * Contract for one node in a data source's hierarchy: URL, name, alias, external id, structure
 * type, tags, parameters and component descriptors, with navigation inherited from
 * HierarchicalAccessor.
 */
package org.gardavan.brackets.ds;

import java.io.IOException;
import java.util.List;

import org.gardavan.base.interfaces.Tagable;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.footstone.sightx.comp.CompoxDescriptor;

public interface DataObject extends Tagable<String>, HierarchicalAccessor {
    String getUrl();

    String getName();

    String getAlias();

    DataObjectType getType();

    String getExternalId();

    GroupParameter getParameters();

    List<CompoxDescriptor> getCompoxDescriptors();


    long getDataSize() throws IOException;
}
