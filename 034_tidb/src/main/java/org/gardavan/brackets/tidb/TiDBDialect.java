/*
 * Builds TiDB SQL text for schema changes and metadata queries as plain strings, and hands out the
 * result-set handlers that turn query results back into metadata objects. Creating a table, adding
 * columns and modifying columns all go through buildColumn, which renders one column definition,
 * and buildColumns joins several of them. Schema, table and column names are pasted into the text
 * as given, so callers supply them in the form the server accepts. The type and method values
 * reported by the index handler are the same values that addIndex reads.
 */
package org.gardavan.brackets.tidb;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.rdb.dialect.CommonRdbDialect;
import org.gardavan.brackets.rdb.handler.ColumnSetResultSetHandler;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;
import org.gardavan.brackets.rdb.handler.SchemaHandler;
import org.gardavan.brackets.rdb.handler.ViewSetResultSetHandler;
import org.gardavan.datax.sd.RowSet;

public class TiDBDialect extends CommonRdbDialect {

  protected static final String INDEX_NAME = "name";

  protected static final String INDEX_UNIQUE = "unique";

  @Override
  public String addColumn(String schema, BracketColumnSetMetadata bracketColumnSetMetadata) {
    // All columns go into one parenthesised add column clause, one definition per line: nullable
    // columns a int and b varchar(20) give alter table s.t add column (\na int,\nb varchar(20)).
    StringBuffer sbuf = new StringBuffer();
    sbuf.append(buildColumns(bracketColumnSetMetadata.getColumns()));
    String sql = String.format("alter table %s.%s add column (\n%s)", schema, bracketColumnSetMetadata.getName(), sbuf);
    return sql;
  }

  public String dropColumn(String schema, String tableName, List<String> columns) {
    // Rewrites the caller's list in place, so afterwards each entry carries the DROP COLUMN
    // prefix. Example: [a, b] yields alter table s.t  DROP COLUMN a, DROP COLUMN b.
    for (int i = 0; i < columns.size(); i++) {
      columns.set(i, " DROP COLUMN " + columns.get(i));
    }
    String sql = String.format("alter table %s.%s %s", schema, tableName, StringUtils.join(columns, ","));
    return sql;
  }

  public String alterColumn(String schema, String tableName, BracketColumnMetadata column) {
    // Uses the same column text as table creation, so type, NOT NULL and DEFAULT all come from the
    // given metadata.
    String sql = String.format("alter table %s.%s   MODIFY COLUMN %s", schema, tableName, buildColumn(column));
    return sql;
  }

  @Override
  public String modifyColumn(String schema, BracketColumnSetMetadata bracketColumnSetMetadata) {
    StringBuffer sbuf = new StringBuffer();
    // Each column becomes its own MODIFY COLUMN clause, comma separated and on a new line. With no
    // columns, the statement ends after the table name.
    for (BracketColumnMetadata column : bracketColumnSetMetadata.getColumns()) {
      if (sbuf.length() > 0) {
        sbuf.append(",");
      }
      sbuf.append("\n MODIFY COLUMN ").append(buildColumn(column));
    }
    String sql = String.format("\nalter table %s.%s%s", schema, bracketColumnSetMetadata.getName(), sbuf);
    return sql;
  }

  public String createOrReplaceView(String schema, String viewName, String viewSql) {
    // Only the view name is backquoted. The schema and the view body go in unchanged.
    String sql = String.format("create or replace view %s.`%s` as %s", schema, viewName, viewSql);
    return sql;
  }

  public String selectViewData(String schema, String viewName) {
    String sql = String.format("select * from %s.%s", schema, viewName);
    return sql;
  }

  public String dropView(String schema, String viewName) {
    String sql = String.format("drop view %s.%s", schema, viewName);
    return sql;
  }

