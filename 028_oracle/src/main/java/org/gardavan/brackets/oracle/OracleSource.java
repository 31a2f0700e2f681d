/*
 * Oracle data source that holds one JDBC connection between open and close. open creates the
 * connection and two OracleTablesDataObject children. One lists tables and system tables under the
 * source URL plus /Tables, the other lists views under /Views. close releases the connection and
 * empties the children. Between those calls the other methods use the shared connection to
 * describe a table's columns and to run SQL; open and close are synchronized and return early if
 * the source is already open or already closed.
 */
package org.gardavan.brackets.oracle;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.ds.AbstractDataSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectDescriptor;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.jdbc.BracketDBConnectionFactory;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.exception.DataConnectionException;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.jdbc.DBUtils;
import org.gardavan.util.io.PathUtils;

public class OracleSource extends AbstractDataSource{
    protected BracketDBConnectionSettings connectionSettings;
    protected Connection connection;
    protected List<OracleTablesDataObject> tablesDataObjects = new ArrayList<>();

    public OracleSource(DataSourceConnectionSettings connectionSettings, DataSourceContext dataSourceContext) {

        super(connectionSettings, dataSourceContext);
        // Built from the inherited type and configuration set by the super constructor, with
        // credentials resolved through getAuthSettingsService.
        this.connectionSettings = DBConfigurationUtils.readConnectionSettings(type,
                (GroupParameter) configuration.getParameter("connectionSettings"), getAuthSettingsService());
    }

    @Override
    public synchronized void open() throws IOException {
        if (connection != null) {
            return;
        }

        try {
            connection = createConnection();
            // Children are built after the connection exists because they query it.
            buildTablesDataObjects();
        } catch (DataConnectionException | SQLException e) {
            // Wraps the inner cause when there is one, so the IOException carries it rather than
            // the wrapper.
            if (e.getCause() != null)
                throw new IOException(e.getCause());
            throw new IOException(e);
        }
    }

    protected Connection createConnection() throws DataConnectionException {
        return BracketDBConnectionFactory.createConnection(connectionSettings, OracleSource.class.getClassLoader());
    }


    protected void buildTablesDataObjects() throws SQLException {
        // getSchema() is read once here, so the children list objects of the schema that is
        // current when open runs.
        OracleTablesDataObject tdo = new OracleTablesDataObject(String.format("%s/Tables", getUrl()),
                connection.getSchema(), connection,"TABLE","SYSTEM TABLE");
        tablesDataObjects.add(tdo);

        tdo = new OracleTablesDataObject(String.format("%s/Views", getUrl()),
                connection.getSchema(), connection,"VIEW");
        tablesDataObjects.add(tdo);
    }

    public synchronized void close() throws IOException {
        if (connection == null) {
            return;
        }

        try {
            connection.close();
        } catch (SQLException e) {

            throw new IOException(e);
        } finally {

            tablesDataObjects.clear();
            connection = null;
        }
    }

    @Override
    public void availableTest() throws IOException {
        try {
            // Needs open() first, because connection is null before it. An SQLException here
            // becomes an IOException.
            connection.getMetaData();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns the live list built by open, which is empty before open and after close.
     */
    public List<DataObject> getChildren() {
        return (List) tablesDataObjects;
    }

    public List<DataObject> getChildren(String pattern) {
        return (List) tablesDataObjects;
    }

    @Override
    public DataObjectDescriptor getDataObjectDescriptor(String url) {
        // The last path segment of the url is taken as the table name and looked up in the
        // connection's current catalog and schema. Each column is wrapped in order, and an
        // SQLException becomes an unchecked BracketRuntimeException.
        String name = PathUtils.getFileName(url);
        try {
            DataObjectDescriptor dod=new DataObjectDescriptor(name);

            ColumnSetMetadata columnSetMetadata = DBUtils.getTableMetadata(connection,connection.getCatalog(),connection.getSchema(),name);
            //生成bracket自己的表元数据
            BracketColumnSetMetadata bracketColumnSetMetadata = new BracketColumnSetMetadata(columnSetMetadata.getName());
            List<BracketColumnMetadata> columns = new LinkedList<BracketColumnMetadata>();
            for(int i = 0; i < columnSetMetadata.getColumns().size(); i++){
                ColumnMetadata columnMetadata = (ColumnMetadata) columnSetMetadata.getColumns().get(i);
                columns.add(new BracketColumnMetadata(columnMetadata));
            }
            bracketColumnSetMetadata.setColumns(columns);
            dod.setColumnSetMetadata(bracketColumnSetMetadata);
            return dod;
        } catch (SQLException e) {
            throw new BracketRuntimeException(e.getMessage(), e);
        }
    }

    public PlRowSet getData(String sql) throws IOException {
        // Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for
        // empty text before any query runs.
        Validate.notEmpty(sql, "sql is empty!");

        try {
            return DBUtils.getPlData("ds", connection, sql);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    public PlRowSet getData(String sql, int limit) throws IOException {
        Validate.notEmpty(sql, "sql is empty!");

        try {
            return DBUtils.getPlData("ds", connection, sql, limit);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
