// Stand-in for the maker's moql MongoDB querier: runs a SELECT on database.collection through the bound MongoClient.
package org.gardavan.moql.querier.mongodb;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.model.Filters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.gardavan.moql.RecordSet;
import org.gardavan.moql.querier.SelectStatement;

public class MongoDBQuerier {

    protected MongoClient mongoClient;

    public MongoDBQuerier(MongoClient mongoClient) {
        this.mongoClient = mongoClient;
    }

    public RecordSet query(String sql) throws IOException {
        SelectStatement statement = SelectStatement.parse(sql);
        String table = statement.getTable();
        int dot = table.indexOf('.');
        if (dot < 0) {
            throw new IOException(String.format("Name the collection as 'database.collection': '%s'", table));
        }
        List<Bson> filters = new ArrayList<>();
        for (SelectStatement.Condition condition : statement.getConditions()) {
            String column = condition.getColumn();
            Object value = condition.getValues().get(0);
            switch (condition.getOperator()) {
                case "=": filters.add(Filters.eq(column, value)); break;
                case "!=": filters.add(Filters.ne(column, value)); break;
                case ">": filters.add(Filters.gt(column, value)); break;
                case ">=": filters.add(Filters.gte(column, value)); break;
                case "<": filters.add(Filters.lt(column, value)); break;
                case "<=": filters.add(Filters.lte(column, value)); break;
                case "in": filters.add(Filters.in(column, condition.getValues())); break;
                default: filters.add(Filters.regex(column, "^" + value.toString().replace("%", ".*").replace("_", ".") + "$"));
            }
        }
        FindIterable<Document> documents = mongoClient.getDatabase(table.substring(0, dot))
                .getCollection(table.substring(dot + 1))
                .find(filters.isEmpty() ? new Document() : Filters.and(filters)).skip(statement.getOffset());
        if (statement.getLimit() >= 0) {
            documents.limit(statement.getLimit());
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Document document : documents) {
            rows.add(document);
        }
        return statement.toRecordSet(rows);
    }
}
