/*
 * Builds SQL Server T-SQL text for schema editing and catalog reading, and hands out the
 * result-set handlers that turn query results into metadata objects. DDL methods fill
 * String.format templates with the schema, table and column names they are given, mostly inside
 * square brackets, and return the text without running it. Column definitions for CREATE TABLE and
 * ADD come from buildColumns and buildColumn. ALTER COLUMN text comes from buildAlterColumn.
 * Catalog queries read the sys views for one schema and table, and their column aliases are the
 * names any reader of the rows must use.
 */
package org.gardavan.brackets.sqlserver;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.entity.PrimaryKeyEntity;
import org.gardavan.brackets.entity.RestraintEntity;
import org.gardavan.brackets.rdb.dialect.CommonRdbDialect;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;
import org.gardavan.brackets.rdb.handler.SchemaHandler;
import org.gardavan.datax.sd.RowSet;

public class SQLServerDialect extends CommonRdbDialect {
    /**
     * Wraps one buildColumn definition, so a non-null int column c gives "alter table [s].[t] add
     * [c] int NOT NULL".
     */
    public String addColumn(String schema, String tableName, BracketColumnMetadata column) {
        String sql = String.format("alter table [%s].[%s] add %s", schema, tableName, buildColumn(column));
        return sql;
    }

