// Stand-in for the maker's botu rule engine: a rule is the dotted path of a list in the entities;
// each item of that list gives one row of the first schema, its fields read by name.
package org.gardavan.botu.engine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.gardavan.botu.BotuListener;
import org.gardavan.botu.operand.factory.BotuProcessOperandFactory;
import org.gardavan.datax.serialization.FieldSerializationMetadata;
import org.gardavan.datax.serialization.SerializationSchema;
import org.gardavan.moql.EntityMap;

public class BotuEngine {

    protected String[] path;

    protected SerializationSchema schema;

    protected List<BotuListener> listeners = new LinkedList<BotuListener>();

    public BotuEngine(InputStream script, BotuProcessOperandFactory operandFactory) {
        try {
            path = IOUtils.toString(script, StandardCharsets.UTF_8).trim().split("\\.");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        schema = operandFactory.getSchemas().get(0);
    }

    public void addBotuListener(BotuListener listener) {
        listeners.add(listener);
    }

    public String getName() {
        return schema.getName();
    }

    public void parse(EntityMap entityMap) {
        Object list = entityMap.getEntity(path[0]);
        for (int i = 1; i < path.length; i++) {
            list = member(list, path[i]);
        }
        for (Object item : items(list)) {
            Object[] row = new Object[schema.getFields().size() + 1];
            row[0] = schema.getName();
            for (FieldSerializationMetadata field : schema.getFields()) {
                row[field.getIndex() + 1] = value(member(item, field.getName()));
            }
            for (BotuListener listener : listeners) {
                listener.onData(row);
            }
        }
    }

    protected Object member(Object object, String name) {
        if (object instanceof Map) {
            return ((Map<?, ?>) object).get(name);
        }
        if (object instanceof JsonObject) {
            return ((JsonObject) object).get(name);
        }
        return null;
    }

    protected Iterable<?> items(Object list) {
        if (list instanceof JsonArray || list instanceof Iterable) {
            return (Iterable<?>) list;
        }
        return list == null ? Collections.emptyList() : Collections.singletonList(list);
    }

    protected Object value(Object object) {
        if (!(object instanceof JsonElement) || ((JsonElement) object).isJsonNull()) {
            return object instanceof JsonElement ? null : object;
        }
        if (!((JsonElement) object).isJsonPrimitive()) {
            return object.toString();
        }
        JsonPrimitive primitive = (JsonPrimitive) object;
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        return primitive.isNumber() ? primitive.getAsBigDecimal() : primitive.getAsString();
    }
}
