/*
 * Adds catalog browsing, DDL and query operations to the StarRocks source, all running over the
 * single connection field inherited from StarRocksSource, so open must have run first. Each
 * operation asks StarRocksDialect for a SQL string and passes it to SqlRunner or DBUtils, turning
 * SQLException into BracketException or BracketRuntimeException. The view methods first issue SET
 * CATALOG, which changes the session catalog of that shared connection for every later statement,
 * including those from the catalog data objects built by getChildren. getTable and showIndex map
 * the result rows of desc and SHOW INDEX into the module's metadata and index types.
 */
package org.gardavan.brackets.starrocks;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.rdb.SqlRunner;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.jdbc.DBUtils;

public class ManageableStarRocksSource extends StarRocksSource
    implements ManageableDbSource {

    /**
     * Builds the SQL text for every method of this instance; it declares no fields of its own.
     */
    StarRocksDialect dialect = new StarRocksDialect();
    SqlRunner sqlRunner = new SqlRunner();

    public ManageableStarRocksSource(DataSourceConnectionSettings connectionSettings,
                                     DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
    }

    /**
     * Reads the "Catalog" column of each row in server order, so an empty result yields an empty
     * list; the try-with-resources closes both statement and result set.
     */
    public List<String> showCatalogs() throws BracketException {
        List<String> catalogs = new ArrayList<>();

        try (
            Statement stmt = connection.createStatement();
            final ResultSet resultSet = stmt.executeQuery(dialect.showCatalog());
        ) {
            while (resultSet.next()) {
                String catalog = resultSet.getString("Catalog");
                catalogs.add(catalog);
            }
            return catalogs;
        } catch (final SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Builds one catalog child per catalog name, with the child URL formed as source URL, "/",
     * catalog; for example URL u and catalog sales give "u/sales". The checked BracketException
     * from showCatalogs is rethrown unchecked because this override declares none, and every child
     * shares this source's connection.
     */
    @Override
    public List<DataObject> getChildren() {
        List<DataObject> children = new LinkedList<>();

        try {
            List<String> catalogs = showCatalogs();
            for (String catalog : catalogs) {
                String url = String.format("%s/%s", getUrl(), catalog);
                children.add(new StarRocksCatalogDataObject(catalog, url, connection));
            }
        } catch (BracketException e) {
            throw new RuntimeException(e);
        }
        return children;
    }

    /**
     * IF NOT EXISTS in the generated statement makes creating an existing schema a no-op rather
     * than an error.
     */
    @Override
    public void createSchema(String catalog, String name, String owner) {
        String sql = dialect.addSchema(catalog, name);
        try {
            sqlRunner.update(connection, sql);
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * The generated statement uses IF EXISTS with FORCE, so dropping a missing schema does not
     * fail.
     */
    @Override
    public void dropSchema(String catalog, String name) {
        String sql = dialect.dropSchema(catalog, name);
        try {
            sqlRunner.update(connection, sql);
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * The index method may be null or empty; the dialect then leaves out the USING clause.
     */
    @Override
    public void addIndex(IndexEntity index) throws BracketException {
        try {
            String sql = dialect.addIndex(index.getCatalog(), index.getSchema(), index.getTableName(),
                index.getName(), index.getMethod(), index.getColumns());
            sqlRunner.update(connection, sql);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropIndex(String catalog, String schema, String tableName, String indexName) throws BracketException {
        try {
            String sql = dialect.getDropIndexSql(catalog, schema, tableName, indexName);
            sqlRunner.update(connection, sql);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropTable(String catalog, String schema, String tableName) throws BracketException {
        try {
            String sql = dialect.getDropTableSql(catalog, schema, tableName);
            sqlRunner.update(connection, sql);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void dropView(String catalog, String schema, String viewName) throws BracketException {
        try {
            String sql = dialect.dropView(catalog, schema, viewName);
            sqlRunner.update(connection, sql);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    @Override
    public void createTable(String catalog, String schema, BracketColumnSetMetadata tableMetadata) throws BracketException {
        try {
            String sql = dialect.getCreateTableSql(catalog, schema, tableMetadata);
            sqlRunner.update(connection, sql);
        } catch (SQLException e) {
            throw new BracketException(e);
        }
    }

    /**
     * Runs desc catalog.schema.table and reads each row by position: 1 name, 2 type, 3 nullable
     * flag, 5 default value.
     */
    @Override
    public BracketColumnSetMetadata getTable(String catalog, String schema, String tableName) {
        try {
            ResultSet rs = sqlRunner.query(connection, dialect.desc(catalog, schema, tableName));
            BracketColumnSetMetadata columnSetMetadata = new BracketColumnSetMetadata(tableName);
            List<BracketColumnMetadata> columns = new ArrayList<>();
            while(rs.next()) {
                String columnName = rs.getString(1);
                String type = rs.getString(2);
                // A column counts as nullable only when column 3 is exactly "YES"; any other text
                // gives a NOT NULL column.
                boolean nullable = rs.getString(3).equals("YES");
                String defaultValue = rs.getString(5);
                BracketColumnMetadata column = new BracketColumnMetadata(columnName);
                column.setOriginalType(type);
                column.setNullable(nullable);
                column.setDefaultValue(defaultValue);
                // Splits a sized type into base name and numbers, assuming the closing parenthesis
                // is the last character: "decimal(10,2)" gives originalType "decimal", precision
                // 10 and scale 2, while "varchar(65533)" sets only precision 65533. An unsized
                // type such as "int" keeps the full string set above.
                if (type.contains("(")) {
                    String originalType = type.substring(0, type.indexOf("("));
                    column.setOriginalType(originalType);

                    String precisionAndScale = type.substring(type.indexOf("(") + 1, type.length() - 1);
                    String[] precisions = precisionAndScale.split(",");
                    // Empty parentheses such as "x()" split into one empty string, so precision
                    // stays unset; a non-numeric part throws NumberFormatException.
                    if (StringUtils.isNotEmpty(precisions[0].trim())) {
                        int precision = Integer.parseInt(precisions[0].trim());
                        column.setPrecision(precision);
                    }
                    if (precisions.length > 1) {
                        int scale = Integer.parseInt(precisions[1].trim());
                        column.setScale(scale);
                    }
                }
                // The data type is derived from the base name, not from the full sized type
                // string.
                column.setType(StarRocksUtil.getDataType(column.getOriginalType()));
                columns.add(column);
            }
            columnSetMetadata.setColumns(columns);
            return columnSetMetadata;
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * Produces one entity per result row with a single column each, so an index over two columns
     * appears as two entities sharing a name; only name and columns are filled in.
     */
    public List<IndexEntity> showIndex(String catalog, String schema, String tableName) {
        try {
            ResultSet rs = sqlRunner.query(connection, dialect.showIndex(catalog, schema, tableName));
            List<IndexEntity> indexes = new ArrayList<>();
            while(rs.next()) {
                String name = rs.getString("Key_name");
                String column = rs.getString("Column_name");
                IndexEntity indexEntity = new IndexEntity();
                indexEntity.setName(name);
                indexEntity.setColumns(Collections.singletonList(column));
                indexes.add(indexEntity);
            }
            return indexes;
        } catch (SQLException e) {
            throw new BracketRuntimeException(e);
        }
    }

    /**
     * Null or empty SQL is rejected by Validate before the connection is used; rows come from
     * DBUtils without a limit argument.
     */
    @Override
    public PlRowSet queryBySql(String sql) {
        Validate.notEmpty(sql, "sql is empty!");
        try {
            return DBUtils.getPlData("ds", connection, sql);
        } catch (SQLException throwables) {
            throw new BracketRuntimeException(throwables);
        }
    }

    /**
     * Switches the session catalog first because the view query names only schema and view; the
     * connection stays on that catalog afterwards.
     */
    @Override
    public String getView(String catalog, String schema, String viewName) {
        try {
            sqlRunner.update(connection, dialect.setCatalog(catalog));
            ResultSet resultSet = sqlRunner.query(connection, dialect.showCreateView(schema, viewName));
            String sql = "";
            // If several rows match, the last row's definition is returned; with no matching row
            // the result is the empty string.
            while (resultSet.next()) {
                sql = resultSet.getString("VIEW_DEFINITION");
            }
            return sql;
        } catch (SQLException throwable) {
            throw new BracketRuntimeException(throwable);
        }
    }

    /**
     * CREATE OR REPLACE means creating an existing view replaces it; updateView issues the same
     * two statements.
     */
    @Override
    public void createView(String catalog, String schema, String viewName, String viewSql) {
        try {
            sqlRunner.update(connection, dialect.setCatalog(catalog));
            sqlRunner.update(connection, dialect.createOrReplaceView(schema, viewName, viewSql));

        } catch (SQLException throwable) {
            throw new BracketRuntimeException(throwable);
        }
    }

    @Override
    public void updateView(String catalog, String schema, String viewName, String viewSql) {
        try {
            sqlRunner.update(connection, dialect.setCatalog(catalog));
            sqlRunner.update(connection, dialect.createOrReplaceView(schema, viewName, viewSql));
        } catch (SQLException throwables) {
            throw new BracketRuntimeException(throwables);
        }
    }

    /**
     * After switching catalog, reads every row of the view through getData with limit -1.
     */
    @Override
    public PlRowSet useView(String catalog, String schema, String viewName) {
        try {
            sqlRunner.update(connection, dialect.setCatalog(catalog));
            String sql = dialect.selectViewData(schema, viewName);
            return getData(sql, -1);
        } catch (SQLException throwables) {
            throw new BracketRuntimeException(throwables);
        }
    }

    /**
     * The limit is forwarded unchanged to DBUtils; useView passes -1.
     */
    public PlRowSet getData(String sql, int limit) {
        Validate.notEmpty(sql, "sql is empty!");
        try {
            return DBUtils.getPlData("ds", connection, sql, limit);
        } catch (SQLException throwables) {
            throw new BracketRuntimeException(throwables);
        }
    }

}
