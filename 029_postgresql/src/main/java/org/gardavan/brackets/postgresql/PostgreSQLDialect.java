/*
 * Builds PostgreSQL statement text for a generic relational dialect and supplies the result set
 * handlers for the catalog queries it generates. Each method only formats and returns SQL; none of
 * them runs it. Column definitions for CREATE TABLE and ADD COLUMN come from buildColumn, while
 * changes to existing columns pair buildAlterColumn with alterNotNull. Both paths share one rule
 * for putting precision and scale on the type. The catalog queries (views, columns, indexes)
 * double single quotes in the schema and table names before embedding them as string literals,
 * while the DDL builders insert names exactly as given.
 */
package org.gardavan.brackets.postgresql;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.rdb.dialect.CommonRdbDialect;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;
import org.gardavan.brackets.rdb.handler.SchemaHandler;
import org.gardavan.datax.sd.RowSet;

public class PostgreSQLDialect extends CommonRdbDialect {
    protected static final String INDEX_NAME = "name";

    protected static final String INDEX_UNIQUE = "unique";

    @Override
    public String addColumn(String schema,
                            BracketColumnSetMetadata bracketColumnSetMetadata) {
        // Each column becomes its own "add column" clause, with ",\n" between clauses. An empty
        // column list leaves only "alter table s.t \n" with no clause after it.
        StringBuffer sbuf = new StringBuffer();
        for (BracketColumnMetadata column : bracketColumnSetMetadata.getColumns()) {
            if (sbuf.length() > 0) {
                sbuf.append(",\n");
            }
            sbuf.append("add column ").append(buildColumn(column));
        }
        String sql = String.format("alter table %s.%s \n%s", schema,
                bracketColumnSetMetadata.getName(), sbuf);
        return sql;
    }

    @Override
    public String dropColumn(String schema, String tableName,
                             List<String> columns) {
        // Rewrites the caller's list in place, so afterwards it holds the prefixed text. For
        // example, ["a","b"] gives "alter table s.t  DROP COLUMN a, DROP COLUMN b".
        for (int i = 0; i < columns.size(); i++) {
            columns.set(i, " DROP COLUMN " + columns.get(i));
        }

        String sql = String.format("alter table %s.%s %s", schema, tableName,
                StringUtils.join(columns, ","));
        return sql;
    }

    /**
     * 1.修改字段类型
     * 2.修改字段是否为空
     */
    public String alterColumn(String schema, String tableName,
                              BracketColumnMetadata column) {
        //修改字段类型
        String sql = String.format("ALTER TABLE %s.%s ALTER COLUMN %s",
                schema, tableName,
                buildAlterColumn(column));
        //修改字段是否为空
        sql += alterNotNull(column);

        return sql;

    }

    @Override
    public String modifyColumn(String dbName,
                               BracketColumnSetMetadata bracketColumnSetMetadata) {
        // Each column adds two clauses, its type change and its nullability change. Columns are
        // separated by ",\n", and the resulting statement starts with a newline.
        StringBuffer sbuf = new StringBuffer();
        for (BracketColumnMetadata column : bracketColumnSetMetadata.getColumns()) {
            if (sbuf.length() > 0) {
                sbuf.append(",\n");
            }
            sbuf.append("ALTER COLUMN ").append(buildAlterColumn(column)).append(alterNotNull(column));
        }
        String sql = String.format("\nalter table %s.%s \n%s", dbName,
                bracketColumnSetMetadata.getName(), sbuf);
        return sql;
    }

    @Override
    public String createOrReplaceView(String schema, String viewName, String viewSql) {
        String sql = String.format("CREATE OR REPLACE VIEW %s.%s AS %s", schema, viewName, viewSql);
        return sql;
    }

    @Override
    public String selectViewData(String schema, String viewName) {
        // Previews the view by returning at most the first 1000 rows, starting from offset 0.
        String sql = String.format("select * from %s.%s LIMIT 1000 OFFSET 0", schema, viewName);
        return sql;
    }

