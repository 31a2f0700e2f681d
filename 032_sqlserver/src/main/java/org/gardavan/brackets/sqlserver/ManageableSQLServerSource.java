/*
 * Provides SQL Server management (tables, columns, indexes, primary and foreign keys, schemas,
 * views) on top of the connection and data methods inherited from SQLServerSource. Each operation
 * follows the same path: schema() resolves the schema name, the shared dialect builds the SQL
 * text, and sqlRunner runs it either as an update or as a query whose rows a handler from the same
 * dialect turns into an entity. Every method that takes a catalog argument ignores it.
 * SQLException and IOException failures come back as the checked BracketException.
 * getChildrenDataObject, createSchema and dropSchema declare no checked exception, so they throw
 * BracketRuntimeException instead.
 */
package org.gardavan.brackets.sqlserver;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.entity.PrimaryKeyEntity;
import org.gardavan.brackets.entity.RestraintEntity;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.rdb.SqlRunner;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.SelectorDefinition;
import org.gardavan.moql.sql.SqlDialectType;
import org.gardavan.moql.translator.MoqlTranslator;

/**
 * The SQL Server source with its management jobs: each one the statement of SQLServerDialect, run on the connection;
 * an empty schema is the connection's current one.
 */
public class ManageableSQLServerSource extends SQLServerSource implements ManageableDbSource {

    /**
     * One dialect instance supplies both the statement builders and the result-set handlers, so a
     * statement and the handler that reads its rows come from the same object.
     */
    private SQLServerDialect dialect = new SQLServerDialect();
    private SqlRunner sqlRunner = new SqlRunner();

    public ManageableSQLServerSource(DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }

    /**
     * Both null and "" fall back to connection.getSchema(), which is looked up again on each call.
     * A blank such as " " is not empty for StringUtils.isEmpty and is passed on unchanged. The
     * SQLException thrown here is one reason callers still catch SQLException around update().
     */
    protected String schema(String schema) throws SQLException {
        return StringUtils.isEmpty(schema) ? connection.getSchema() : schema;
    }

