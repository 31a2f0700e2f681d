/*
 * Manages the JDBC connection of a StarRocks data source: open creates it once from settings read
 * out of the source configuration, close releases it, and availableTest probes it. Subclasses and
 * their data objects reuse the same connection field, so its session catalog is shared.
 * getDataObjectDescriptor converts the driver's table metadata into the module's column metadata.
 */
package org.gardavan.brackets.starrocks;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.ds.AbstractDataSource;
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
import org.gardavan.datax.util.jdbc.DBUtils;
import org.gardavan.util.io.PathUtils;

public class StarRocksSource extends AbstractDataSource {

    /**
     * Field initializers run after the superclass constructor returns, so this reads type and
     * configuration as that constructor left them.
     */
    protected BracketDBConnectionSettings connectionSettings = DBConfigurationUtils
        .readConnectionSettings(type, (GroupParameter) configuration.getParameter("connectionSettings"), getAuthSettingsService());


    protected Connection connection;

    public StarRocksSource(
        DataSourceConnectionSettings connectionSettings,
        DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }

    @Override
    public void open() throws IOException {
        // A repeated open reuses the existing connection.
        if (connection != null) {
            return;
        }
        try {
            connection = createConnection();
        } catch (DataConnectionException e) {
            // Rethrows the underlying cause when there is one, so callers see the driver error
            // rather than the wrapper.
            if (e.getCause() != null) {
                throw new IOException(e.getCause());
            } else {
                throw new IOException(e);
            }
        }
    }

    protected Connection createConnection() throws DataConnectionException {
        return BracketDBConnectionFactory.createConnection(connectionSettings, StarRocksSource.class.getClassLoader());
    }

    @Override
    public void close() throws IOException {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            throw new IOException(e);
        } finally {
            // Clearing the field in finally lets a later open create a fresh connection even when
            // close failed.
            connection = null;
        }
    }

    @Override
    public void availableTest() throws IOException {
        try {
            // Needs a prior open, since the field is null until then; getMetaData serves as the
            // probe and its result is discarded.
            connection.getMetaData();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public DataObjectDescriptor getDataObjectDescriptor(String url) {
        // Takes the last path segment of the URL as the table name and looks it up in the
        // connection's current catalog and schema, which SET CATALOG calls elsewhere may have
        // changed.
        String name = PathUtils.getFileName(url);
        try {
            DataObjectDescriptor dod = new DataObjectDescriptor(name);
            ColumnSetMetadata columnSetMetadata =
                DBUtils.getTableMetadata(connection, connection.getCatalog(),
                    connection.getSchema(), name);
            BracketColumnSetMetadata bracketColumnSetMetadata = new BracketColumnSetMetadata(columnSetMetadata.getName());
            List<BracketColumnMetadata> columns = new LinkedList<>();
            // Wraps each column in a BracketColumnMetadata, keeping the driver's column order.
            for (int i = 0; i < columnSetMetadata.getColumns().size(); i++) {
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

}
