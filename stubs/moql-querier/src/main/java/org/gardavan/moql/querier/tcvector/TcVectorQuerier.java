// Stand-in for the maker's moql Tencent VectorDB querier: runs a SELECT on database.collection through the bound VectorDBClient.
package org.gardavan.moql.querier.tcvector;

import com.tencent.tcvectordb.client.VectorDBClient;
import com.tencent.tcvectordb.model.DocField;
import com.tencent.tcvectordb.model.Document;
import com.tencent.tcvectordb.model.param.dml.Filter;
import com.tencent.tcvectordb.model.param.dml.QueryParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.gardavan.moql.RecordSet;
import org.gardavan.moql.querier.SelectStatement;

public class TcVectorQuerier {

    protected VectorDBClient vectorDBClient;

    public TcVectorQuerier(VectorDBClient vectorDBClient) {
        this.vectorDBClient = vectorDBClient;
    }

    public RecordSet query(String sql) throws IOException {
        SelectStatement statement = SelectStatement.parse(sql);
        String table = statement.getTable();
        int dot = table.indexOf('.');
        if (dot < 0) {
            throw new IOException(String.format("Name the collection as 'database.collection': '%s'", table));
        }
        QueryParam.Builder builder = QueryParam.newBuilder();
        List<String> filters = new ArrayList<>();
        for (SelectStatement.Condition condition : statement.getConditions()) {
            String operator = condition.getOperator();
            List<String> values = condition.getValues().stream().map(TcVectorQuerier::literal).collect(Collectors.toList());
            if (condition.getColumn().equals("id") && (operator.equals("=") || operator.equals("in"))) {
                condition.getValues().forEach(id -> builder.addDocumentId(id.toString()));
            } else if (operator.equals("in")) {
                filters.add(String.format("%s in (%s)", condition.getColumn(), String.join(", ", values)));
            } else {
                filters.add(String.format("%s %s %s", condition.getColumn(), operator, values.get(0)));
            }
        }
        if (!filters.isEmpty()) {
            builder.withFilter(new Filter(String.join(" and ", filters)));
        }
        List<String> columns = new ArrayList<>(statement.getColumns().values());
        boolean retrieveVector = columns.isEmpty() || columns.contains("vector");
        builder.withOutputFields(columns).withRetrieveVector(retrieveVector)
                .withOffset(statement.getOffset());
        if (statement.getLimit() >= 0) {
            builder.withLimit(statement.getLimit());
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Document document : vectorDBClient.database(table.substring(0, dot))
                .collection(table.substring(dot + 1)).query(builder.build())) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", document.getId());
            if (retrieveVector) {
                row.put("vector", document.getVector());
            }
            for (DocField field : document.getDocFields()) {
                row.put(field.getName(), field.getValue());
            }
            rows.add(row);
        }
        return statement.toRecordSet(rows);
    }

    private static String literal(Object value) {
        return value instanceof String ? '"' + value.toString().replace("\"", "\\\"") + '"' : String.valueOf(value);
    }
}
