/*
 * Provides a MySQL data source over one JDBC connection. The constructor reads settings from the
 * "connectionSettings" configuration group. open() connects and builds a Tables node and a Views
 * node, and close() releases the connection and clears those nodes. Children, table descriptors
 * and query results all read through the shared connection field, so open() must run before them.
 * Queries pass through getData, which rejects empty SQL and wraps SQLException in
 * BracketRuntimeException.
 */
package org.gardavan.brackets.mysql;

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
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.SelectorDefinition;
import org.gardavan.moql.parser.MoqlParser;
import org.gardavan.moql.sql.SqlDialectType;
import org.gardavan.moql.translator.MoqlTranslator;
import org.gardavan.util.io.PathUtils;

public class MySqlSource extends AbstractDataSource {
    protected BracketDBConnectionSettings connectionSettings;
    /**
     * Null until open() and again after close(); open() checks it to tell whether a connection
     * already exists.
     */
    protected Connection connection;
    /**
     * Filled by open() and emptied by close(); getChildren returns this same list object to
     * callers.
     */
    protected List<MySqlTablesDataObject> tablesDataObjects;

    public MySqlSource(
            DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
        tablesDataObjects = new ArrayList<MySqlTablesDataObject>();
        this.connectionSettings = DBConfigurationUtils.readConnectionSettings(
                this.type,
                (GroupParameter) this.configuration.getParameter(
                        "connectionSettings"),
                this.getAuthSettingsService());
    }

    /**
     * Synchronized and idempotent: a call while already connected returns at once. Connection
     * failures and metadata errors raised while building the nodes both become
     * BracketRuntimeException.
     */
    @Override
    public synchronized void open() {
        if (null != connection) {
            return;
        }
        try {
            connection = this.createConnection();
            this.buildTablesDataObjects();
        } catch (DataConnectionException | SQLException e) {
            if (null == e.getCause())
                throw new BracketRuntimeException(e);
            throw new BracketRuntimeException(e);
        }
    }

    protected Connection createConnection() throws DataConnectionException {
        return BracketDBConnectionFactory.createConnection(connectionSettings,
                MySqlSource.class.getClassLoader());
    }

    /**
     * Both nodes use the connection's current schema. The first lists TABLE and SYSTEM TABLE types
     * under /Tables, the second lists VIEW under /Views.
     */
    protected void buildTablesDataObjects() throws SQLException {
        MySqlTablesDataObject tdo = new MySqlTablesDataObject((String.format("%s/Tables", getUrl())),
                connection.getSchema(), connection, "TABLE", "SYSTEM TABLE");
        tablesDataObjects.add(tdo);
        tdo = new MySqlTablesDataObject((String.format("%s/Views", getUrl())),
                connection.getSchema(), connection, "VIEW");
        tablesDataObjects.add(tdo);
    }

    @Override
    public synchronized void close() {
        if (null == connection) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        } finally {
            tablesDataObjects.clear();
            connection = null;
        }
    }

    /**
     * Fetching metadata serves as a probe of the connection, which requires open() to have run.
     */
    @Override
    public void availableTest() {
        try {
            connection.getMetaData();
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    @Override
    public List<DataObject> getChildren() {
        return (List<DataObject>) (List) tablesDataObjects;
    }

    /**
     * The pattern is not applied; the same two nodes come back as from getChildren().
     */
    @Override
    public List<DataObject> getChildren(String pattern) {
        return (List<DataObject>) (List) tablesDataObjects;
    }

    @Override
    public DataObjectDescriptor getDataObjectDescriptor(String url) {
        // The table name is the file-name part of the URL, for example orders from a URL ending in
        // /Tables/orders. Its columns are read in the connection's catalog and schema, and each is
        // copied into a BracketColumnMetadata.
        String name = PathUtils.getFileName(url);
        try {
            DataObjectDescriptor dod = new DataObjectDescriptor(name);
            ColumnSetMetadata columnSetMetadata = DBUtils.getTableMetadata(connection, connection.getCatalog(), connection.getSchema(), name);
            BracketColumnSetMetadata bracketColumnSetMetadata = new BracketColumnSetMetadata(columnSetMetadata.getName());
            List<BracketColumnMetadata> columns = new LinkedList<>();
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

    public PlRowSet getData(String sql) {
        // Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for
        // "", before anything reaches the database.
        Validate.notEmpty(sql, "sql is empty!");
        try {
            // The check runs on the connection before the query, and a SQLException from either
            // step is rethrown unchecked.
            checkAndGetSql(sql, connection);
            return DBUtils.getPlData("ds", connection, sql);
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    public PlRowSet getData(String sql, int limit) {
        Validate.notEmpty(sql, "sql is empty!");
        try {
            checkAndGetSql(sql, connection);
            return DBUtils.getPlData("ds", connection, sql, limit);
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * sql specification translation.
     */
    protected String translate2Dialect(String sql) {
        // Parses the text as MOQL, passes the definition through its XML form (printing that XML
        // to standard output) and renders it as MySQL SQL. Any MoqlException returns the input
        // unchanged.
        try {
            SelectorDefinition selectorDefinition = MoqlParser.parseMoql(sql);
            String syntaxTree = MoqlParser.translateMetadata2Xml(selectorDefinition);
            System.out.println(syntaxTree);
            selectorDefinition = MoqlParser.translateXml2SelectorDefinition(syntaxTree);
            return MoqlTranslator.translateMetadata2Sql(selectorDefinition, SqlDialectType.MYSQL);
        } catch (MoqlException e) {
            return sql;
        }
    }
}
