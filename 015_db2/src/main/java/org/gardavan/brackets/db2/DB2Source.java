/*
 * DB2 data source holding one JDBC connection that open creates and close releases; open must run
 * before the other methods, which use the connection field directly. getChildren lists schemas
 * through DB2Dialect and SqlRunner and gives each schema node the same connection, and
 * getDataObjectDescriptor reads column metadata for a table URL. SQL errors surface as IOException
 * or BracketRuntimeException.
 */
package org.gardavan.brackets.db2;

import java.io.IOException;
import java.sql.Connection;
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
import org.gardavan.brackets.rdb.SqlRunner;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.exception.DataConnectionException;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.jdbc.DBUtils;
import org.gardavan.util.io.PathUtils;

/**
 * DB2 数据源
 *
 */
public class DB2Source extends AbstractDataSource {
    protected BracketDBConnectionSettings connectionSettings;
    /**
     * Shared by reference with every schema node from getChildren, so closing it affects those
     * nodes too; null means not open.
     */
    public Connection connection;
    protected DB2Dialect dialect = new DB2Dialect();
    protected SqlRunner sqlRunner = new SqlRunner();


    public DB2Source(DataSourceConnectionSettings connectionSettings,
                    DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
        // Settings are read from the "connectionSettings" group of the configuration, using the
        // source type and the auth settings service.
        this.connectionSettings = DBConfigurationUtils.readConnectionSettings(type,
                (GroupParameter) configuration.getParameter("connectionSettings"),
                getAuthSettingsService());
    }

    @Override
    public synchronized void open() throws IOException {
        // Calling open while already connected returns at once and keeps the existing connection.
        if (connection != null) {
            return;
        }

        try {
            connection = createConnection();
        } catch (DataConnectionException e) {
            // Unwraps the DataConnectionException so the IOException carries the underlying cause
            // when there is one.
            if (e.getCause() != null) {
                throw new IOException(e.getCause());
            }

            throw new IOException(e);
        }

    }

    /**
     * 创建连接
     * @return 连接
     * @throws DataConnectionException 当创建连接时出现异常
     */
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
            // Cleared in finally so that even after a failed close the source counts as closed and
            // open can make a new connection.
            connection = null;
        }
    }


    @Override
    public void availableTest() throws IOException{
        try {
            // Fetching metadata serves as the liveness check; it needs open to have run, since a
            // null connection throws NullPointerException.
            connection.getMetaData();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public List<DataObject> getChildren() {
        try {
            List<DataObject> children = new LinkedList<DataObject>();
            List<String> schemas = sqlRunner.query(connection, dialect.showSchemas(), dialect.showDatabasesHandler());
            for (String schema : schemas) {
                // Names are trimmed before building the child URL, e.g. a returned "SALES " gives
                // "<source url>/SALES".
                schema = schema.trim();
                String url = String.format("%s/%s", getUrl(), schema);
                DB2SchemaDataObject dataBaseDataObject = new DB2SchemaDataObject(schema,url,connection);
                children.add(dataBaseDataObject);
            }
            return children;
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    @Override
    public DataObjectDescriptor getDataObjectDescriptor(String url) {
        String name = PathUtils.getFileName(url);
        try {
            DataObjectDescriptor dod = new DataObjectDescriptor(name);
            // For "root/S1/Tables/T1" with source URL "root", parent is "root/S1/Tables", stripped
            // to "root/S1", which is longer than "root", so the schema is
            // PathUtils.getFileName("root/S1"); a URL without '/' gives an empty parent and falls
            // back to connection.getSchema().
            String parent = url.substring(0, Math.max(url.lastIndexOf('/'), 0)).replaceAll("/(Tables|Views)$", "");
            String schema = parent.length() > getUrl().length() ? PathUtils.getFileName(parent) : connection.getSchema();
            ColumnSetMetadata columnSetMetadata = DBUtils.getTableMetadata(connection, connection.getCatalog(), schema, name);
            BracketColumnSetMetadata bracketColumnSetMetadata = new BracketColumnSetMetadata(columnSetMetadata.getName());
            List<BracketColumnMetadata> columns = new LinkedList();
            for(int i=0;i<columnSetMetadata.getColumns().size();i++) {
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
        // an empty string before any query runs.
        Validate.notEmpty(sql, "sql is empty!");

        try {
			return DBUtils.getPlData("ds", connection, sql);
		} catch (SQLException e) {
			throw new IOException(e);
		}
    }

    /**
     * Same as getData(String) but passes a row limit to DBUtils.getPlData.
     */
    public PlRowSet getData(String sql, int limit) throws IOException {
        Validate.notEmpty(sql, "sql is empty!");

        try {
			return DBUtils.getPlData("ds", connection, sql, limit);
		} catch (SQLException e) {
			throw new IOException(e);
		}
    }

}