    @Override
    public String dropView(String schema, String viewName) {
        String sql = String.format("drop view %s.%s", schema, viewName);
        return sql;
    }

    @Override
    public String getCreateTableSql(String schema, BracketColumnSetMetadata tableMetadata) {
        StringBuffer sbuf = new StringBuffer();
        // Puts the column definitions from buildColumns inside the parentheses. No primary key
        // clause is added here.
        sbuf.append(buildColumns(tableMetadata.getColumns()));
        String sql = String.format("CREATE TABLE %s.%s (\n%s)", schema, tableMetadata.getName(), sbuf);

        return sql;
    }

    public String getView(String schema, String tableName) {
        // Reads one view from pg_class, where relkind 'v' marks a view, joined to its namespace.
        // The result includes the definition via pg_get_viewdef, the owner and the comment. It
        // matches showViews' query except for the extra filter on the view name.
        String sql = String.format("SELECT c.oid, n.nspname AS schemaname, c.relname AS viewname, c.relacl, pg_get_userbyid(c.relowner) AS viewowner, obj_description(c.oid) AS description, pg_get_viewdef(c.oid, true) AS definition, c.reloptions AS options FROM pg_class c LEFT JOIN pg_namespace n ON c.relnamespace = n.oid WHERE c.relkind = 'v'::\"char\" AND n.nspname = '%s' AND c.relname = '%s'",
                StringUtils.replace(schema, "'", "''"), StringUtils.replace(tableName, "'", "''"));
        return sql;
    }


    public ResultSetHandler<String> viewDetailResultHandler() {
        ResultSetHandler resultSetHandler = new PostgreSQLViewDetailSetHandler();
        return resultSetHandler;
    }

    @Override
    public String getTableSql(String schema, String tableName) {
        // Returns one row per column, in ordinal_position order. Each row joins
        // information_schema.columns with pg_attribute, pg_type, pg_collation and pg_attrdef. The
        // LEFT JOIN on pg_depend and pg_sequence fills identity_cache only for columns that own an
        // identity sequence (deptype 'i'). Otherwise it stays null.
        String sql = String.format("SELECT col.table_schema AS schema_name, col.table_name, col.column_name, col.character_maximum_length, col.is_nullable, col.numeric_precision, col.numeric_scale, col.datetime_precision, col.ordinal_position, b.atttypmod, b.attndims, col.data_type AS col_type, et.typelem, et.typlen, et.typtype, nbt.nspname AS elem_schema, bt.typname AS elem_name, b.atttypid, col.udt_schema, col.udt_name, col.domain_catalog, col.domain_schema, col.domain_name, col_description(c.oid, col.ordinal_position) AS comment, col.column_default AS col_default, col.is_identity, col.identity_generation, col.identity_start, col.identity_increment, col.identity_maximum, col.identity_minimum, seq.seqcache::information_schema.character_data AS identity_cache, col.identity_cycle, col.is_generated, col.generation_expression, b.attacl, colnsp.nspname AS collation_schema_name, coll.collname, c.relkind, b.attfdwoptions AS foreign_options FROM information_schema.columns AS col LEFT JOIN pg_namespace ns ON ns.nspname = col.table_schema LEFT JOIN pg_class c ON col.table_name = c.relname AND c.relnamespace = ns.oid LEFT JOIN pg_attrdef a ON c.oid = a.adrelid AND col.ordinal_position = a.adnum LEFT JOIN pg_attribute b ON b.attrelid = c.oid AND b.attname = col.column_name LEFT JOIN pg_type et ON et.oid = b.atttypid LEFT JOIN pg_collation coll ON coll.oid = b.attcollation LEFT JOIN pg_namespace colnsp ON coll.collnamespace = colnsp.oid LEFT JOIN (pg_depend dep JOIN pg_sequence seq ON dep.classid = 'pg_class'::regclass::oid AND dep.objid = seq.seqrelid AND dep.deptype = 'i'::\"char\") ON dep.refclassid = 'pg_class'::regclass::oid AND dep.refobjid = c.oid AND dep.refobjsubid = b.attnum LEFT JOIN pg_type bt ON et.typelem = bt.oid LEFT JOIN pg_namespace nbt ON bt.typnamespace = nbt.oid WHERE col.table_schema = '%s' AND col.table_name = '%s' ORDER BY col.table_schema, col.table_name, col.ordinal_position",
                StringUtils.replace(schema, "'", "''"), StringUtils.replace(tableName, "'", "''"));
        return sql;
    }

