// Stand-in for the maker's moql library: the plain SELECT that the queriers run (columns, one table, AND-ed filters, limit).
package org.gardavan.moql.querier;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.moql.ColumnDefinition;
import org.gardavan.moql.RecordSet;
import org.gardavan.moql.RecordSetDefinition;

public class SelectStatement {

    private static final Pattern SELECT = Pattern.compile("^select\\s+(.+?)\\s+from\\s+([\\w.`\"$-]+)"
            + "(?:\\s+(?:as\\s+)?(?!where\\b|limit\\b)(\\w+))?(?:\\s+where\\s+(.+?))?"
            + "(?:\\s+limit\\s+(\\d+)(?:\\s*,\\s*(\\d+))?)?\\s*;?$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern CONDITION = Pattern.compile("^([\\w.$`\"]+)\\s*(=|!=|<>|>=|<=|>|<|\\s+in\\s+|\\s+like\\s+)\\s*(.+)$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Selected columns: name to the expression selected; empty when the statement selects all (*). */
    private final Map<String, String> columns = new LinkedHashMap<>();

    private String table;

    private final List<Condition> conditions = new ArrayList<>();

    private int offset;

    private int limit = -1;

    public static SelectStatement parse(String sql) {
        Matcher m = SELECT.matcher(sql.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported statement: " + sql);
        }
        SelectStatement statement = new SelectStatement();
        String alias = m.group(3);
        for (String column : m.group(1).split(",")) {
            String[] parts = column.trim().split("(?i)\\s+(as\\s+)?");
            String expr = unquote(stripAlias(parts[0], alias));
            if (!expr.equals("*")) {
                statement.columns.put(parts.length > 1 ? unquote(parts[parts.length - 1]) : expr, expr);
            }
        }
        statement.table = unquote(m.group(2));
        if (m.group(4) != null) {
            for (String condition : m.group(4).split("(?i)\\s+and\\s+")) {
                Matcher c = CONDITION.matcher(condition.trim());
                if (!c.matches()) {
                    throw new IllegalArgumentException("Unsupported condition: " + condition);
                }
                String operator = c.group(2).trim().toLowerCase();
                List<Object> values = new ArrayList<>();
                String value = c.group(3).trim();
                if (operator.equals("in")) {
                    for (String v : value.replaceAll("^\\(|\\)$", "").split(",")) {
                        values.add(toValue(v.trim()));
                    }
                } else {
                    values.add(toValue(value));
                }
                statement.conditions.add(new Condition(unquote(stripAlias(c.group(1), alias)),
                        operator.equals("<>") ? "!=" : operator, values));
            }
        }
        if (m.group(6) != null) {
            statement.offset = Integer.parseInt(m.group(5));
            statement.limit = Integer.parseInt(m.group(6));
        } else if (m.group(5) != null) {
            statement.limit = Integer.parseInt(m.group(5));
        }
        return statement;
    }

    private static String stripAlias(String name, String alias) {
        return alias != null && name.startsWith(alias + ".") ? name.substring(alias.length() + 1) : name;
    }

    private static String unquote(String name) {
        return name.replaceAll("^[`\"]|[`\"]$", "");
    }

    private static Object toValue(String text) {
        if (text.length() > 1 && (text.startsWith("'") || text.startsWith("\""))) {
            return text.substring(1, text.length() - 1);
        }
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.valueOf(text);
        }
        try {
            return text.contains(".") ? (Object) Double.valueOf(text) : (Object) Long.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    /** The selected columns of the rows found, in the order selected; for * every field the rows hold. */
    public RecordSet toRecordSet(List<Map<String, Object>> rows) {
        Map<String, String> selected = new LinkedHashMap<>(columns);
        if (selected.isEmpty()) {
            LinkedHashSet<String> names = new LinkedHashSet<>();
            rows.forEach(row -> names.addAll(row.keySet()));
            names.forEach(name -> selected.put(name, name));
        }
        RecordSetDefinition definition = new RecordSetDefinition();
        selected.forEach((name, expr) -> definition.getColumns().add(new ColumnDefinition(name, expr)));
        RecordSet recordSet = new RecordSet(definition);
        for (Map<String, Object> row : rows) {
            recordSet.getRecords().add(selected.values().stream().map(row::get).toArray());
        }
        return recordSet;
    }

    public Map<String, String> getColumns() {
        return columns;
    }

    public String getTable() {
        return table;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public static class Condition {
        private final String column;
        private final String operator;
        private final List<Object> values;

        public Condition(String column, String operator, List<Object> values) {
            this.column = column;
            this.operator = operator;
            this.values = values;
        }

        public String getColumn() {
            return column;
        }

        /** One of =, !=, >, >=, <, <=, in, like. */
        public String getOperator() {
            return operator;
        }

        public List<Object> getValues() {
            return values;
        }
    }
}
