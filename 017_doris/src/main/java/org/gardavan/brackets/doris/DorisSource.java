/*
 * Holds one JDBC connection to a Doris server and presents it as a data source whose children are
 * a Tables listing and a Views listing. The constructor reads the settings; open connects and
 * builds both listings; close releases the connection and empties them. Because of this, open must
 * run before the other calls, and it may run again after close to reconnect. Metadata lookups and
 * queries all share that single connection.
 */
package org.gardavan.brackets.doris;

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
import org.gardavan.brackets.rdb.TablesDataObject;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.exception.DataConnectionException;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.jdbc.DBUtils;
import org.gardavan.util.io.PathUtils;

public class DorisSource extends AbstractDataSource {

    protected BracketDBConnectionSettings connectionSettings;
    protected Connection connection;
    protected List<TablesDataObject> tablesDataObjects = new ArrayList<TablesDataObject>();

    public DorisSource(DataSourceConnectionSettings connectionSettings,
                       DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);

        // Settings come from the 'connectionSettings' group of the inherited configuration,
        // resolved for this source's type through the auth settings service.
        this.connectionSettings = DBConfigurationUtils.readConnectionSettings(
                type, (GroupParameter) configuration
                        .getParameter("connectionSettings"),
                getAuthSettingsService());
    }

    /**
     * Returns at once when already connected, so repeated calls neither reconnect nor add
     * duplicate listings.
     */
    public synchronized void open() throws IOException {
        if (connection != null) {
            return;
        }
        try {
            connection = createConnection();
            buildTablesDataObjects();
        } catch (DataConnectionException | SQLException e) {
            // The cause is preferred when present, so the IOException carries the driver's error
            // rather than its wrapper.
            if (e.getCause() != null) {
                throw new IOException(e.getCause());
            } else {
                throw new IOException(e);
            }
        }
    }

    protected Connection createConnection()
            throws DataConnectionException {
        return BracketDBConnectionFactory.createConnection(connectionSettings,
                DorisSource.class.getClassLoader());
    }


    /**
     * Both listings sit under this source's URL with '/Tables' or '/Views' appended and use the
     * connection's current catalog; the first covers TABLE and SYSTEM TABLE types, the second
     * VIEW.
     */
    protected void buildTablesDataObjects() throws SQLException {
        TablesDataObject tdo = new TablesDataObject(String.format("%s/Tables",
                getUrl()), connection.getCatalog(), connection, new String[]{"TABLE", "SYSTEM TABLE"});
        tablesDataObjects.add(tdo);
        tdo = new TablesDataObject(String.format("%s/Views", getUrl()),
                connection.getCatalog(), connection, new String[]{"VIEW"});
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
            // Runs even when closing fails, so a later open builds a fresh connection instead of
            // returning early.
            tablesDataObjects.clear();
            connection = null;
        }
    }

    /**
     * A metadata request serves as a liveness probe; open must have run first, since the
     * connection field is otherwise null.
     */
    public void availableTest() throws IOException {
        try {
            connection.getMetaData();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    public List<DataObject> getChildren() {
        // The live list itself is returned, so it is empty before open and after close.
        return (List<DataObject>) (List<?>) tablesDataObjects;
    }

    public List<DataObject> getChildren(String pattern) {
        return (List<DataObject>) (List<?>) tablesDataObjects;
    }

    /**
     * The last path segment of the URL is taken as the table name; its columns are read from the
     * connection's current catalog and schema and wrapped in order, and any SQLException is
     * rethrown unchecked.
     */
    public DataObjectDescriptor getDataObjectDescriptor(String url) {
        String name = PathUtils.getFileName(url);
        try {
            DataObjectDescriptor dod = new DataObjectDescriptor(name);
            ColumnSetMetadata columnSetMetadata = DBUtils.getTableMetadata(connection, connection.getCatalog(), connection.getSchema(), name);
            BracketColumnSetMetadata bracketColumnSetMetadata = new BracketColumnSetMetadata(columnSetMetadata.getName());
            List<BracketColumnMetadata> columns = new LinkedList<BracketColumnMetadata>();
            for (int i = 0; i < columnSetMetadata.getColumns().size(); i++) {
                ColumnMetadata columnMetadata = columnSetMetadata.getColumns().get(i);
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
        // Validate.notEmpty throws NullPointerException for null SQL and IllegalArgumentException
        // for empty SQL, before the connection is used.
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
