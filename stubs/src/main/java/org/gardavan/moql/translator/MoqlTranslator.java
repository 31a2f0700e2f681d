// Stand-in for the maker's moql query engine (an engine, not rebuilt): renders a statement with the dialect's identifier quotes.
package org.gardavan.moql.translator;

import org.gardavan.moql.MoqlException;
import org.gardavan.moql.SelectorDefinition;
import org.gardavan.moql.sql.SqlDialectType;

public abstract class MoqlTranslator {

    public static String translateMetadata2Sql(SelectorDefinition selectorDefinition, SqlDialectType dialectType)
            throws MoqlException {
        if (selectorDefinition == null || dialectType == null) {
            throw new MoqlException("The selector or the dialect is null!");
        }
        String sql = selectorDefinition.getStatement();
        StringBuilder sb = new StringBuilder(sql.length());
        char literal = 0;
        for (char c : sql.toCharArray()) {
            if (literal == 0 && (c == '\'')) {
                literal = c;
            } else if (literal == c) {
                literal = 0;
            } else if (literal == 0 && (c == '`' || c == '"')) {
                c = dialectType.getQuote();
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
