// Stand-in for the maker's base library: a unit that holds its tags in a map (written by Gson as a plain JSON object).
package org.gardavan.base.lang;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.internal.LazilyParsedNumber;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.gardavan.base.interfaces.Tagable;

public class TaggerUnit<T> implements Tagable<T>, Serializable {
    private static final long serialVersionUID = 1L;

    @JsonAdapter(TagsAdapter.class)
    protected Map<String, T> tags = new LinkedHashMap<String, T>();

    public TaggerUnit() {
    }

    @Override
    public T addTag(String key, T value) {
        return tags.put(key, value);
    }

    @Override
    public T removeTag(String key) {
        return tags.remove(key);
    }

    @Override
    public T getTag(String key) {
        return tags.get(key);
    }

    @Override
    public Map<String, T> getAllTags() {
        return tags;
    }

    public void setTags(Map<String, T> tags) {
        this.tags = new LinkedHashMap<String, T>(tags);
    }

    /** Tags are plain values (strings, numbers, booleans): written and read back as such. */
    public static class TagsAdapter extends TypeAdapter<Map<String, Object>> {
        @Override
        public void write(JsonWriter out, Map<String, Object> tags) throws IOException {
            out.beginObject();
            for (Map.Entry<String, Object> entry : tags.entrySet()) {
                out.name(entry.getKey());
                Object value = entry.getValue();
                if (value == null) {
                    out.nullValue();
                } else if (value instanceof Number) {
                    out.value((Number) value);
                } else if (value instanceof Boolean) {
                    out.value((Boolean) value);
                } else {
                    out.value(value.toString());
                }
            }
            out.endObject();
        }

        @Override
        public Map<String, Object> read(JsonReader in) throws IOException {
            Map<String, Object> tags = new LinkedHashMap<String, Object>();
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                JsonToken token = in.peek();
                if (token == JsonToken.NUMBER) {
                    LazilyParsedNumber number = new LazilyParsedNumber(in.nextString());
                    tags.put(name, number.toString().matches("-?\\d+") ? (Object) number.longValue()
                            : (Object) number.doubleValue());
                } else if (token == JsonToken.BOOLEAN) {
                    tags.put(name, in.nextBoolean());
                } else if (token == JsonToken.NULL) {
                    in.nextNull();
                } else {
                    tags.put(name, in.nextString());
                }
            }
            in.endObject();
            return tags;
        }
    }
}