  public String getCreateTableSql(String schema, BracketColumnSetMetadata tableMetadata) {
    StringBuffer sbuf = new StringBuffer();
    sbuf.append(buildColumns(tableMetadata.getColumns()));
    String sql = String.format("CREATE TABLE %s.%s (\n%s)", schema, tableMetadata.getName(), sbuf);
    return sql;
  }

  public String getTableSql(String schema, String tableName) {
    // The 1=2 condition matches no row, so running this returns only the result's column
    // structure.
    String sql = String.format("select * from %s.%s where 1=2", schema, tableName);
    return sql;
  }

  public String showIndex(String schema, String tableName) {
    // Rows of the primary key are filtered out on the server, so the index handler sees only the
    // other indexes.
    String sql = String.format("SHOW INDEX FROM %s.%s where Key_name != 'PRIMARY'", schema, tableName);
    return sql;
  }

  public ResultSetHandler<BracketColumnSetMetadata> columnSetMetadataResultHandler() {
    ResultSetHandler<BracketColumnSetMetadata> columnSetResultSetHandler =
        (ResultSetHandler<BracketColumnSetMetadata>) new ColumnSetResultSetHandler();
    return columnSetResultSetHandler;
  }

  public ResultSetHandler<RowSet> getQueryDataHandler() {
    return null;
  }

  public ResultSetHandler<List<String>> showDatabasesHandler() {
    ResultSetHandler<List<String>> dataBasesHandler = (ResultSetHandler<List<String>>) new SchemaHandler();
    return dataBasesHandler;
  }

  public ResultSetHandler<List<Map<String, String>>> viewSetResultHandler() {
    ResultSetHandler<List<Map<String, String>>> resultSetHandler =
        (ResultSetHandler<List<Map<String, String>>>) new ViewSetResultSetHandler();
    return resultSetHandler;
  }

  public ResultSetHandler<List<IndexEntity>> indexResultHandler() {
    // This handler reads the column names of SHOW INDEX output, which fits the query built by
    // showIndex.
    ResultSetHandler<List<IndexEntity>> resultSetHandler = new TiDBResultSetHandler();
    return resultSetHandler;
  }

  public String getDropTableSql(String schema, String tableName) {
    String sql = String.format("drop table if exists %s.%s", schema, tableName);
    return sql;
  }

  public String showViews(String schema) {
    // Here the schema is compared as a quoted string literal, not used as an identifier.
    String sql =
        String.format("select TABLE_SCHEMA , TABLE_NAME , VIEW_DEFINITION " +
                "from information_schema.views where TABLE_SCHEMA =\'%s\';",
            schema);
    return sql;
  }

  public String getDropIndexSql(String schema, String tableName, String indexName) {
    // All three names are backquoted here, unlike most statements in this class.
    String sql = String.format("ALTER TABLE `%s`.`%s` DROP INDEX `%s`", schema, tableName, indexName);
    return sql;
  }

  public String addIndex(String schema, String tableName, String indexType, String indexMethod, String indexName,
                         List<String> columnsList) {
    String using = "USING ";
    String columns = StringUtils.join(columnsList, ",");
    // An index type of normal, in any case, becomes an empty keyword and gives a plain index.
    // Example: normal, method BTREE, name idx, columns [a, b] gives alter table s.t add  index
    // idx(a,b) USING BTREE.
    if (indexType.equalsIgnoreCase("normal")) {
      indexType = "";
    }

    // FULLTEXT and SPATIAL drop the USING clause, and so does an empty method. The same inputs
    // with FULLTEXT end in idx(a,b) followed by a blank.
    if (indexType.equalsIgnoreCase("FULLTEXT") || indexType.equalsIgnoreCase("SPATIAL") || StringUtils.isEmpty(indexMethod)) {
      using = "";
    } else {
      using += indexMethod;
    }
    String sql = String.format("alter table %s.%s add %s index %s(%s) %s", schema, tableName, indexType, indexName,
        columns, using);
    return sql;
  }