    @Override
    public String showIndex(String schema, String tableName) {
        // The filter conname IS NULL keeps only indexes that no pg_constraint entry depends on.
        // Indexes backing primary key and unique constraints are therefore left out. The oid and
        // indnatts columns it returns are the inputs indexColumns expects.
        String sql = String.format("SELECT ci.relname AS index_name, con.conname, i.indexrelid AS oid, ct.relname AS table_name, i.indrelid AS table_oid, am.amname AS index_type, i.indisunique AS is_unique, i.indisclustered AS is_clustered, i.indisprimary AS is_primary, pg_get_expr(indpred, indrelid, true) AS constraint, ts.spcname AS tablespace_name, pa.rolname AS owner, ci.reloptions, i.indkey, i.indclass, i.indnatts, i.indoption, i.indcollation AS collation, ci.relpages AS index_pages, obj_description(indexrelid) AS comment FROM pg_index i LEFT JOIN pg_class ct ON ct.oid = i.indrelid LEFT JOIN pg_class ci ON ci.oid = i.indexrelid LEFT JOIN pg_namespace tns ON tns.oid = ct.relnamespace LEFT JOIN pg_namespace ins ON ins.oid = ci.relnamespace LEFT JOIN pg_tablespace ts ON ci.reltablespace = ts.oid LEFT JOIN pg_am am ON ci.relam = am.oid LEFT JOIN pg_depend dep ON dep.classid = ci.tableoid AND dep.objid = ci.oid AND dep.refobjsubid = '0' LEFT JOIN pg_constraint con ON con.tableoid = dep.refclassid AND con.oid = dep.refobjid LEFT JOIN pg_roles pa ON pa.oid = ci.relowner WHERE ins.nspname = '%s' AND conname IS NULL AND ct.relname = '%s' ORDER BY ct.relname, ins.nspname, ci.relname",
                StringUtils.replace(schema, "'", "''"), StringUtils.replace(tableName, "'", "''"));
        return sql;
    }

    public String indexColumns(String oid, String indnatts) {
        // When pg_get_indexdef is given a nonzero column number, it returns the definition of that
        // one index column instead of the whole CREATE INDEX. The third argument asks for
        // pretty-printed output.
        String sql = String.format("SELECT pg_get_indexdef(%s, %s, true)", oid, indnatts);
        return sql;
    }

    public ResultSetHandler<String> indexColumnsHandler() {
        ResultSetHandler<String> indexColumnsSetResultSetHandler = new PostgreSQLIndexColumnsSetResultSetHandler();
        return indexColumnsSetResultSetHandler;
    }

    @Override
    public ResultSetHandler<BracketColumnSetMetadata> columnSetMetadataResultHandler() {
        ResultSetHandler<BracketColumnSetMetadata> columnSetResultSetHandler = new PostgreSQLColumnSetResultSetHandler();
        return columnSetResultSetHandler;
    }

    @Override
    public ResultSetHandler<RowSet> getQueryDataHandler() {
        return null;
    }

    @Override
    public ResultSetHandler<List<String>> showDatabasesHandler() {
        // SchemaHandler is passed through a raw-type cast so that it matches the declared
        // List<String> handler type.
        ResultSetHandler<List<String>> dataBasesHandler = (ResultSetHandler) new SchemaHandler();
        return dataBasesHandler;
    }

