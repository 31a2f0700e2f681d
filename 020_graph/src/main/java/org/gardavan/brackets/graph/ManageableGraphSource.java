/*
 * Graph sources can look up graphs by a numeric id; the default returns null.
 */
package org.gardavan.brackets.graph;

import java.util.List;

public interface ManageableGraphSource
{
    default List<Graph> getGraph(long id)
    {
        return null;
    }
}
