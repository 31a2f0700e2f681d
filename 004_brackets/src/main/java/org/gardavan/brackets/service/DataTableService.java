/*
 * Table-level operations on a stored source, each addressed by source id plus a table, schema or
 * view name. They cover DDL for tables, schemas, columns, indexes, primary and foreign keys and
 * views, reads of column metadata, keys, indexes, view definitions and SQL results, view export
 * into an HttpServletResponse, and schema listing. Most methods report source problems as
 * BracketException alongside IOException.
 */
package org.gardavan.brackets.service;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.dto.BracketDataTableDto;
import org.gardavan.brackets.dto.DataObjectDto;
import org.gardavan.brackets.dto.ForeignKeyDto;
import org.gardavan.brackets.dto.IndexDto;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.datax.sd.ColumnSequence;
import org.gardavan.datax.sd.PlRowSet;

public interface DataTableService
{
	/**
	 * Column definitions come in as one BracketColumnSetMetadata, the same type that getColumns
	 * returns, so a read result can be passed back in.
	 */
	void createTable(String sourceId, String name, BracketColumnSetMetadata columnSet)
			throws IOException, BracketException;

	/**
	 * The map supplies extra string settings for the new schema; unlike the table calls, this
	 * method reports SQLException rather than BracketException.
	 */
	void createSchema(String sourceId, String schemaName, Map<String,String> map)
			throws IOException, SQLException;

	void dropSchema(String tableId, String name) throws IOException, SQLException;

	void updateTable(String sourceId, String name, BracketDataTableDto dataTableDto)
			throws IOException, BracketException;

	void deleteTable(String sourceId, String name) throws IOException, BracketException;

	BracketColumnSetMetadata getColumns(String sourceId, String name)
			throws IOException, BracketException;

	/**
	 * Runs the given SQL on the source and returns the full result as a PlRowSet, with no paging
	 * argument.
	 */
	PlRowSet getDataBySql(String sourceId, String sql) throws IOException, BracketException;

	List<ForeignKeyDto> showForeignKey(String tableId, String name)
			throws IOException, BracketException;

	/**
	 * Shares the BracketColumnSetMetadata input type with createTable and addColumn, so one
	 * metadata object can drive create, alter and add.
	 */
	void updateTableColumn(String sourceId, String name, BracketColumnSetMetadata columnSet)
			throws IOException, BracketException;

	List<IndexDto> showIndex(String sourceId, String name)
			throws IOException, BracketException;

	void dropIndex(String sourceId, String name, String indexName)
			throws IOException, BracketException;

	ColumnSequence showPrimaryKey(String sourceId, String name)
			throws IOException, BracketException;

	void addColumn(String sourceId, String name, BracketColumnSetMetadata columnSet)
			throws IOException, BracketException;

	/**
	 * Takes a list of column names, so several columns can be dropped in one call.
	 */
	void dropColumn(String sourceId, String name, List<String> columnNameList)
			throws IOException, BracketException;

	/**
	 * The new view is named separately from its SQL; updateView later replaces the SQL of a view
	 * by name.
	 */
	void createView(String sourceId, String viewSql, String viewName)
			throws IOException, BracketException;

	/**
	 * Each view is returned as a string map; getView returns one such map for a single view name.
	 */
	List<Map<String, String>> showViews(String tableId, String viewConfig)
			throws BracketException, IOException;

	Map<String, String> getView(String sourceId, String viewName)
			throws IOException, BracketException, SQLException;

	void updateView(String sourceId, String viewName, String sql) throws IOException, BracketException;

	PlRowSet  useView(String tableId, String viewName) throws IOException, BracketException;

	void exportViewData(String tableId, String viewName,
			HttpServletResponse response)  throws IOException, BracketException;

	void dropView(String tableId,  String viewName)  throws IOException, BracketException;

	List<DataObjectDto> getChildren(String id, String name)
			throws IOException, SQLException, BracketException;

	/**
	 * Index creation takes the index name, a type, a method and the ordered list of indexed
	 * columns on tableName.
	 */
	void addIndex(String sourceId, String tableName, String indexName, String type,
			String method, List<String> columnList) throws BracketException, IOException;

	void addPrimaryKey(String sourceId, String tableName,
			List<String> columnList) throws BracketException, IOException;

	void dropPrimaryKey(String id, String tableName)
			throws BracketException, IOException;

	/**
	 * Local columns come from columnList and referenced columns from refColumns in
	 * refSchema.refTable; constraintName names the key, which dropForeignKey takes back by name.
	 */
	void addForeignKey(String sourceId, String tableName,
			List<String> columnList, String refSchema,
			String refTable, List<String> refColumns, String constraintName,
			String onUpdate) throws BracketException, IOException;

	void dropForeignKey(String id, String name, String foreignKeyName)
			throws BracketException, IOException;

	/**
	 * showSchemas lists schemas for a db argument, while querySchemas derives them from a
	 * caller-supplied SQL string.
	 */
	List<String>  showSchemas(String sourceId, String db)
			throws BracketException, IOException;

	List<String> querySchemas(String id, String sql)
			throws BracketException, IOException;

	/**
	 * Both methods take a text argument and return a String result, throwing only IOException.
	 */
	String dialect(String id, String dag) throws IOException;

	String syntaxTree(String id, String script) throws IOException;
}
