// Stand-in for the maker's moql Elasticsearch querier: turns a SELECT into a _search request sent through the bound RestClient.
package org.gardavan.moql.querier.es;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.gardavan.moql.RecordSet;
import org.gardavan.moql.operand.OperandContextArrayList;
import org.gardavan.moql.querier.SelectStatement;

public class EsDataQuerier {

    public static final String PROP_INDEX_NAME_MAPPINGS = "indexNameMappings";

    protected RestClient restClient;

    protected Gson gson = new Gson();

    public void bind(RestClient restClient) {
        this.restClient = restClient;
    }

    public RecordSet query(String sql, Properties properties) throws IOException {
        SelectStatement statement = SelectStatement.parse(sql);
        String index = statement.getTable();
        Properties mappings = properties == null ? null : (Properties) properties.get(PROP_INDEX_NAME_MAPPINGS);
        if (mappings != null && mappings.getProperty(index) != null) {
            index = mappings.getProperty(index);
        }
        JsonObject body = new JsonObject();
        body.addProperty("from", statement.getOffset());
        body.addProperty("size", statement.getLimit() >= 0 ? statement.getLimit() : 10000);
        if (!statement.getColumns().isEmpty()) {
            body.add("_source", gson.toJsonTree(statement.getColumns().values()));
        }
        JsonArray filter = new JsonArray();
        JsonArray mustNot = new JsonArray();
        for (SelectStatement.Condition condition : statement.getConditions()) {
            String column = condition.getColumn();
            JsonElement value = gson.toJsonTree(condition.getValues().get(0));
            switch (condition.getOperator()) {
                case "=": filter.add(clause("match_phrase", column, value)); break;
                case "!=": mustNot.add(clause("match_phrase", column, value)); break;
                case "in": filter.add(clause("terms", column, gson.toJsonTree(condition.getValues()))); break;
                case "like": filter.add(clause("wildcard", column,
                        gson.toJsonTree(value.getAsString().replace('%', '*').replace('_', '?')))); break;
                default:
                    JsonObject range = new JsonObject();
                    range.add(condition.getOperator().replace(">=", "gte").replace("<=", "lte")
                            .replace(">", "gt").replace("<", "lt"), value);
                    filter.add(clause("range", column, range));
            }
        }
        JsonObject bool = new JsonObject();
        bool.add("filter", filter);
        bool.add("must_not", mustNot);
        JsonObject query = new JsonObject();
        query.add("bool", bool);
        body.add("query", query);

        Request request = new Request("POST", "/" + index + "/_search");
        request.setJsonEntity(body.toString());
        Response response = restClient.performRequest(request);
        JsonObject result = JsonParser.parseString(EntityUtils.toString(response.getEntity())).getAsJsonObject();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonElement hit : result.getAsJsonObject("hits").getAsJsonArray("hits")) {
            JsonElement source = hit.getAsJsonObject().get("_source");
            rows.add(source == null ? new LinkedHashMap<>() : (Map<String, Object>) toValue(source));
        }
        return statement.toRecordSet(rows);
    }

    protected JsonObject clause(String type, String column, JsonElement value) {
        JsonObject field = new JsonObject();
        field.add(column, value);
        JsonObject clause = new JsonObject();
        clause.add(type, field);
        return clause;
    }

    /** JSON to plain values: objects to maps, arrays to OperandContextArrayList, numbers to Long or Double. */
    protected Object toValue(JsonElement element) {
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            element.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toValue(e.getValue())));
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            element.getAsJsonArray().forEach(e -> list.add(toValue(e)));
            return new OperandContextArrayList(list);
        }
        if (element.isJsonNull()) {
            return null;
        }
        if (element.getAsJsonPrimitive().isNumber()) {
            String text = element.getAsString();
            return text.contains(".") || text.contains("e") || text.contains("E")
                    ? (Object) element.getAsDouble() : (Object) element.getAsLong();
        }
        return element.getAsJsonPrimitive().isBoolean() ? (Object) element.getAsBoolean() : element.getAsString();
    }
}
