// Stand-in for the maker's moql Milvus querier: runs a SELECT on a loaded collection through the bound MilvusServiceClient.
package org.gardavan.moql.querier.milvus;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.QueryResults;
import io.milvus.param.R;
import io.milvus.param.dml.QueryParam;
import io.milvus.response.QueryResultsWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.gardavan.moql.RecordSet;
import org.gardavan.moql.querier.SelectStatement;

public class MilvusQuerier {

    /** The most rows one Milvus query returns; a query without a filter must name a limit. */
    private static final long MAX_ROWS = 16384L;

    protected MilvusServiceClient milvusClient;

    public MilvusQuerier(MilvusServiceClient milvusClient) {
        this.milvusClient = milvusClient;
    }

    public RecordSet query(String sql) throws IOException {
        SelectStatement statement = SelectStatement.parse(sql);
        List<String> filters = new ArrayList<>();
        for (SelectStatement.Condition condition : statement.getConditions()) {
            String operator = condition.getOperator();
            String values = condition.getValues().stream().map(MilvusQuerier::literal).collect(Collectors.joining(", "));
            if (operator.equals("in")) {
                filters.add(String.format("%s in [%s]", condition.getColumn(), values));
            } else {
                filters.add(String.format("%s %s %s", condition.getColumn(),
                        operator.equals("=") ? "==" : operator, values));
            }
        }
        QueryParam.Builder builder = QueryParam.newBuilder()
                .withCollectionName(statement.getTable())
                .withOutFields(statement.getColumns().isEmpty() ? Collections.singletonList("*")
                        : new ArrayList<>(statement.getColumns().values()))
                .withExpr(String.join(" && ", filters))
                .withOffset((long) statement.getOffset());
        if (statement.getLimit() >= 0 || filters.isEmpty()) {
            builder.withLimit(statement.getLimit() >= 0 ? statement.getLimit() : MAX_ROWS);
        }
        R<QueryResults> response = milvusClient.query(builder.build());
        if (response.getException() != null) {
            throw new IOException(response.getException());
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (QueryResultsWrapper.RowRecord record : new QueryResultsWrapper(response.getData()).getRowRecords()) {
            Map<String, Object> row = new LinkedHashMap<>();
            Map<String, Object> values = record.getFieldValues();
            response.getData().getOutputFieldsList().stream().filter(values::containsKey)
                    .forEach(field -> row.put(field, values.get(field)));
            row.putAll(values);
            rows.add(row);
        }
        return statement.toRecordSet(rows);
    }

    private static String literal(Object value) {
        return value instanceof String ? '"' + value.toString().replace("\"", "\\\"") + '"' : String.valueOf(value);
    }
}
