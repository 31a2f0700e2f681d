/*
 * Builds ClickHouse SQL text for the shared relational dialect contract and supplies the
 * result-set handlers that turn query results back into metadata. The statement builders only
 * format strings, inserting the schema, table and column names as given. Column definitions for
 * create, add and modify all pass through buildColumns and buildColumn. Those wrap nullable types
 * in Nullable(...) and add precision, scale and defaults. The metadata queries read
 * system.columns, and the ClickHouse handlers returned here read field names from that table, so
 * each query and its handler must stay in step.
 */
package org.gardavan.brackets.clickhouse;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.entity.PrimaryKeyEntity;
import org.gardavan.brackets.rdb.dialect.CommonRdbDialect;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;
import org.gardavan.brackets.rdb.handler.SchemaHandler;
import org.gardavan.brackets.rdb.handler.ViewSetResultSetHandler;
import org.gardavan.datax.sd.ColumnSequence;
import org.gardavan.datax.sd.RowSet;

public class ClickHouseDialect extends CommonRdbDialect {

    protected static final String INDEX_NAME = "name";
    protected static final String INDEX_UNIQUE = "unique";

    @Override
    public String addColumn(String schema,BracketColumnSetMetadata bracketColumnSetMetadata) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(buildColumns(bracketColumnSetMetadata.getColumns()));
        String sql = String.format("alter table %s.%s add column %s",schema,bracketColumnSetMetadata.getName(),sbuf);
        return sql;
    }

    @Override
    public String dropColumn(String schema,String tableName,List<String> columns) {
        for(int i=0;i<columns.size();i++){
            columns.set(i," DROP COLUMN "+columns.get(i));
        }
        String sql = String.format("alter table %s.%s %s",schema,tableName,StringUtils.join(columns,","));
        return sql;
    }

    public String alterColumn(String schema,String tableName,BracketColumnMetadata column) {
        String sql = String.format("alter table %s.%s modify column %s",schema,tableName,buildColumn(column));
        return sql;
    }

    public String modifyColumn(String schema,BracketColumnMetadata column) {
        String sql = String.format("alter table %s.%s modify column %s",buildColumn(column));
        return sql;
    }

    /**
     * Selects every system.columns row for the table. primaryKeyHandler keeps only the rows
     * flagged is_in_primary_key.
     */
    public String showPrimaryKey(String schema,String tableName) {
        String sql = String.format("select * from system.columns where database = '%s' and  table='%s'",schema,tableName);
        return sql;
    }

    @Override
    public String createOrReplaceView(String schema,String viewName, String viewSql) {
        String sql = String.format("create or replace view %s.`%s` as %s",schema,viewName, viewSql);
        return sql;
    }

    @Override
    public String selectViewData(String schema,String viewName) {
        String sql= String.format("select * from %s.%s",schema,viewName);
        return sql;
    }

    @Override
    public String dropView(String schema,String viewName) {
        String sql = String.format("drop view %s.%s",schema,viewName);
        return sql;
    }

    @Override
    public String getCreateTableSql(String schema,BracketColumnSetMetadata tableMetadata) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(buildColumns(tableMetadata.getColumns()));
        StringBuffer primary=new StringBuffer();
        ColumnSequence keySequence = tableMetadata.getKeySequence();
        if(keySequence!=null && keySequence.getColumnNames().size()>0){
            primary.append(buildPrimaryKey(tableMetadata.getKeySequence().getColumnNames()));
        }
        String sql = String.format("CREATE TABLE %s.%s (\n%s) engine = MergeTree %s",schema, tableMetadata.getName(), sbuf, primary);
        return sql;
    }


    @Override
    public  String  getTableSql(String schema,String tableName){
        String sql = String.format("select * from system.columns where database = '%s' and  table='%s'",schema,tableName);
        return sql;
    }

    public  String  showIndex(String schema, String tableName){
        // Rows whose INDEX_NAME is 'PRIMARY' are filtered out, so only secondary indexes are
        // listed.
        String sql = String.format("select * from information_schema.STATISTICS where TABLE_SCHEMA = '%s' and TABLE_NAME = '%s' and INDEX_NAME != 'PRIMARY';", schema,tableName);
        return  sql;
    }

    @Override
    public ResultSetHandler<BracketColumnSetMetadata> columnSetMetadataResultHandler() {
        ResultSetHandler<BracketColumnSetMetadata> columnSetResultSetHandler = new ClickHouseColumnSetResultSetHandler();
        return columnSetResultSetHandler;
    }

    public ResultSetHandler<RowSet> getQueryDataHander() {
        return null;
    }

    @Override
    public ResultSetHandler<List<String>> showDatabasesHandler() {
        // SchemaHandler is cast to the raw type to fit the List<String> handler signature. Its
        // element type is not checked at compile time.
        ResultSetHandler<List<String>> dataBasesHandler = (ResultSetHandler) new SchemaHandler();
        return dataBasesHandler;
    }

    public  ResultSetHandler<PrimaryKeyEntity>  primaryKeyHandler() {
        ResultSetHandler resultSetHandler = new ClickHousePrimaryKeySetResultSetHandler();
        return resultSetHandler;
    }

    public String showCreateTable(String schema,String tableName) {
        String sql = String.format("show create table %s.%s",schema,tableName);
        return sql;
    }

    @Override
    public ResultSetHandler<List<Map<String, String>>> viewSetResultHandler() {
        ResultSetHandler resultSetHandler = (ResultSetHandler) new ViewSetResultSetHandler();
        return  resultSetHandler;
    }

    public ResultSetHandler<String> viewDetailResultHandler() {
        ResultSetHandler resultSetHandler = new ClickHouseViewDetailSetHandler();
        return  resultSetHandler;
    }

    @Override
    public String getDropTableSql(String schema,String tableName) {
        String sql = String.format("drop table if exists %s.%s",schema,tableName);
        return sql;
    }

    @Override
    public String showViews(String schema) {
        // Reads view definitions from information_schema.views; viewSetResultHandler turns the
        // rows into maps.
        String sql = String.format("select TABLE_SCHEMA , TABLE_NAME , VIEW_DEFINITION from information_schema.views where TABLE_SCHEMA ='%s';",schema);
        return  sql;
    }

    @Override
    public String getDropIndexSql(String schema,String tableName, String indexName) {
        // Note the argument order: the index name comes before the qualified table.
        String sql = String.format("DROP INDEX IF EXISTS %s ON %s.%s", indexName,schema,tableName);
        return sql;
    }

    @Override
    public String addIndex(String schema,String tableName, String indexType, String indexName, List<String> columsList) {
        String columns = StringUtils.join(columsList, ",");
        String sql = String.format("alter table %s.%s add index %s(%s)",schema,tableName,indexName,columns);
        return sql;
    }

    @Override
    public String addPrimaryKey(String schema,String tableName, List<String> columns) {
        String sql = String.format("ALTER TABLE %s.%s ADD PRIMARY KEY(%s)",schema,tableName,StringUtils.join(columns,","));
        return sql;
    }

    @Override
    public String dropPrimaryKey(String schema,String tableName) {
        String sql = String.format("ALTER  TABLE  %s.%s  DROP  PRIMARY  KEY",schema,tableName);
        return sql;
    }

    @Override
    public String addForeignKey(String schema,String tableName, List<String> column, String foreignDb, String foreignTableName, List<String> foreignColumn, String onDelete, String onUpdate) {
        String sql = String.format("ALTER TABLE %s.%s ADD FOREIGN KEY (%s) REFERENCES %s.%s(%s) ",
                schema,tableName,StringUtils.join(column,","),foreignDb,foreignTableName,StringUtils.join(foreignColumn,",") );
        if (StringUtils.isNotEmpty(onUpdate)) {
            sql=sql+" on UPDATE "+onUpdate;
        }
        if (StringUtils.isNotEmpty(onDelete)) {
            sql=sql+" on DELETE "+onDelete;
        }
        return sql;
    }

    @Override
    public String dropForeignKey(String schema,String tableName, String foreignKeyName) {
        String sql = String.format("alter table %s.%s drop foreign key %s",schema,tableName,foreignKeyName);
        return sql;
    }
    @Override
    public String  showSchemas(){
        String  sql="show databases;";
        return  sql;
    }

    /**
     * Joins the column definitions with ",\n" and no trailing separator. An empty list gives "".
     */
    public String buildColumns(List<BracketColumnMetadata> columnMetadatas) {
        StringBuffer sbuf = new StringBuffer();
        int i = 0;
        for (BracketColumnMetadata columnMetadata : columnMetadatas) {
            if (i++ > 0) {
                sbuf.append(",\n");
            }
            sbuf.append(buildColumn(columnMetadata));
        }
        return sbuf.toString();
    }

    /**
     * Builds "name Type" in the form ClickHouse uses. For a nullable column price with type
     * "decimal", precision 10 and scale 2, it gives "price Nullable(Decimal(10,2))".
     */
    protected String buildColumn(BracketColumnMetadata columnMetadata) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(columnMetadata.getName());
        sbuf.append(" ");
        Integer i = columnMetadata.getPrecision();
        // A null precision or scale becomes -1. Only values above zero are written, so 0 also
        // leaves the type bare.
        int precision=-1;
        int scale=-1;
        if (i != null){
            precision=i;
        }
        i = columnMetadata.getScale();
        if (i != null){
            scale=i;
        }
        if(columnMetadata.isNullable()){
            sbuf.append("Nullable(");
        }
        String type = getMethodName(columnMetadata.getOriginalType());
        // The check runs after capitalization, so an original type "datetime" never gets a
        // precision suffix. A scale is only written when a precision is.
        if(!"Datetime".equals(type) && precision>0){
            type=type+"("+precision;
            if (scale > 0) {
                type=type+","+scale;
            }
            type=type+")";
        }
        sbuf.append(type);
        if(columnMetadata.isNullable()){
            sbuf.append(")");
        }
        // A non-empty default must be a String, because of the cast below. It is passed through
        // customTrim with the single-quote character, then written between single quotes in both
        // branches.
        Serializable dv = columnMetadata.getDefaultValue();
        if (dv != null && StringUtils.isNotEmpty(dv.toString())) {
            dv = customTrim((String)dv, '\'');
            sbuf.append(" DEFAULT ");
            if(columnMetadata.getOriginalType().contains("varchar")){
                sbuf.append('\'').append(dv).append('\'');
            }else {
                sbuf.append("'");
                sbuf.append(dv);
                sbuf.append("'");
            }
        }
        return sbuf.toString();
    }

    protected String buildPrimaryKey(List<String> keySequence){
        String key = StringUtils.join(keySequence,",");
        return String.format("PRIMARY KEY (%s)", key);
    }
    /**
     * Upper-cases only the first byte of the platform-default encoding, so "decimal" becomes
     * "Decimal". The input must be non-empty.
     */
    private static  String getMethodName(String fildeName){
        byte[] items = fildeName.getBytes();
        items[0] = (byte) Character.toUpperCase((char) items[0]);
        return new String(items);
    }
}
