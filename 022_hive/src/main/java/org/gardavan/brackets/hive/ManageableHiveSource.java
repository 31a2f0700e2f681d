/*
 * Manages Hive tables, views, columns and indexes through the connection field inherited from
 * HiveSource. Most operations follow one path: an empty schema falls back to the connection's
 * current catalog, the HiveDialect builds the SQL text, and the shared SqlRunner executes it, with
 * any SQLException rethrown as a BracketException. Reads take one of three routes: a dialect
 * result handler, the JDBC DatabaseMetaData, or the inherited getData. showViews finds views by
 * difference: it takes the names from a dialect listing that are absent from the table-only list
 * returned by getTables.
 */
package org.gardavan.brackets.hive;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.entity.EntityHandlerUtils;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.entity.PrimaryKeyEntity;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.rdb.SqlRunner;
import org.gardavan.brackets.rdb.handler.StatementHandler;
import org.gardavan.brackets.rdb.utils.RdbUtils;
import org.gardavan.datax.sd.PlRowSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageableHiveSource extends HiveSource implements ManageableDbSource {

	private static final Logger logger = LoggerFactory
			.getLogger(ManageableHiveSource.class);

	public ManageableHiveSource(
			DataSourceConnectionSettings connectionSettings,
			DataSourceContext dataSourceContext) {
		super(connectionSettings, dataSourceContext);
	}

	/**
	 * Builds the Hive statement text for every DDL, listing and select call below, so changing the
	 * SQL that is sent means changing this dialect, not this class.
	 */
	private HiveDialect dialect = new HiveDialect();

	/**
	 * Runs statements on the connection passed to it, and turns query results into objects with
	 * the handler it is given.
	 */
	private SqlRunner sqlRunner = new SqlRunner();

	@Override
	public BracketColumnSetMetadata getTable(String catalog, String schema,
											 String tableName) throws BracketException {
		try {
			// StringUtils.isEmpty is true for both null and "", so either value makes the call act
			// on the connection's current catalog.
			if (StringUtils.isEmpty(schema)) {
				schema = connection.getCatalog();
			}
			// The cast is needed because the runner returns an untyped result; the shape comes
			// from columnSetMetadataResultHandler.
			BracketColumnSetMetadata result = (BracketColumnSetMetadata) sqlRunner
					.query(connection, dialect.getTableSql(schema, tableName),
							dialect.columnSetMetadataResultHandler());

			return result;
		} catch (SQLException e) {
			throw new BracketException(e);
		}
	}

	@Override
	public void createTable(String catalog, String schema,
							BracketColumnSetMetadata tableMetadata) throws BracketException {
		try {
			if (StringUtils.isEmpty(schema)) {
				schema = connection.getCatalog();
			}
			String sql = dialect.getCreateTableSql(schema, tableMetadata);
			// A null parameter array means the statement is executed with no placeholders bound.
			sqlRunner.update(connection, sql, null);
		} catch (SQLException e) {
			throw new BracketException(e);
		}
	}

	/**
	 * If the handler throws, the statement is closed before the exception is rethrown; on success
	 * the caller owns the returned statement and must close it.
	 */
	protected <T> PreparedStatement prepareStatement(Connection conn,
													 String sql, StatementHandler<T> statementHandler)
			throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			if (statementHandler != null) {
				statementHandler.handle(ps);
			}
		} catch (SQLException e) {
			RdbUtils.close(ps);
			throw e;
		}
		return ps;
	}

	/**
	 * Rows are appended in order with no separator between columns or rows, so a result of two
	 * one-column rows "ab" and "cd" yields "abcd".
	 */
	public String showCreateTable() throws SQLException {
		StringBuilder stringBuilder = new StringBuilder();
		String sql = "show create table testtable003";
		PreparedStatement stmt = null;
		stmt = prepareStatement(connection, sql, null);
		ResultSet rs = null;
		// A literal null reaches fillStatement as a null array, so it returns without binding
		// anything.
		fillStatement(stmt, null);

		rs = stmt.executeQuery();
		while (rs.next()) {
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				stringBuilder.append(rs.getString(i));
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * JDBC parameter indexes start at 1, so params[0] binds to the first placeholder and params[2]
	 * to the third.
	 */
	protected void fillStatement(PreparedStatement stmt, Object... params)
			throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			stmt.setObject(i + 1, params[i]);
		}
	}

	@Override
	public void dropTable(String catalog, String schema, String tableName)
			throws BracketException {

		try {
			if (StringUtils.isEmpty(schema)) {
				schema = connection.getCatalog();
			}
			String sql = dialect.getDropTableSql(schema, tableName);
			sqlRunner.update(connection, sql, null);
		} catch (SQLException e) {
			throw new BracketException(e);
		}

	}

	@Override
	public void updateTable(String catalog, String schema,
							BracketColumnSetMetadata tableMetadata) throws BracketException {

		tableMetadata.getColumns();
		try {
			if (StringUtils.isEmpty(schema)) {
				schema = connection.getCatalog();
			}
			// Builds the same modifyColumn statement as updateTableColumns, so both methods alter
			// columns in the same way.
			String sql = dialect.modifyColumn(schema, tableMetadata);

			sqlRunner.update(connection, sql, null);
		} catch (SQLException e) {
			throw new BracketException(e);
		}
	}

	@Override
	public PlRowSet queryBySql(String queryDsl) throws BracketException {
		try {
			// The query text goes to the inherited getData unchanged; only an IOException from
			// that call is wrapped.
			PlRowSet data = getData(queryDsl);
			return data;
		} catch (IOException e) {
			throw new BracketException(e);
		}
	}

	@Override
	public PlRowSet queryBySql(String queryDsl, int limit) throws BracketException {
		try {
			// The row limit is passed straight to getData, which applies it.
			PlRowSet data = getData(queryDsl, limit);
			return data;
		} catch (IOException e) {
			throw new BracketException(e);
		}
	}

	@Override
	public List<IndexEntity> showIndex(String catalog, String schema,
									   String tableName) throws BracketException {
		try {
			if (StringUtils.isEmpty(schema)) {
				schema = connection.getCatalog();
			}
			// The unchecked cast depends on indexResultHandler producing a list of IndexEntity.
			List<IndexEntity> result = (List<IndexEntity>) sqlRunner.query(
					connection, dialect.showIndex(schema, tableName),
					dialect.indexResultHandler());
			return result;
		} catch (SQLException e) {
			throw new BracketException(e);
		}
	}

	@Override
	public void dropIndex(String catalog, String schema, String tableName,
						  String indexName) throws BracketException {
		try {
			if (StringUtils.isEmpty(schema)) {
				schema = connection.getCatalog();
			}
			String sql = dialect.getDropIndexSql(schema, tableName, indexName);
			sqlRunner.update(connection, sql, null);
		} catch (SQLException e) {
			throw new BracketException(e);
		}
	}

	@Override
	public PrimaryKeyEntity showPrimaryKey(String catalog, String schema,
										   String tableName) throws BracketException {

		// Each primary-key row becomes a map from column label to string value; EntityHandlerUtils
		// then turns the list of maps into a single PrimaryKeyEntity.
		List<Map<String, String>> result = new ArrayList<>();
		try {
			DatabaseMetaData dbMetaData = connection.getMetaData();
			if (StringUtils.isEmpty(schema)) {
				schema = connection.getCatalog();
			}
			// The schema value fills the JDBC catalog argument, and connection.getSchema() fills
			// the schema pattern.
			ResultSet primaryKeys = dbMetaData.getPrimaryKeys(schema,
					connection.getSchema(), tableName);
			ResultSetMetaData metaData = primaryKeys.getMetaData();
			while (primaryKeys.next()) {
				Map<String, String> primaryKey = new HashMap<>();
				// Every value is read as a string; if two result columns share a label, the later
				// one overwrites the earlier in the map.
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					primaryKey
							.put(metaData.getColumnName(i), primaryKeys.getString(i));
				}
				result.add(primaryKey);
			}
		} catch (SQLException e) {
			throw new BracketException(e);
		}
		return EntityHandlerUtils.primaryKeyEntitiesHandler(result);

	}

	@Override
	public List<Map<String, String>> showViews(String catalog, String schema)
			throws BracketException {
		try {
			if (StringUtils.isEmpty(schema)) {
				schema = connection.getCatalog();
			}
			// Only TABLE and SYSTEM TABLE entries come back here, so a name that the dialect
			// listing reports but that is missing from this list is taken to be a view.
			List<Map<String, Object>> tables = getTables(catalog, schema);
			List<String> tableList = new ArrayList<>();
			for (Map<String, Object> map : tables) {
				String tableName = (String) map.get("TABLE_NAME");
				tableList.add(tableName);
			}

			// The unchecked cast depends on viewSetResultHandler producing maps keyed by
			// TABLE_NAME.
			List<Map<String, String>> allTables = (List<Map<String, String>>) sqlRunner.query(
					connection, dialect.showViews(schema),
					dialect.viewSetResultHandler());
			List<String> allTableList = new ArrayList<>();
			for (Map<String, String> map : allTables) {
				String tableName = map.get("TABLE_NAME");
				allTableList.add(tableName);
			}
			List<Map<String, String>> views = new ArrayList<>();
			for (String table : allTableList) {
				// Example: if getTables gives [a, b] and the listing gives [a, b, v], the result
				// is one map {TABLE_NAME=v}. Each contains check scans the whole list.
				if (!tableList.contains(table)) {
					Map<String, String> view = new HashMap<>();
					view.put("TABLE_NAME", table);
					views.add(view);
				}
			}
			return views;
		} catch (SQLException e) {
			throw new BracketException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getTables(String catalog, String schema)
			throws BracketException {
		DatabaseMetaData dbMetaData = null;
		try {
			if (StringUtils.isEmpty(schema)) {
				schema = connection.getCatalog();
			}
			dbMetaData = connection.getMetaData();
			// Restricting the types to these two keeps views out of the result, which the
			// difference computed in showViews depends on.
			String[] type = {"TABLE", "SYSTEM TABLE"};

			// A null table-name pattern asks the driver for every table of the given types.
			ResultSet tables = dbMetaData.getTables(
					schema, connection.getSchema(), null, type);
			try {
			ResultSetMetaData metaData = tables.getMetaData();

			List<Map<String, Object>> result = new ArrayList<>();
			while (tables.next()) {
				Map<String, Object> map = new HashMap<>();
				// Column indexes start at 1; each row map uses the driver's column labels, such as
				// TABLE_NAME, as keys.
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					map.put(metaData.getColumnName(i), tables.getString(i));
				}
				result.add(map);
			}
			return result;
			} finally {
				tables.close();
			}
		} catch (SQLException e) {
			throw new BracketException(e);
		}
	}

	@Override
	public void addIndex(IndexEntity index) throws BracketException {
		try {
			// The default schema is written back into the caller's IndexEntity, so the caller can
			// see the change after the call.
			if (StringUtils.isEmpty(index.getSchema())) {
				index.setSchema(connection.getCatalog());
			}
			String sql = dialect.addIndex(index.getSchema(),
					index.getTableName(), index.getType(), index.getName(),
					index.getColumns());
			sqlRunner.update(connection, sql, null);
		} catch (SQLException e) {
			throw new BracketException(e);
		}
	}

	public List<String> showSchema(String catalog)
			throws BracketException {
		// Database names come from the dialect's schema listing, turned into a list of strings by
		// showDatabasesHandler.
		String sql = dialect.showSchemas();
		List<String> databases = null;
		try {
			databases = (List<String>) sqlRunner.query(connection, sql,
					dialect.showDatabasesHandler());
		} catch (SQLException e) {
			throw new BracketException(e);
		}
		return databases;
	}

	@Override
	public void createView(String catalog, String schema, String viewName,
						   String viewSql) throws BracketException {

		try {
			if (StringUtils.isEmpty(schema)) {
				schema = connection.getCatalog();
			}
			// The create-or-replace form means an existing view with the same name gets the new
			// definition instead of causing an error.
			String sql = dialect.createOrReplaceView(schema, viewName, viewSql);
			sqlRunner.update(connection, sql, null);
		} catch (SQLException e) {
			throw new BracketException(e);
		}
	}

	// The view is updated by replacing its definition
	@Override
	public void updateView(String catalog, String dbName, String schema,
						   String viewSql) throws BracketException {
		try {
			if (StringUtils.isEmpty(dbName)) {
				dbName = connection.getCatalog();
			}
			// The arguments take the same positions as in createView: dbName fills the schema slot
			// and the parameter named schema fills the view-name slot.
			String sql = dialect.createOrReplaceView(dbName, schema, viewSql);
			sqlRunner.update(connection, sql, null);
		} catch (SQLException e) {
			throw new BracketException(e);
		}
	}

	@Override
	public PlRowSet useView(String catalog, String schema, String viewName)
			throws BracketException {
		try {
			if (StringUtils.isEmpty(schema)) {
				schema = connection.getCatalog();
			}
			// The view's rows are read through getData, so they come back in the same form as
			// queryBySql results.
			String sql = dialect.selectViewData(schema, viewName);
			return getData(sql);
		} catch (SQLException | IOException e) {
			throw new BracketException(e);
		}
	}

	@Override
	public void dropView(String catalog, String schema, String viewName)
			throws BracketException {
		try {
			if (StringUtils.isEmpty(schema)) {
				schema = connection.getCatalog();
			}
			String sql = dialect.dropView(schema, viewName);
			sqlRunner.update(connection, sql, null);
		} catch (SQLException e) {
			throw new BracketException(e);
		}
	}

	@Override
	public void dropColumns(String catalog, String schema, String tableName,
							List<String> columns) throws BracketException {
		try {
			if (StringUtils.isEmpty(schema)) {
				schema = connection.getCatalog();
			}
			// All listed columns are passed to the dialect together, so they go to the database in
			// a single update.
			String sql = dialect.dropColumn(schema, tableName, columns);
			sqlRunner.update(connection, sql, null);
		} catch (SQLException e) {
			throw new BracketException(e);
		}
	}

	@Override
	public void updateTableColumns(String catalog, String schema,
								   BracketColumnSetMetadata columnSetMetadata) throws BracketException {
		try {
			if (StringUtils.isEmpty(schema)) {
				schema = connection.getCatalog();
			}
			String sql = dialect.modifyColumn(schema, columnSetMetadata);
			sqlRunner.update(connection, sql, null);
		} catch (SQLException e) {
			throw new BracketException(e);
		}

	}

	@Override
	public void addColumns(String catalog, String schema,
						   BracketColumnSetMetadata columnSetMetadata) throws BracketException {
		try {
			if (StringUtils.isEmpty(schema)) {
				schema = connection.getCatalog();
			}
			// The columns described in the metadata are turned into one add-column statement for
			// the resolved schema.
			String sql = dialect.addColumn(schema, columnSetMetadata);
			sqlRunner.update(connection, sql, null);
		} catch (SQLException e) {
			throw new BracketException(e);
		}
	}

}
