/*
 * Exposes the edge collection at a given url as a structured data object whose name and alias are
 * both the edge constant. Parameter-based reads and column metadata lookups return null, and it
 * reports no SQL support. The single-argument SQL read throws a BracketRuntimeException, while the
 * limited SQL read returns null.
 */
package org.gardavan.brackets.graph;

import java.util.Map;

import org.gardavan.brackets.ds.AbstractDataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.ds.StructedSolidDataObject;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;

public class EdgeDataObjects extends AbstractDataObject
        implements StructedSolidDataObject
{
    public EdgeDataObjects(String url) {
        this.url = url;
        this.name = GraphObjectCons.EDGE_TYPE;
        this.alias = GraphObjectCons.EDGE_TYPE;
        // The type is set to structured, in line with the StructedSolidDataObject interface the
        // class implements.
        this.type = DataObjectType.STRUCTED;
    }

    @Override
    public PlRowSet getData(Map<String, Object> requestParameters,
            DataPage page) {
        return null;
    }

    @Override
    public ColumnSetMetadata getColumnSetMetadata(String schema) {
        return null;
    }

    @Override
    public boolean isSupportSqlRequest() {
        return false;
    }

    @Override
    public PlRowSet getData(String sql) {
        throw new BracketRuntimeException("not supported sql mode");
    }

    @Override
    public PlRowSet getData(String sql, int limit) {
        return null;
    }

}