    @Override
    public ResultSetHandler<List<Map<String, String>>> viewSetResultHandler() {
        ResultSetHandler resultSetHandler = new PostgreSQLViewSetResultSetHandler();
        return resultSetHandler;
    }

    @Override
    public ResultSetHandler indexResultHandler() {
        ResultSetHandler resultSetHandler = new PostgreSQLIndexResultSetHandler();
        return resultSetHandler;
    }

    @Override
    public String getDropTableSql(String schema, String tableName) {
        // Because of "if exists", dropping a table that is already missing does not raise an error
        // in PostgreSQL.
        String sql = String.format("drop table if exists %s.%s", schema, tableName);
        return sql;
    }

    @Override
    public String showViews(String schema) {
        // Lists every view in the schema, one row per view, with its owner, comment and definition
        // text.
        String sql = String.format("SELECT c.oid, n.nspname AS schemaname, c.relname AS viewname, c.relacl, pg_get_userbyid(c.relowner) AS viewowner, obj_description(c.oid) AS description, pg_get_viewdef(c.oid, true) AS definition, c.reloptions AS options FROM pg_class c LEFT JOIN pg_namespace n ON c.relnamespace = n.oid WHERE c.relkind = 'v'::\"char\" AND n.nspname = '%s'",
                StringUtils.replace(schema, "'", "''"));
        return sql;
    }

    public String getDropIndexSql(String schema, String indexName) {
        // Index names in PostgreSQL are schema-qualified, so the table name is not needed. The
        // trailing semicolon is part of the returned text.
        String sql = String.format("DROP INDEX %s.%s;", schema, indexName);
        return sql;
    }

    @Override
    public String addIndex(String schema, String tableName, String indexType, String indexName, List<String> columnsList) {
        String columns = StringUtils.join(columnsList, ",");
        // A non-empty index type becomes an access method clause. For example, "btree" gives
        // "CREATE INDEX CONCURRENTLY idx ON s.t  USING btree (a,b)". A null or empty type gives
        // "... ON s.t  (a,b)".
        if (StringUtils.isNotEmpty(indexType)) {
            indexType = " USING " + indexType;
        } else {
            indexType = "";
        }
        // PostgreSQL refuses CREATE INDEX CONCURRENTLY inside a transaction block, so this
        // statement has to be executed outside one.
        String sql = String.format("CREATE INDEX CONCURRENTLY %s ON %s.%s %s (%s)", indexName, schema, tableName, indexType, columns);
        return sql;
    }

    @Override
    public String addPrimaryKey(String schema, String tableName, List<String> columns) {
        String sql = String.format("ALTER TABLE %s.%s ADD PRIMARY KEY (%s)", schema, tableName, StringUtils.join(columns, ","));
        return sql;
    }


    @Override
    public String dropPrimaryKey(String schema, String tableName) {
        // Assumes PostgreSQL's default constraint name, which is the table name followed by _pkey.
        // For table "orders" this drops "orders_pkey". A key created under any other name is not
        // matched.
        String sql = String.format("ALTER TABLE %s.%s DROP CONSTRAINT %s_pkey", schema, tableName, tableName);
        return sql;
    }


    public String addSchema(String name, String owner) {
        String sql = String.format("CREATE SCHEMA %s", name);
        // A null or empty owner leaves out AUTHORIZATION, so the schema is owned by the role that
        // runs the statement.
        if (StringUtils.isNotEmpty(owner)) {
            sql += String.format(" AUTHORIZATION %s", owner);
        }
        return sql;
    }


    public String dropSchema(String name) {
        // Has no CASCADE, so PostgreSQL rejects the drop if the schema still contains objects.
        String sql = String.format("DROP SCHEMA %s", name);
        return sql;
    }

