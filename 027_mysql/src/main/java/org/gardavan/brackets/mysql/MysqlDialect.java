/*
 * MySQL statement text for column changes, indexes, databases and primary keys, each built with
 * String.format from unquoted names.
 */
package org.gardavan.brackets.mysql;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.rdb.dialect.CommonRdbDialect;

public class MysqlDialect extends CommonRdbDialect {

    public String alterColumn(String schema, String tableName, BracketColumnMetadata column) {
        String sql = String.format("alter table %s.%s MODIFY COLUMN %s", schema, tableName, buildColumn(column));
        return sql;
    }

    public String addIndex(String schema, String tableName, String indexType, String indexMethod, String indexName,
                           List<String> columnsList) {
        String columns = StringUtils.join(columnsList, ",");
        // A null, empty or "normal" type becomes "", so plain indexes read "add  index" and the
        // later checks never see null; UNIQUE, FULLTEXT and SPATIAL stay in the text.
        if (StringUtils.isEmpty(indexType) || indexType.equalsIgnoreCase("normal")) {
            indexType = "";
        }
        String using = "";
        // USING is added only when a method is given and the type is neither FULLTEXT nor SPATIAL.
        // For example, type UNIQUE, method BTREE, index ix on columns a and b in s.t gives "alter
        // table s.t add UNIQUE index ix(a,b) USING BTREE".
        if (StringUtils.isNotEmpty(indexMethod) && !indexType.equalsIgnoreCase("FULLTEXT")
                && !indexType.equalsIgnoreCase("SPATIAL")) {
            using = "USING " + indexMethod;
        }
        String sql = String.format("alter table %s.%s add %s index %s(%s) %s", schema, tableName, indexType, indexName,
                columns, using);
        return sql;
    }

    public String addSchema(String name) {
        return String.format("CREATE DATABASE %s", name);
    }

    public String dropSchema(String name) {
        return String.format("DROP DATABASE %s", name);
    }

    @Override
    public String dropPrimaryKey(String schema, String tableName) {
        String sql = String.format("ALTER TABLE %s.%s DROP PRIMARY KEY", schema, tableName);
        return sql;
    }
}
