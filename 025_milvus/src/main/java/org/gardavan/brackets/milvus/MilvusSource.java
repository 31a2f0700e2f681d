/*
 * Connects to Milvus and exposes its databases as catalog objects, and runs SQL queries against
 * collections. open builds the client, then lists the databases into childrenObjects; close shuts
 * the client and clears that list, and both are synchronized. A null milvusClient means the source
 * is closed, and every request method needs open to have run first. getData extracts the table
 * name from the SQL, loads that collection, runs the query through MilvusQuerier, copies the
 * records into a row set and releases the collection.
 */
package org.gardavan.brackets.milvus;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.ListDatabasesResponse;
import io.milvus.param.ConnectParam;
import io.milvus.param.R;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.collection.ReleaseCollectionParam;
import io.milvus.param.collection.ShowCollectionsParam;

import java.io.IOException;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.ds.AbstractDataSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectDescriptor;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.MoqlHelper;
import org.gardavan.moql.ColumnDefinition;
import org.gardavan.moql.RecordSet;
import org.gardavan.moql.querier.milvus.MilvusQuerier;

/**
 * @ClassName MilvusSource
 * @Description Milvus Source
 */
public class MilvusSource extends AbstractDataSource {
    /**
     * Read once in the constructor from the "connectionSettings" group parameter; address, port
     * and credentials for the client come from here.
     */
    protected BracketDBConnectionSettings connectionSettings;

    /**
     * Null while closed; open and close use that null as the open-state flag.
     */
    MilvusServiceClient milvusClient;

    /**
     * Filled by buildTablesDataObjects and cleared by close; getChildren hands this same list out.
     */
    protected List<MilvusCatalogObject> childrenObjects =
            new ArrayList<>();

    public MilvusSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
        this.connectionSettings = DBConfigurationUtils.readConnectionSettings(
                type,
                (GroupParameter) configuration.getParameter("connectionSettings"),
                getAuthSettingsService());
    }


    /**
     * Calling open again is a no-op while the client exists. If listing databases fails, close
     * runs so the client is not left half-open and the next open starts over, and the cause is
     * wrapped in an IOException.
     */
    @Override
    public synchronized void open() throws IOException {

        if (milvusClient != null) {
            return;
        }
        buildClient();
        // 获取元数据
        try {
            buildTablesDataObjects();
        } catch (Exception e) {
            close();
            throw new IOException(e);
        }
    }

    private void buildClient() {
        // Credentials are attached only when an account name is set; an empty or null name
        // connects without authorization.
        if (StringUtils.isEmpty(connectionSettings.getAccountName())) {
            milvusClient =
                    new MilvusServiceClient(
                            ConnectParam.newBuilder()
                                    .withHost(connectionSettings.getAddress())
                                    .withPort(connectionSettings.getPort())
                                    .build());
        } else {
            milvusClient =
                    new MilvusServiceClient(
                            ConnectParam.newBuilder()
                                    .withHost(connectionSettings.getAddress())
                                    .withPort(connectionSettings.getPort())
                                    .withAuthorization(connectionSettings.getAccountName(), connectionSettings.getPassword())
                                    .build());
        }
    }

    protected void buildTablesDataObjects() throws Exception {

        // 获取元数据
        R<ListDatabasesResponse> r = milvusClient.listDatabases();
        if (r.getException() != null) {
            throw r.getException();
        }
        int size = r.getData().getDbNamesCount();
        for (int i = 0; i < size; i++) {
            String name = r.getData().getDbNames(i);
            String url = String.format("%s/%s", getUrl(), name);
            MilvusCatalogObject milvusCatalogObject = new MilvusCatalogObject(name, url, milvusClient);
            childrenObjects.add(milvusCatalogObject);
        }

    }

    @Override
    public synchronized void close() {
        if (milvusClient == null) {
            return;
        }
        // The finally block clears children and nulls the client even if close throws, so a later
        // open rebuilds both.
        try {
            milvusClient.close();
        } finally {
            childrenObjects.clear();
            milvusClient = null;
        }
    }

    @Override
    public void availableTest() {
        R<?> r = milvusClient.showCollections(ShowCollectionsParam.newBuilder().build());
        if (r.getException() != null) {
            throw new BracketRuntimeException(r.getException());
        }
    }

    @Override
    public List<DataObject> getChildren() {
        return (List) childrenObjects;
    }

    @Override
    public List<DataObject> getChildren(String pattern) {
        return (List) childrenObjects;
    }

    @Override
    public DataObjectDescriptor getDataObjectDescriptor(String url) {
        return null;
    }

    /**
     * Any failure, including a cell that is not Serializable, is wrapped in an unchecked
     * BracketRuntimeException.
     */
    public PlRowSet getData(String sql, int limit) {
        try {
            Set<String> tables = MoqlHelper.extractTables(sql);
            String table="";
            // Keeps whichever name the set yields last; with no table found, the name stays "" and
            // that empty name is loaded.
            for (String name : tables) {
                table = name;
            }
            // The collection is loaded before querying and released after the rows are copied.
            milvusClient.loadCollection(LoadCollectionParam.newBuilder().withCollectionName(table).build());
            MilvusQuerier milvusQuerier = new MilvusQuerier(milvusClient);
            RecordSet recordSet = milvusQuerier.query(sql);
            GeneralColumnSetMetadata metadata = new GeneralColumnSetMetadata(table);
            List<ColumnDefinition> columns =
                    recordSet.getRecordSetDefinition().getColumns();
            // Columns carry only names, taken in the order of the record set's definition.
            for (ColumnDefinition column : columns) {
                String name = column.getName();
                metadata.addColumn(new GeneralColumnMetadata(name));
            }
            GeneralPlRowSet set = new GeneralPlRowSet(table, metadata);
            List<Object[]> records = recordSet.getRecords();
            for (Object[] record : records) {
                Serializable[] data = new Serializable[record.length];
                for (int i = 0; i < record.length; i++) {
                    // List cells such as vectors become Object arrays, because arrays are
                    // Serializable. For example, a list [0.1, 0.2] is stored as Object[]{0.1,
                    // 0.2}.
                    if (record[i] instanceof AbstractList) {
                        List<Object> list = (List) record[i];
                        Object[] dataArray = new Object[list.size()];
                        for (int j = 0; j < list.size(); j++) {
                            dataArray[j] = list.get(j);
                        }
                        data[i] = (Serializable) dataArray;
                    } else {
                        data[i] = (Serializable) record[i];
                    }
                }
                set.addRow(data);
            }
            milvusClient.releaseCollection(ReleaseCollectionParam.newBuilder()
                    .withCollectionName(table)
                    .build());
            return set;
        } catch (Exception e) {
            throw new BracketRuntimeException(e);
        }
    }
}