    @Override
    public String addForeignKey(String schema, String tableName, List<String> column, String foreignSchema, String foreignTableName, List<String> foreignColumn, String onDelete, String onUpdate) {
        // The constraint name is "fk" followed by what random returns for an empty argument. Each
        // call therefore builds its own name, and dropping the key later requires reading that
        // name back.
        String fkName = "fk" + random("");
        String sql = String.format("ALTER TABLE %s.%s ADD CONSTRAINT %s FOREIGN KEY (%s) REFERENCES %s.%s (%s)", schema, tableName, fkName, StringUtils.join(column, ","), foreignSchema, foreignTableName, StringUtils.join(foreignColumn, ","));
        // onDelete and onUpdate are appended verbatim after their keywords, for example "CASCADE"
        // or "SET NULL". Null or empty values omit the clause.
        if (StringUtils.isNotEmpty(onDelete)) {
            sql += " ON DELETE " + onDelete;
        }

        if (StringUtils.isNotEmpty(onUpdate)) {
            sql += " on UPDATE " + onUpdate;
        }

        return sql;
    }

    @Override
    public String dropForeignKey(String schema, String tableName, String foreignKeyName) {
        String sql = String.format("ALTER TABLE %s.%s DROP CONSTRAINT %s", schema, tableName, foreignKeyName);
        return sql;
    }

    @Override
    public String showSchemas() {
        String sql = "select schema_name from information_schema.schemata";
        return sql;
    }


    public String buildColumns(List<BracketColumnMetadata> columnMetadatas) {
        StringBuffer sbuf = new StringBuffer();
        int i = 0;
        for (BracketColumnMetadata columnMetadata : columnMetadatas) {
            // The post-increment makes the separator precede every column except the first. An
            // empty list yields an empty string.
            if (i++ > 0) {
                sbuf.append(",\n");
            }
            sbuf.append(buildColumn(columnMetadata));
        }

        return sbuf.toString();
    }

    /**
     * 构建修改字段
     */
    protected String buildAlterColumn(BracketColumnMetadata columnMetadata) {
        StringBuffer sbuf = new StringBuffer();
        // The name is followed by a space and then " TYPE ", so the result has two spaces before
        // TYPE.
        sbuf.append(columnMetadata.getName());
        sbuf.append(" ");
        Integer i = columnMetadata.getPrecision();
        int precision = -1;
        int scale = -1;
        if (i != null) {
            precision = i;
        }

        i = columnMetadata.getScale();
        if (i != null) {
            scale = i;
        }

        String type = columnMetadata.getOriginalType();
        // Precision and scale are appended only when they are positive. Null or zero is treated as
        // absent. The exact string "DATETIME" never gets a suffix. For example, numeric with
        // precision 10 and scale 2 becomes numeric(10,2), and scale 0 gives numeric(10).
        if (!"DATETIME".equals(type) && precision > 0) {
            type += "(" + precision;
            if (scale > 0) {
                type += "," + scale;
            }

            type += ")";
        }

        sbuf.append(" TYPE ");
        sbuf.append(type);
        // This is a plain substring test on the type after any suffix is added, so every type
        // whose name contains "int" or "float" gets a USING cast. The cast converts existing
        // values to the new type during the change. Example: name "age", type "int4" with no
        // precision gives "age  TYPE int4 USING \"age\"::int4  ".
        if (type.contains("int") || type.contains("float")) {
            String using = String.format(" USING \"%s\"::%s  ", columnMetadata.getName(), type);
            sbuf.append(using);
        }
        return sbuf.toString();
    }

    protected String alterNotNull(BracketColumnMetadata columnMetadata) {
        //alter table table_name alter column column_name [set|drop] not null;
        StringBuffer sbuf = new StringBuffer();
        // Every call emits either SET or DROP, so each alter also resets nullability to match the
        // metadata.
        if (!columnMetadata.isNullable()) {
            sbuf.append(" SET NOT NULL");
        } else {
            sbuf.append(" DROP NOT NULL");
        }
        // The leading comma and the repeated ALTER COLUMN make the result usable only as a
        // continuation of an ALTER TABLE that is already open. The column name is double-quoted
        // here but not in buildAlterColumn, so case-sensitive names are treated differently by the
        // two clauses.
        String sql = String.format(", ALTER COLUMN \"%s\" %s", columnMetadata.getName(), sbuf);
        return sql;
    }

