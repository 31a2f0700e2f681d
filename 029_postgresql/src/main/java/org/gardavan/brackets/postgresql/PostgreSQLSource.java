/*
 * Connects to a PostgreSQL database described by the configured connectionSettings group and
 * exposes it as a browsable source. Schemas appear as children, table metadata is available by
 * URL, and SQL results come back as row sets. One JDBC connection is created by open, released by
 * close and shared with every schema object handed out, so those objects stop working once the
 * source closes. Each method that uses the connection needs open to have run first.
 */
package org.gardavan.brackets.postgresql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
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

public class PostgreSQLSource extends AbstractDataSource {

    protected BracketDBConnectionSettings connectionSettings;
    protected Connection connection;

    public PostgreSQLSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
        // Settings are resolved once, from the inherited type, configuration and authentication
        // service, and reused on every reconnect.
        this.connectionSettings = DBConfigurationUtils.readConnectionSettings(
                type,
                (GroupParameter) configuration.getParameter(
                        "connectionSettings"),
                getAuthSettingsService());
    }

    @Override
    public synchronized void open() throws IOException {
        // A second call is a no-op while a connection exists, and synchronized stops two callers
        // from creating two connections.
        if (connection != null) {
            return;
        }

        try {
            connection = createConnection();
        } catch (DataConnectionException e) {
            // When the connection failure has an underlying cause, that cause becomes the
            // IOException cause, so callers see the driver error directly.
            if (e.getCause() != null) {
                throw new IOException(e.getCause());
            } else {
                throw new IOException(e);
            }
        }
    }

    protected Connection createConnection() throws DataConnectionException {
        return BracketDBConnectionFactory.createConnection(connectionSettings);
    }

    @Override
    public synchronized void close() throws IOException {
        if (connection == null) {
            return;
        }

        try {
            connection.close();
        } catch (SQLException e) {
            throw new IOException(e);
        } finally {
            // Clearing the field in finally lets open create a fresh connection even after close
            // failed.
            connection = null;
        }
    }

    @Override
    public void availableTest() throws IOException {
        try {
            // Passes when metadata can be fetched. Before open the field is null, and this throws
            // NullPointerException.
            connection.getMetaData();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public List<DataObject> getChildren() {
        List<DataObject> children = new LinkedList<DataObject>();
        DatabaseMetaData metadata = null;
        try {
            metadata = connection.getMetaData();
            // Each JDBC schema becomes a child with URL '<source url>/<schema>', and all children
            // share this connection. SQL errors surface as unchecked exceptions.
            ResultSet resultSet = metadata.getSchemas();
            while (resultSet.next()) {
                String name = resultSet.getString("table_schem");
                String url = String.format("%s/%s", this.getUrl(), name);
                children.add(new PostgreSQLSchemaDataObject(name, url, connection));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return children;
    }

    @Override
    public List<DataObject> getChildren(String pattern) {
        // The pattern is ignored, and all schemas are returned.
        return getChildren();
    }


    @Override
    public DataObjectDescriptor getDataObjectDescriptor(String url) {
        String name = PathUtils.getFileName(url);
        // The schema is the first segment after the source URL. For example, source base and url
        // base/public/Tables/orders give rest public/Tables/orders and schema public. A URL
        // outside the source, or one with no slash after the schema or a leading slash, leaves
        // schema null, and the connection's current schema is used.
        String rest = url.startsWith(this.getUrl() + "/") ? url.substring(this.getUrl().length() + 1) : "";
        String schema = rest.indexOf('/') > 0 ? rest.substring(0, rest.indexOf('/')) : null;
        try {
            DataObjectDescriptor dod = new DataObjectDescriptor(name);
            ColumnSetMetadata columnSetMetadata = DBUtils.getTableMetadata(
                    connection, connection.getCatalog(),
                    schema != null ? schema : connection.getSchema(),
                    name);
            BracketColumnSetMetadata bracketColumnSetMetadata = new BracketColumnSetMetadata(
                    columnSetMetadata.getName());
            List<BracketColumnMetadata> columns = new LinkedList<BracketColumnMetadata>();
            // Each JDBC column is wrapped in a BracketColumnMetadata, keeping the column order.
            for (int i = 0; i < columnSetMetadata.getColumns().size(); i++) {
                ColumnMetadata columnMetadata = (ColumnMetadata) columnSetMetadata.getColumns()
                        .get(i);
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
        // for empty SQL before the connection is used.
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
            // Works like getData(sql), but also passes limit through to DBUtils.getPlData.
            return DBUtils.getPlData("ds", connection, sql, limit);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }


}
