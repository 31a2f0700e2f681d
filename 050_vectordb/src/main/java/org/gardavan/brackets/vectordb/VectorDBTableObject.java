/*
 * Represents one collection as a structured data object. getColumnSetMetadata lists the
 * collection's index fields as columns. The SQL getData overloads run a query through
 * TcVectorQuerier on the shared client and copy the result into a PlRowSet. VectorDBTablesObject
 * creates one instance per collection and supplies the names and client; nothing is fetched until
 * a method is called.
 */
package org.gardavan.brackets.vectordb;

import com.tencent.tcvectordb.client.VectorDBClient;
import com.tencent.tcvectordb.model.Collection;
import com.tencent.tcvectordb.model.param.collection.IndexField;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.ds.AbstractDataObject;
import org.gardavan.brackets.ds.DataObjectType;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.ds.StructedSolidDataObject;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.moql.ColumnDefinition;
import org.gardavan.moql.RecordSet;
import org.gardavan.moql.querier.tcvector.TcVectorQuerier;

public class VectorDBTableObject extends AbstractDataObject implements StructedSolidDataObject {
    protected String collection;
    protected VectorDBClient vectorDBClient;
    protected String url;
    protected String database;

    public VectorDBTableObject(String database, String collection, String url, VectorDBClient vectorDBClient) {
        this.name = collection;
        this.database = database;
        this.collection = collection;
        this.url = url;
        this.vectorDBClient = vectorDBClient;
        this.type = DataObjectType.STRUCTED;

        // An object whose URL ends in "Views" is tagged as a view, and any other as a table.
        if (url.endsWith("Views")) {
            this.addTag("entityType", "VIEW");
        } else {
            this.addTag("entityType", "TABLE");
        }
    }

    @Override
    public String getUrl() {
        return url;
    }


    @Override
    public PlRowSet getData(Map<String, Object> requestParameters, DataPage page) {
        ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(collection);
        List<ColumnMetadata> columns = new ArrayList<>();
        ColumnMetadata columnMetadata = new GeneralColumnMetadata();
        columnMetadata.setName("Sorry");
        columnMetadata.setType(DataTypeUtils.STRING_TYPE);
        columnMetadata.setOriginalType(DataTypeUtils.STRING_TYPE.getType());
        columns.add(columnMetadata);
        columnSetMetadata.setColumns(columns);
        PlRowSet plRowSet = new GeneralPlRowSet(collection, columnSetMetadata);
        plRowSet.addRow(new String[]{"Tencent Cloud VectorDB temporarily not supported browse"});
        return plRowSet;
    }

    @Override
    public ColumnSetMetadata getColumnSetMetadata(String productName) throws IOException {
        // The collection is looked up on each call, so the columns follow the server's current
        // definition. Only names and types are recorded here, not the vector dimension or index
        // tags that getTable adds.
        Collection table = vectorDBClient.database(database).collection(collection);
        ColumnSetMetadata columnSetMetadata=new GeneralColumnSetMetadata(collection);
        List<ColumnMetadata> columns=new ArrayList<>();
        List<IndexField> indexes = table.getIndexes();
        for(IndexField indexField:indexes){
            ColumnMetadata columnMetadata=new GeneralColumnMetadata();
            columnMetadata.setName(indexField.getFieldName());
            columnMetadata.setType(VectorDBUtils.toDataType(indexField.getFieldType()));
            columnMetadata.setOriginalType(indexField.getFieldType().getValue());
            columns.add(columnMetadata);
        }
        columnSetMetadata.setColumns(columns);
        return columnSetMetadata;
    }

    @Override
    public boolean isSupportSqlRequest() {
        return true;
    }

    @Override
    public PlRowSet getData(String sql) throws IOException {
        // Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for
        // an empty string, before any query runs.
        Validate.notEmpty(sql, "sql is empty!");

        // A new querier is built on every call around the shared client.
        TcVectorQuerier tcVectorQuerier = new TcVectorQuerier(vectorDBClient);
        RecordSet recordSet = tcVectorQuerier.query(sql);

        // Result columns carry only their names, with no types. The row set takes this object's
        // collection name, because the loop below declares its own local name that shadows the
        // field.
        ColumnSetMetadata rowSetMetadata = new GeneralColumnSetMetadata(name);
        List<ColumnDefinition> columns = recordSet.getRecordSetDefinition().getColumns();
        for (ColumnDefinition column : columns) {

            String name = column.getName();
            rowSetMetadata.addColumn(new GeneralColumnMetadata(name));
        }
        PlRowSet rowSet = new GeneralPlRowSet(name, rowSetMetadata);
        List<Object[]> records = recordSet.getRecords();
        for (Object[] record : records) {
            // Each value is cast to Serializable for the row set, and a value that isn't
            // Serializable throws ClassCastException.
            Serializable[] data = new Serializable[record.length];
            for (int i = 0; i < record.length; i++) {
                data[i] = (Serializable) record[i];
            }
            rowSet.addRow(data);
        }

        return rowSet;
    }

    @Override
    public PlRowSet getData(String sql, int limit) throws IOException {
        return getData(sql);
    }
}