    protected String alterDefaultValue(String schema, String tableName, BracketColumnMetadata columnMetadata) {
        //alter table table_name alter column column_name [set|drop] default;
        StringBuffer sbuf = new StringBuffer();
        Serializable dv = columnMetadata.getDefaultValue();
        // A default of exactly two single quotes is treated like an empty value and leads to DROP
        // DEFAULT.
        if ("''".equals(dv)) {
            dv = "";
        }
        if (dv == null || StringUtils.isEmpty(dv.toString())) {
            sbuf.append("DROP DEFAULT");
        } else {
            // The cast to String assumes any non-empty default is a String. Any other Serializable
            // fails here with a ClassCastException.
            dv = customTrim((String) dv, '\'');
            sbuf.append("SET DEFAULT");
            if (columnMetadata.getOriginalType().equalsIgnoreCase("varchar")) {
                sbuf.append('\'').append(dv).append('\'');
            } else {
                sbuf.append("'");
                sbuf.append(dv);
                sbuf.append("'");
            }
        }
        // Unlike the other DDL builders, this one double-quotes the schema, table and column
        // names, so their case is preserved.
        String sql = String.format("ALTER TABLE \"%s\".\"%s\" ALTER COLUMN \"%s\" %s", schema, tableName, columnMetadata.getName(), sbuf);
        return sql;
    }

    protected String buildColumn(BracketColumnMetadata columnMetadata) {
        StringBuffer sbuf = new StringBuffer();
        // The column name is written unquoted, so PostgreSQL folds it to lower case.
        sbuf.append(columnMetadata.getName());
        sbuf.append(" ");
        Integer i = columnMetadata.getPrecision();
        int precision = -1;
        int scale = -1;
        if (i != null) {
            precision = i;
        }

        i = columnMetadata.getScale();
        if (i != null) {
            scale = i;
        }

        String type = columnMetadata.getOriginalType();

        if (!"DATETIME".equals(type) && precision > 0) {
            type += "(" + precision;
            if (scale > 0) {
                type += "," + scale;
            }

            type += ")";
        }


        sbuf.append(type);

        // A nullable column gets no clause, since NULL is PostgreSQL's default.
        if (!columnMetadata.isNullable()) {
            sbuf.append(" NOT NULL");
        }

        Serializable dv = columnMetadata.getDefaultValue();
        if (dv != null && StringUtils.isNotEmpty(dv.toString())) {
            // Whether the raw default starts with a quote is recorded before customTrim runs.
            // Quoting therefore reflects the value as it was supplied.
            boolean literal = dv.toString().startsWith("'");
            dv = customTrim((String) dv, '\'');
            sbuf.append(" DEFAULT ");
            // The type test is case-insensitive and is made against the original type without its
            // length suffix. It quotes the default for any type containing "char" and for exactly
            // "text". All other defaults, such as numbers or function calls, are inserted as they
            // are. Example: name "price", type "numeric", precision 10, scale 2, not nullable, no
            // default gives "price numeric(10,2) NOT NULL".
            if (literal || columnMetadata.getOriginalType().matches("(?i).*char.*|text")) {
                sbuf.append('\'').append(dv).append('\'');
            } else {
                sbuf.append(dv);
            }
        }

        return sbuf.toString();
    }

    protected String buildPrimaryKey(List<String> keySequence) {
        // Key columns are joined with commas in list order, which becomes the key's column order.
        // Example: ["id","ver"] gives "PRIMARY KEY (id,ver) \n".
        String key = StringUtils.join(keySequence, ",");
        return String.format("PRIMARY KEY (%s) \n", key);
    }
}