  public String addPrimaryKey(String schema, String tableName, List<String> columns) {
    String sql = String.format("ALTER TABLE %s.%s ADD PRIMARY KEY(%s)", schema, tableName, StringUtils.join(columns,
        ","));
    return sql;
  }

  public String dropPrimaryKey(String schema, String tableName) {
    String sql = String.format("ALTER  TABLE  %s.%s  DROP  PRIMARY  KEY", schema, tableName);
    return sql;
  }


  public String addForeignKey(String schema, String tableName, List<String> column, String foreignDb,
                              String foreignTableName, List<String> foreignColumn, String onDelete,
                              String onUpdate) {
    String sql = String.format("ALTER TABLE %s.%s ADD FOREIGN KEY (%s) REFERENCES %s.%s" +
            "(%s) ", schema, tableName, StringUtils.join(column, ","),
        foreignDb, foreignTableName, StringUtils.join(foreignColumn, ","));
    // The update action is always appended before the delete action, whatever the parameter order.
    // A null or empty action adds nothing.
    if (StringUtils.isNotEmpty(onUpdate)) {
      sql += " on UPDATE " + onUpdate;
    }
    if (StringUtils.isNotEmpty(onDelete)) {
      sql += " on DELETE " + onDelete;
    }
    return sql;
  }

  public String dropForeignKey(String schema, String tableName, String foreignKeyName) {
    String sql = String.format("alter table %s.%s drop foreign key %s", schema, tableName, foreignKeyName);
    return sql;
  }

  @Override
  public String showSchemas() {
    String sql = "show databases;";
    return sql;
  }

  public String buildColumns(List<BracketColumnMetadata> columnMetadatas) {
    // Definitions are joined by a comma and a newline. An empty list gives an empty string.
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

  protected String buildColumn(BracketColumnMetadata columnMetadata) {
    StringBuffer sbuf = new StringBuffer();
    sbuf.append(columnMetadata.getName());
    sbuf.append(" ");
    // A missing precision or scale counts as -1, so only positive values produce a size suffix.
    Integer number = columnMetadata.getPrecision();
    int precision = -1;
    int scale = -1;
    if (number != null) {
      precision = number;
    }

    number = columnMetadata.getScale();
    if (number != null) {
      scale = number;
    }

    // The suffix is skipped only for a type that is exactly DATETIME, case included. Otherwise
    // precision 10 and scale 2 turn decimal into decimal(10,2), precision 20 with scale 0 turns
    // varchar into varchar(20), and no precision leaves the type bare.
    String type = columnMetadata.getOriginalType();
    if(!"DATETIME".equals(type)) {
      if (precision > 0) {
        type += "(" + precision;
        if (scale > 0) {
          type += "," + scale;
        }
        type += ")";
      }
    }
    sbuf.append(type);

    if (!columnMetadata.isNullable()) {
      sbuf.append(" NOT NULL");
    }

    Serializable defaultValue = columnMetadata.getDefaultValue();
    // A default is written only when its text is non-empty. It first goes through customTrim with
    // the single-quote character and is then wrapped in single quotes, whatever the column type.
    if (defaultValue != null && StringUtils.isNotEmpty(defaultValue.toString())) {
      defaultValue = customTrim((String)defaultValue,'\'');
      sbuf.append(" DEFAULT ");
      if (columnMetadata.getOriginalType().equals("varchar")) {
        sbuf.append('\'').append(defaultValue).append('\'');
      } else {
        sbuf.append("'");
        sbuf.append(defaultValue);
        sbuf.append("'");
      }
    }

    return sbuf.toString();
  }
  protected String buildPrimaryKey(List<String> keySequence) {
    // Example: keys [id, ts] give PRIMARY KEY (id,ts) DISABLE NOVALIDATE RELY followed by a
    // newline.
    String key = StringUtils.join(keySequence, ",");
    return String.format("PRIMARY KEY (%s) DISABLE NOVALIDATE RELY\n", key);
  }

}