    /**
     * Adds every column of the set in one statement; buildColumns separates the definitions with
     * ",\n" after a single "add", and the set's own name is the table.
     */
    public String addColumn(String schema, BracketColumnSetMetadata bracketColumnSetMetadata) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(buildColumns(bracketColumnSetMetadata.getColumns()));
        String sql = String.format("alter table [%s].[%s] add  \n%s",
                schema, bracketColumnSetMetadata.getName(), sbuf);
        return sql;
    }

    /**
     * Unlike the other templates, the schema and table are placed without brackets here. The
     * column part comes from buildAlterColumn, which never carries a default.
     */
    public String alterColumn(String schema, String tableName, BracketColumnMetadata column) {
        String sql = String.format("alter table %s.%s ALTER COLUMN %s", schema, tableName, buildAlterColumn(column));
        return sql;
    }

    /**
     * The name must be the default constraint's own name, such as the default_name alias returned
     * by getTableSql, because SQL Server drops defaults as constraints.
     */
    public String dropDefaultValue(String schema, String tableName, String name) {
        String sql = String.format("ALTER TABLE [%s].[%s] DROP CONSTRAINT [%s]", schema, tableName, name);
        return sql;
    }

    /**
     * Creates the default as a separately named constraint, so it can later be removed with
     * dropDefaultValue.
     */
    public String addDefaultValue(String schema, String table, BracketColumnMetadata column) {
        Serializable dv =  column.getDefaultValue();
        StringBuilder sbuf = new StringBuilder();
        // The value is cast to String, so the stored default must be a String for this call to
        // work.
        dv = customTrim(( String ) dv, '\'');
        // String.matches needs the whole type to match, case-insensitively: char, varchar, nchar,
        // nvarchar, text and ntext get quotes. For example NVARCHAR with value abc gives 'abc',
        // while int with 5 gives 5.
        if (column.getOriginalType().matches("(?i)n?(var)?char|n?text")) {
            sbuf.append("'").append(dv).append("'");
        } else {
            sbuf.append(dv);
        }
        // The constraint name comes from random with the prefix DF; the caller does not choose it.
        String name = random("DF");
        String sql = String.format("ALTER TABLE [%s].[%s] ADD CONSTRAINT [%s] DEFAULT %s FOR [%s]", schema, table, name, sbuf, column.getName());
        return sql;
    }

    /**
     * Turns each name into " COLUMN [name]" and joins them with commas, so a and b give "DROP
     * COLUMN [a], COLUMN [b]".
     */
    public String dropColumn(String schema, String tableName, List<String> columns) {
        for (int i = 0; i < columns.size(); i++) {
            // The entries are rewritten within the passed list itself, so the caller's list holds
            // the prefixed forms after the call.
            columns.set(i," COLUMN [" + columns.get(i) + "]");
        }
        String sql = String.format("ALTER TABLE [%s].[%s] DROP %s", schema, tableName, StringUtils.join(columns,","));
        return sql;
    }

    /**
     * Emits one ALTER COLUMN statement per column, each ending in ";\n", including the last. An
     * empty column list gives an empty string. dbName is used as the schema.
     */
    public String modifyColumn(String dbName, BracketColumnSetMetadata bracketColumnSetMetadata) {
        StringBuffer sbuf = new StringBuffer();
        for (BracketColumnMetadata column : bracketColumnSetMetadata.getColumns()) {
            sbuf.append(alterColumn(dbName, bracketColumnSetMetadata.getName(), column)).append(";\n");
        }
        String sql = sbuf.toString();
        return sql;
    }

    /**
     * Emits a plain CREATE VIEW, which SQL Server rejects if the view already exists; updateView
     * is the ALTER VIEW form for an existing view.
     */
    public String createOrReplaceView(String schema, String viewName, String viewSql) {
        String sql = String.format("CREATE VIEW [%s].[%s] AS %s", schema, viewName, viewSql);
        return sql;
    }

    public String updateView(String schema, String viewName, String viewSql) {
        String sql = String.format("ALTER VIEW [%s].[%s] AS %s", schema, viewName, viewSql);
        return sql;
    }

    /**
     * TOP 1000 caps the preview at a thousand rows, in no set order.
     */
    public String selectViewData(String schema, String viewName) {
        String sql = String.format("SELECT TOP 1000 * FROM [%s].[%s]", schema, viewName);
        return sql;
    }

    public String dropView(String schema, String viewName) {
        String sql = String.format("DROP VIEW [%s].[%s]", schema, viewName);
        return sql;
    }

    /**
     * The columns are joined with ",\n" inside the parentheses. No primary key clause is added
     * here; keys go through addPrimaryKey or buildPrimaryKey.
     */
    public String getCreateTableSql(String schema, BracketColumnSetMetadata tableMetadata) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(buildColumns(tableMetadata.getColumns()));
        String sql = String.format("CREATE TABLE [%s].[%s] (\n%s)", schema, tableMetadata.getName(), sbuf);
        return sql;
    }

    /**
     * Returns one row per column of the table, ordered by column_id. The joins add computed-column
     * definitions, type schema, default constraint name and text (only objects of type 'D'),
     * identity seed and increment, and the MS_Description extended property as comment. Left joins
     * keep columns that have none of these, leaving those fields null.
     */
    public String getTableSql(String schema, String tableName) {
        String sql = String.format("SELECT OBJECT_NAME(c.object_id) AS table_name, c.name AS column_name, t.name AS type_name, (SELECT ts.name FROM sys.schemas ts WHERE ts.schema_id = t.schema_id) AS type_schema, t.is_user_defined, c.is_computed, cc.definition, cc.is_persisted, c.max_length, c.precision AS precision, c.scale, c.collation_name, c.is_nullable, c.is_rowguidcol, c.is_identity, c.is_filestream, d.default_schema, d.default_name, d.definition AS default_value, c.is_sparse, c.is_column_set, CAST(p.[value] AS nvarchar(4000)) AS comment, id.seed_value AS seed_value, id.increment_value AS increment_value, COLUMNPROPERTY(o.object_id, (SELECT TOP 1 name FROM sys.columns c WHERE c.object_id = o.object_id AND c.is_identity = 1), 'IsIdNotForRepl') AS identity_not_for_replication, CAST(OBJECTPROPERTY(d.object_id, 'IsDefaultCnst') AS bit) AS is_defaultcnst FROM sys.columns c LEFT JOIN sys.computed_columns cc ON cc.object_id = c.object_id AND cc.column_id = c.column_id LEFT JOIN sys.types t ON c.user_type_id = t.user_type_id LEFT JOIN (SELECT so.object_id, sc.name as default_schema, so.name AS default_name, dc.definition FROM sys.objects so LEFT JOIN sys.schemas sc ON sc.schema_id = so.schema_id LEFT JOIN sys.default_constraints dc ON dc.object_id = so.object_id WHERE so.type = 'D') d ON d.object_id = c.default_object_id LEFT JOIN sys.objects o ON o.object_id = c.object_id LEFT JOIN sys.schemas s ON s.schema_id = o.schema_id LEFT JOIN sys.identity_columns id ON c.object_id = id.object_id AND c.column_id = id.column_id LEFT JOIN sys.extended_properties p ON p.major_id = c.object_id AND p.minor_id = c.column_id AND p.class = 1 AND p.name = 'MS_Description' WHERE s.name = N'%s' AND o.name = N'%s' ORDER BY c.object_id ASC, c.column_id ASC ", schema, tableName);
        return sql;
    }

    /**
     * Lists ordinary indexes only: index_id > 0 drops heaps, and primary keys and unique
     * constraints are filtered out because getPrimaryKeys returns those. There is one row per
     * index column, ordered by index and key_ordinal, and sys.stats is matched by index name. Only
     * user and system tables ('U', 'S') are included.
     */
    public String showIndex(String schema, String tableName) {
        String sql = String.format("SELECT o.name AS table_name, o.type AS table_type, CAST (CASE WHEN o.is_ms_shipped = 1 THEN 1 WHEN (SELECT major_id FROM sys.extended_properties WHERE major_id = o.object_id AND minor_id = 0 AND class = 1 AND name = 'microsoft_database_tools_support') IS NOT NULL THEN 1 ELSE 0 END AS bit) AS is_system_object, o.object_id, i.name, ic.partition_ordinal, i.type_desc, i.index_id, i.is_unique, i.is_primary_key, i.is_unique_constraint, i.fill_factor, i.data_space_id, i.ignore_dup_key, stat.no_recompute, i.is_padded, i.is_disabled, i.is_hypothetical, i.allow_row_locks, i.allow_page_locks, col.name AS column_name, ic.is_descending_key, ic.key_ordinal, ic.partition_ordinal, ic.is_included_column, i.has_filter, i.filter_definition, si.spatial_index_type, sit.bounding_box_xmin, sit.bounding_box_ymin, sit.bounding_box_xmax, sit.bounding_box_ymax, sit.level_1_grid_desc, sit.level_2_grid_desc, sit.level_3_grid_desc, sit.level_4_grid_desc, sit.cells_per_object, xi.secondary_type_desc, pri.name pri_index_name, CAST(ep.value AS NVARCHAR(MAX)) comment FROM sys.indexes i LEFT JOIN sys.all_objects o ON o.object_id = i.object_id LEFT JOIN sys.schemas s ON s.schema_id = o.schema_id LEFT JOIN sys.index_columns ic ON ic.object_id = i.object_id AND ic.index_id = i.index_id LEFT JOIN sys.all_columns col ON ic.column_id = col.column_id AND ic.object_id = col.object_id LEFT JOIN sys.xml_indexes xi ON i.object_id = xi.object_id AND i.index_id = xi.index_id LEFT JOIN sys.indexes pri ON xi.object_id = pri.object_id AND xi.using_xml_index_id = pri.index_id LEFT JOIN sys.key_constraints cons ON (cons.parent_object_id = ic.object_id AND cons.unique_index_id = i.index_id) LEFT JOIN sys.extended_properties ep ON (((i.is_primary_key <> 1 AND i.is_unique_constraint <> 1 AND ep.class = 7 AND i.object_id = ep.major_id AND ep.minor_id = i.index_id) OR ((i.is_primary_key = 1 OR i.is_unique_constraint = 1) AND ep.class = 1 AND cons.object_id = ep.major_id AND ep.minor_id = 0)) AND ep.name = 'MS_Description') LEFT JOIN sys.spatial_indexes si ON i.object_id = si.object_id AND i.index_id = si.index_id LEFT JOIN sys.spatial_index_tessellations sit ON i.object_id = sit.object_id AND i.index_id = sit.index_id , sys.stats stat LEFT JOIN sys.all_objects so ON (stat.object_id = so.object_id) WHERE (i.object_id = so.object_id OR i.object_id = so.parent_object_id) AND i.name = stat.name AND i.index_id > 0 AND (i.is_primary_key = 0 AND i.is_unique_constraint = 0) AND s.name = N'%s' AND o.name = N'%s' AND o.type IN ('U', 'S') ORDER BY table_name, i.index_id, ic.key_ordinal, ic.index_column_id\n", schema, tableName);
        return sql;
    }

    /**
     * Each call returns a new handler instance.
     */
    public ResultSetHandler<BracketColumnSetMetadata> columnSetMetadataResultHandler() {
        ResultSetHandler<BracketColumnSetMetadata> columnSetResultSetHandler =
                new SQLServerColumnSetResultSetHandler();
        return columnSetResultSetHandler;
    }

    public ResultSetHandler<RowSet> getQueryDataHandler() {
        return null;
    }

    /**
     * Database listing reuses the shared SchemaHandler rather than a SQL Server specific one.
     */
    public ResultSetHandler<List<String>> showDatabasesHandler() {
        ResultSetHandler<List<String>> dataBasesHandler = new SchemaHandler();
        return dataBasesHandler;
    }

    public ResultSetHandler<List<Map<String, String>>> viewSetResultHandler() {
        // The raw ResultSetHandler type lets this handler be returned as the declared generic type
        // without a compile-time check.
        ResultSetHandler resultSetHandler = new SQLServerViewSetResultSetHandler();
        return resultSetHandler;
    }

    public ResultSetHandler<List<IndexEntity>> indexResultHandler() {
        ResultSetHandler resultSetHandler = new SQLServerIndexResultSetHandler();
        return resultSetHandler;
    }

    /**
     * IF EXISTS makes the statement succeed quietly when the table is absent.
     */
    public String getDropTableSql(String schema, String tableName) {
        String sql = String.format("DROP TABLE IF EXISTS [%s].[%s]", schema, tableName);
        return sql;
    }

    /**
     * Filters views by SCHEMA_ID of the given name and returns each view's definition, options and
     * MS_Description comment, ordered by name.
     */
    public String showViews(String schema) {
        String sql = String.format("SELECT av.name, av.object_id, av.create_date, av.modify_date, av.is_ms_shipped, av.is_replicated, av.has_replication_filter, av.has_opaque_metadata, av.with_check_option, asm.definition, asm.uses_ansi_nulls, asm.uses_quoted_identifier, asm.is_schema_bound, CAST(p.value AS NVARCHAR(MAX)) AS comment, OBJECTPROPERTY(av.object_id, 'IsIndexed') AS indexed, OBJECTPROPERTY(av.object_id, 'IsIndexable') AS indexable FROM sys.all_views av LEFT JOIN sys.all_sql_modules asm ON av.object_id = asm.object_id LEFT JOIN sys.extended_properties p ON p.major_id = av.object_id AND p.minor_id = 0 AND p.name = 'MS_Description' WHERE av.schema_id = SCHEMA_ID(N'%s') ORDER BY av.name ASC", schema);
        return sql;
    }

    public String getDropIndexSql(String schema, String tableName, String indexName) {
        String sql = String.format("DROP INDEX [%s] ON [%s].[%s]", indexName, schema, tableName);
        return sql;
    }

    /**
     * indexType is placed verbatim before INDEX, so "UNIQUE" gives CREATE UNIQUE INDEX and an
     * empty string gives a plain index. The column names are joined with commas without brackets,
     * so the caller supplies any quoting or sort order.
     */
    public String addIndex(String schema, String tableName, String indexType, String indexName, List<String> columnList) {
        String columns = StringUtils.join(columnList, ",");
        String sql = String.format("CREATE %s INDEX [%s] ON [%s].[%s] (%s)", indexType, indexName, schema, tableName, columns);
        return sql;
    }

    /**
     * Always creates a clustered key with fixed index options. The constraint name is left to SQL
     * Server, and the columns are joined unbracketed.
     */
    public String addPrimaryKey(String schema, String tableName, List<String> columns) {
        String sql = String.format("ALTER TABLE [%s].[%s] ADD PRIMARY KEY CLUSTERED (%s) WITH ( PAD_INDEX = OFF, STATISTICS_NORECOMPUTE = OFF, IGNORE_DUP_KEY = OFF, ALLOW_ROW_LOCKS = ON, ALLOW_PAGE_LOCKS = ON )", schema, tableName, StringUtils.join(columns,","));
        return sql;
    }

    /**
     * Returns both primary keys and unique constraints, one row per key column, ordered by
     * constraint name then key_ordinal. Callers tell them apart by is_primary_key or
     * constraint_type.
     */
    public String getPrimaryKeys(String schema, String tableName) {
        String sql = String.format("SELECT o.name AS table_name, i.name, co.type AS constraint_type, c.name AS column_name, ic.partition_ordinal, ic.is_descending_key, i.is_primary_key, i.is_unique_constraint, i.type_desc, i.is_disabled, i.is_padded, i.fill_factor, i.ignore_dup_key, CAST(CASE WHEN o.is_ms_shipped = 1 THEN 1 WHEN (SELECT major_id FROM sys.extended_properties WHERE major_id = o.object_id AND minor_id = 0 AND class = 1 AND name = 'microsoft_database_tools_support') IS NOT NULL THEN 1 ELSE 0 END AS bit) AS is_system_object, d.name AS data_space_name, d.type AS data_space_type, CAST(p.[value] AS nvarchar(4000)) AS comment, i.allow_row_locks, i.allow_page_locks, st.no_recompute FROM sys.indexes i LEFT JOIN sys.index_columns ic ON ic.object_id = i.object_id AND ic.index_id = i.index_id LEFT JOIN sys.columns c ON c.object_id = ic.object_id AND c.column_id = ic.column_id LEFT JOIN sys.stats st ON st.object_id = i.object_id AND st.name = i.name LEFT JOIN sys.objects co ON co.parent_object_id = i.object_id AND co.name = i.name LEFT JOIN sys.objects o ON o.object_id = i.object_id LEFT JOIN sys.schemas s ON s.schema_id = o.schema_id LEFT JOIN sys.data_spaces d on d.data_space_id = i.data_space_id LEFT JOIN sys.extended_properties p ON p.major_id = co.object_id AND p.class = 1 AND p.name = 'MS_Description' WHERE i.index_id > 0 AND (i.is_primary_key = 1 OR i.is_unique_constraint = 1) AND o.type IN ('S', 'U', 'V') AND s.name = N'%s' AND o.name = N'%s' ORDER BY i.name ASC, ic.key_ordinal ASC", schema, tableName);
        return sql;
    }

    /**
     * The same DROP CONSTRAINT form as dropDefaultValue and dropForeignKey; it needs the name
     * reported by getPrimaryKeys.
     */
    public String dropPrimaryKey(String schema, String tableName, String name) {
        String sql = String.format("ALTER TABLE [%s].[%s] DROP CONSTRAINT [%s]", schema, tableName, name);
        return sql;
    }

    /**
     * The AUTHORIZATION clause is added only when owner is non-empty, so a null owner leaves the
     * schema to the default owner.
     */
    public String addSchema(String name, String owner) {
        String sql = String.format("CREATE SCHEMA [%s]", name);
        if (StringUtils.isNotEmpty(owner)) {
            sql += String.format(" AUTHORIZATION [%s]", owner);
        }
        return sql;
    }

    /**
     * SQL Server refuses to drop a schema that still contains objects.
     */
    public String dropSchema(String name) {
        String sql = String.format("DROP SCHEMA [%s]", name);
        return sql;
    }

    /**
     * Joining with "],[" inside the template's brackets quotes each name, so a and b become
     * [a],[b]. The constraint name comes from random with prefix fk.
     */
    public String addForeignKey(String schema, String tableName, List<String> column
            , String foreignSchema, String foreignTableName, List<String> foreignColumn
            , String onDelete, String onUpdate) {
        String sql = String.format("ALTER TABLE [%s].[%s] ADD CONSTRAINT [%s] FOREIGN KEY ([%s]) REFERENCES [%s].[%s] ([%s])", schema, tableName, random("fk"), StringUtils.join(column, "],["), foreignSchema, foreignTableName, StringUtils.join(foreignColumn, "],["));
        // ON UPDATE is always written before ON DELETE, whatever the argument order, and an empty
        // action leaves its clause out.
        if (StringUtils.isNotEmpty(onUpdate)) {
            sql += " ON UPDATE " + onUpdate;
        }
        if (StringUtils.isNotEmpty(onDelete)) {
            sql += " ON DELETE " + onDelete;
        }
        return sql;
    }

    public String dropForeignKey(String schema, String tableName, String foreignKeyName) {
        String sql = String.format("ALTER TABLE [%s].[%s] DROP CONSTRAINT [%s]", schema, tableName, foreignKeyName);
        return sql;
    }

    /**
     * Returns one row per column pair of each foreign key on the given user table. The inner join
     * drops tables with no foreign keys. Referenced schema and table are resolved by object id,
     * and rows are ordered by key object id.
     */
    public String showForeignKey(String schema, String tableName) {
        String sql = String.format("SELECT t.name AS table_name, f.name, co.type AS constraint_type, t.name AS parent_table, t.type AS parent_table_type, f.referenced_schema, f.referenced_table, f.is_disabled, f.is_not_for_replication, f.comment, f.delete_referential_action, f.update_referential_action, f.parent_column, f.referenced_column FROM (SELECT o.name, o.object_id, o.type FROM sys.all_objects o LEFT JOIN sys.schemas s ON s.schema_id = o.schema_id WHERE s.name = N'%s' AND o.name = N'%s' AND o.type = 'U' ) t INNER JOIN (SELECT fk.object_id, fk.parent_object_id, fk.name, OBJECT_SCHEMA_NAME(fk.referenced_object_id) AS referenced_schema, OBJECT_NAME(fk.referenced_object_id) AS referenced_table, fk.is_disabled, fk.is_not_for_replication, fk.delete_referential_action, fk.update_referential_action, fc.parent_column, CAST(p.[value] AS nvarchar(4000)) AS comment, fc.referenced_column FROM sys.foreign_keys fk LEFT JOIN (SELECT fkc.constraint_object_id, pc.name AS parent_column, rc.name AS referenced_column FROM sys.foreign_key_columns fkc LEFT JOIN sys.all_columns pc ON pc.object_id = fkc.parent_object_id AND pc.column_id = fkc.parent_column_id LEFT JOIN sys.all_columns rc ON rc.object_id = fkc.referenced_object_id AND rc.column_id = fkc.referenced_column_id) fc ON fc.constraint_object_id = fk.object_id LEFT JOIN sys.extended_properties p ON p.major_id = fk.object_id AND p.minor_id = 0 AND p.name = 'MS_Description' ) f ON f.parent_object_id = t.object_id LEFT JOIN sys.objects co ON co.object_id = f.object_id ORDER BY t.object_id ASC, f.object_id ASC", schema, tableName);
        return sql;
    }

    /**
     * Lists every schema in the database with no filter, ordered by name; only the name is
     * selected.
     */
    public String showSchemas() {
        String sql = "SELECT s.name AS name FROM sys.schemas s LEFT JOIN sys.database_principals dp ON dp.principal_id = s.principal_id LEFT JOIN sys.extended_properties p ON p.class = 3 AND p.major_id = s.schema_id AND p.minor_id = 0 AND p.name = 'MS_Description' ORDER BY s.name ASC";
        return sql;
    }

    /**
     * Joins column definitions with ",\n" and no separator before the first. An empty list gives
     * an empty string.
     */
    protected String buildColumns(List<BracketColumnMetadata> columnMetadatas) {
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
     * Shares the type and size rules of buildColumn, but leaves out the default and always states
     * nullability, writing " NULL " when the column is nullable.
     */
    protected String buildAlterColumn(BracketColumnMetadata columnMetadata) {

        StringBuffer sbuf = new StringBuffer();
        sbuf.append("[" + columnMetadata.getName() + "]");
        sbuf.append(" ");

        // Null precision or scale becomes -1, so both size checks below treat a missing value like
        // zero.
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
        // The comparison is case-sensitive: only the exact spelling DATETIME skips the size
        // suffix. For example decimal with precision 10 and scale 2 gives decimal(10,2), and
        // precision 50 with scale 0 gives varchar(50).
        if (!"DATETIME".equals(type)) {
            if (precision > 0) {
                type += "(" + precision;
                if (scale > 0) {
                    type += ("," + scale);
                }
                type += ")";
            }
        }
        sbuf.append(type);


        if (!columnMetadata.isNullable()) {
            sbuf.append(" NOT NULL");
        } else {
            sbuf.append(" NULL ");
        }
        return sbuf.toString();
    }

    /**
     * Builds "[name] type(size) DEFAULT value NOT NULL" for CREATE TABLE and ADD. Parts whose data
     * is absent are left out.
     */
    protected String buildColumn(BracketColumnMetadata columnMetadata) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("[" + columnMetadata.getName() + "]");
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
        // The same sizing as buildAlterColumn: a positive precision adds "(p", a positive scale
        // adds ",s", and the exact spelling DATETIME never gets a suffix.
        if (!"DATETIME".equals(type)) {
            if (precision > 0) {
                type += "(" + precision;
                if (scale > 0) {
                    type += ("," + scale);
                }
                type += ")";
            }
        }
        sbuf.append(type);


        Serializable dv = columnMetadata.getDefaultValue();
        // A null default or one whose text is empty writes no DEFAULT clause at all, so these
        // columns get no default.
        if (dv != null && StringUtils.isNotEmpty(dv.toString())) {
            dv = customTrim(( String ) dv, '\'');
            sbuf.append(" DEFAULT ");
            // Text types get single quotes around the value passed through customTrim, and other
            // types take it unquoted. For example varchar with x gives DEFAULT 'x'.
            if(columnMetadata.getOriginalType().matches("(?i)n?(var)?char|n?text")){
                sbuf.append('\'').append(dv).append('\'');
            }else{
                sbuf.append(dv);
            }
        }

        // Nullable columns get no NULL keyword here, unlike buildAlterColumn.
        if (!columnMetadata.isNullable()) {
            sbuf.append(" NOT NULL");
        }
        return sbuf.toString();
    }

    /**
     * Keys are joined unbracketed, so a and b give "PRIMARY KEY (a,b)".
     */
    protected String buildPrimaryKey(List<String> keySequence) {
        String key = StringUtils.join(keySequence, ",");
        return String.format("PRIMARY KEY (%s)", key);
    }

    /**
     * Pairs with getPrimaryKeys; a new handler is created on each call.
     */
    public ResultSetHandler<PrimaryKeyEntity> primaryKeysHandler() {
        ResultSetHandler<PrimaryKeyEntity> keysHandler =
                new SQLServerPrimaryKeysResultSetHandler();
        return keysHandler;
    }

    /**
     * Pairs with showForeignKey; a new handler is created on each call.
     */
    public ResultSetHandler<List<RestraintEntity>> foreignHandler() {
        ResultSetHandler<List<RestraintEntity>> keysHandler =
                new SQLServerForeignKeysResultSetHandler();
        return keysHandler;
    }
}