    /**
     * Runs a statement whose result is not needed and turns the JDBC failure into
     * BracketException, so callers see one checked type for execution errors.
     */
    protected void update(String sql) throws BracketException {
        try {
            sqlRunner.update(connection, sql);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public String toSql(SelectorDefinition selectorDefinition) {
        try {
            return MoqlTranslator.translateMetadata2Sql(selectorDefinition, SqlDialectType.SQLSERVER);
        } catch (MoqlException e) {
            return "";
        }
    }

    @Override
    public List<DataObject> getChildrenDataObject(String schema) {
        try {
            return new SqlServerSchemaDataObject(schema(schema), String.format("%s/%s", getUrl(), schema(schema)),
                    connection).getChildren();
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    @Override
    public PlRowSet queryBySql(String sql) throws BracketException {
        try {
            return getData(sql);
        } catch (IOException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public PlRowSet queryBySql(String sql, int limit) throws BracketException {
        try {
            return getData(sql, limit);
        } catch (IOException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public BracketColumnSetMetadata getTable(String catalog, String schema, String tableName) throws BracketException {
        try {
            return sqlRunner.query(connection, dialect.getTableSql(schema(schema), tableName),
                    dialect.columnSetMetadataResultHandler());
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void createTable(String catalog, String schema, BracketColumnSetMetadata tableMetadata) throws BracketException {
        try {
            update(dialect.getCreateTableSql(schema(schema), tableMetadata));
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropTable(String catalog, String schema, String tableName) throws BracketException {
        try {
            update(dialect.getDropTableSql(schema(schema), tableName));
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void addColumns(String catalog, String schema, BracketColumnSetMetadata columnSetMetadata) throws BracketException {
        try {
            update(dialect.addColumn(schema(schema), columnSetMetadata));
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void alterColumns(String catalog, String schema, String tableName, List<BracketColumnMetadata> columns)
            throws BracketException {
        try {
            for (BracketColumnMetadata column : columns) {
                update(dialect.alterColumn(schema(schema), tableName, column));
            }
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropColumns(String catalog, String schema, String tableName, List<String> columns) throws BracketException {
        try {
            update(dialect.dropColumn(schema(schema), tableName, new ArrayList<>(columns)));
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public List<IndexEntity> showIndex(String catalog, String schema, String tableName) throws BracketException {
        try {
            return sqlRunner.query(connection, dialect.showIndex(schema(schema), tableName), dialect.indexResultHandler());
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void addIndex(IndexEntity index) throws BracketException {
        // The type "normal", in any letter case, is handed to the dialect as "", and every other
        // value (null included) is passed as it is: "NORMAL" gives "", while "unique" stays
        // "unique". The schema comes from the index entity and still goes through schema().
        String type = "normal".equalsIgnoreCase(index.getType()) ? "" : index.getType();
        try {
            update(dialect.addIndex(schema(index.getSchema()), index.getTableName(), type, index.getName(),
                    index.getColumns()));
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropIndex(String catalog, String schema, String tableName, String indexName) throws BracketException {
        try {
            update(dialect.getDropIndexSql(schema(schema), tableName, indexName));
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public PrimaryKeyEntity showPrimaryKey(String catalog, String schema, String tableName) throws BracketException {
        try {
            return sqlRunner.query(connection, dialect.getPrimaryKeys(schema(schema), tableName),
                    dialect.primaryKeysHandler());
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void addPrimaryKey(String catalog, String schema, String tableName, List<String> columns)
            throws BracketException {
        try {
            update(dialect.addPrimaryKey(schema(schema), tableName, columns));
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropPrimaryKey(String catalog, String schema, String tableName) throws BracketException {
        // The drop statement is built from the constraint name, so the key is first read with a
        // separate query. That lookup resolves the schema itself and already reports failures as
        // BracketException, so it runs outside the try.
        String name = showPrimaryKey(catalog, schema, tableName).getName();
        try {
            update(dialect.dropPrimaryKey(schema(schema), tableName, name));
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public List<RestraintEntity> showRestraint(String catalog, String schema, String tableName) throws BracketException {
        try {
            return sqlRunner.query(connection, dialect.showForeignKey(schema(schema), tableName), dialect.foreignHandler());
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void addForeignKey(RestraintEntity restraint) throws BracketException {
        try {
            update(dialect.addForeignKey(schema(restraint.getSchema()), restraint.getTable(), restraint.getColumn(),
                    restraint.getForeignSchema(), restraint.getForeignTable(), restraint.getForeignColumn(),
                    restraint.getOnDelete(), restraint.getOnUpdate()));
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropForeignKey(String catalog, String schema, String tableName, String foreignKeyName)
            throws BracketException {
        try {
            update(dialect.dropForeignKey(schema(schema), tableName, foreignKeyName));
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void createSchema(String catalog, String name, String owner) {
        try {
            update(dialect.addSchema(name, owner));
        } catch (BracketException e) {
            throw new BracketRuntimeException(e);
        }
    }

    @Override
    public void dropSchema(String catalog, String name) {
        try {
            update(dialect.dropSchema(name));
        } catch (BracketException e) {
            throw new BracketRuntimeException(e);
        }
    }

    @Override
    public List<Map<String, String>> showViews(String catalog, String schema) throws BracketException {
        try {
            return sqlRunner.query(connection, dialect.showViews(schema(schema)), dialect.viewSetResultHandler());
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public String getView(String catalog, String schema, String viewName) throws BracketException {
        // Scans the full view list for an exact, case-sensitive match on "table_name" and returns
        // the first match's "view_definition"; an unknown view gives "", not an exception. For
        // example, with [{table_name: v1, view_definition: "select 1"}], "v1" gives "select 1" and
        // "V1" gives "".
        for (Map<String, String> view : showViews(catalog, schema)) {
            if (viewName.equals(view.get("table_name"))) {
                return view.get("view_definition");
            }
        }
        return "";
    }

    @Override
    public void createView(String catalog, String schema, String viewName, String viewSql) throws BracketException {
        try {
            update(dialect.createOrReplaceView(schema(schema), viewName, viewSql));
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void updateView(String catalog, String schema, String viewName, String viewSql) throws BracketException {
        try {
            update(dialect.updateView(schema(schema), viewName, viewSql));
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public PlRowSet useView(String catalog, String schema, String viewName) throws BracketException {
        try {
            // The dialect's select over the view runs through getData, the same path as
            // queryBySql. Any SQLException here can only come from schema() or the dialect, and
            // any IOException from getData.
            return getData(dialect.selectViewData(schema(schema), viewName));
        } catch (SQLException | IOException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropView(String catalog, String schema, String viewName) throws BracketException {
        try {
            update(dialect.dropView(schema(schema), viewName));
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }
}
