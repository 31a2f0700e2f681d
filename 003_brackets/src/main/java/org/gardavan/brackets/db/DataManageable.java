/*
 * Query and SQL conversion hooks for a data source: both query methods return null unless
 * overridden, while the defaults convert between SQL text and the MOQL selector tree.
 */
package org.gardavan.brackets.db;

import java.io.IOException;

import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.SelectorDefinition;
import org.gardavan.moql.parser.MoqlParser;
import org.gardavan.moql.sql.SqlDialectType;
import org.gardavan.moql.translator.MoqlTranslator;

public interface DataManageable {

    public default PlRowSet queryBySql(String sql)
            throws BracketException, IOException {
        return null;
    }

    public default PlRowSet queryBySql(String sql, int limit)
            throws BracketException, IOException {
        return null;
    }

    /**
     * Translation always targets the MySQL dialect, and a MoqlException yields an empty string
     * rather than an error.
     */
    public default String toSql(SelectorDefinition selectorDefinition) {
        String sql = "";
        try {
            return MoqlTranslator.translateMetadata2Sql(selectorDefinition,
                    SqlDialectType.MYSQL);
        } catch (MoqlException e) {
            return sql;
        }
    }

    /**
     * Parse failures surface as an unchecked BracketRuntimeException wrapping the MoqlException.
     */
    public default SelectorDefinition toSyntaxTree(String sql) {
        try {
            SelectorDefinition selectorDefinition = MoqlParser.parseMoql(sql);
            return selectorDefinition;
        } catch (MoqlException e) {
            throw new BracketRuntimeException(e);
        }
    }

}
