/*
 * Converts column-set metadata between the bracket types and the general types, and reads and
 * writes bracket column sets as JSON with Gson. The two conversion directions differ:
 * toColumnSetMetadata copies the column tree recursively and requires a type on every column,
 * while toBracketColumnSetMetadata keeps the set name and copies only the top-level list through
 * the bracket constructor. JSON reading goes through the nested deserializer, which rebuilds each
 * column, its tags, children and data type by hand, recursing for child columns and nested types;
 * writing uses Gson's default field-based output.
 */
package org.gardavan.brackets.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeName;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.base.types.TypeField;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;

public class BracketColumnSetMetadataUtils {

    public static ColumnSetMetadata toColumnSetMetadata(BracketColumnSetMetadata bracketColumnSetMetadata) {
        // The result is always named "/"; the source set's name is not carried over.
        ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata("/");
        columnSetMetadata.setColumns(toColumnMetadatas(bracketColumnSetMetadata.getColumns()));
        return columnSetMetadata;
    }

    /**
     * Walks the tree depth first, copying each column with the GeneralColumnMetadata copy
     * constructor and then replacing its children with recursively converted copies, so the output
     * list keeps the input order and size.
     */
    private static List<ColumnMetadata> toColumnMetadatas(List<? extends ColumnMetadata> bracketColumns) {
        List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>(bracketColumns.size());
        for (ColumnMetadata bracketColumn : bracketColumns) {
            // Rejects a column whose original type is null or empty; the message says null in both
            // cases, and one such column anywhere in the tree aborts the whole conversion.
            if (StringUtils.isEmpty(bracketColumn.getOriginalType())) {
                throw new IllegalArgumentException("The type is null!");
            }
            ColumnMetadata column = new GeneralColumnMetadata(
                    bracketColumn);
            // Null or empty child lists are skipped, leaving whatever child list the copy
            // constructor set.
            if (bracketColumn.getChildColumns() != null
                    && bracketColumn.getChildColumns().size() > 0) {
                column.setChildColumns(toColumnMetadatas(bracketColumn.getChildColumns()));
            }
            columns.add(column);
        }
        return columns;
    }


    public static BracketColumnSetMetadata toBracketColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        BracketColumnSetMetadata bracketColumnSetMetadata = new BracketColumnSetMetadata(columnSetMetadata.getName());
        // Only the top-level list is iterated here; any child handling is left to the
        // BracketColumnMetadata constructor.
        List<BracketColumnMetadata> columns = toBracketColumnMetadatas(columnSetMetadata.getColumns());
        bracketColumnSetMetadata.setColumns(columns);
        return bracketColumnSetMetadata;
    }

    private static List<BracketColumnMetadata> toBracketColumnMetadatas(List<ColumnMetadata> columnMetadatas) {
        List<BracketColumnMetadata> columns = new LinkedList<BracketColumnMetadata>();
        for (ColumnMetadata columnMetadata : columnMetadatas) {
            columns.add(new BracketColumnMetadata(columnMetadata));
        }
        return columns;
    }

    public static BracketColumnSetMetadata fromString(String json) {
        // Registering a type-hierarchy adapter makes Gson use the custom deserializer for every
        // BracketColumnMetadata, including subclasses, instead of reflective field mapping.
        Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(BracketColumnMetadata.class,
                new BracketColumnMetadataDeserializer()).create();
        return gson.fromJson(json, BracketColumnSetMetadata.class);
    }

    public static String toString(BracketColumnSetMetadata columnSetMetadata) {
        // No adapter is registered for writing, so the output keys come from the field names of
        // the metadata classes, pretty-printed.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(columnSetMetadata);
    }

    public static class BracketColumnMetadataDeserializer implements JsonDeserializer<BracketColumnMetadata> {
        @Override
        public BracketColumnMetadata deserialize(JsonElement jsonElement,
                                                 Type type,
                                                 JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException {
            // Ignores the requested type and the context and builds the column from the raw JSON
            // tree.
            return createBracketColumnMetadata(jsonElement);
        }

        /**
         * Expects an object with "name", "type", "nullable" and "tags" present; a missing one
         * fails with a NullPointerException and a wrong JSON kind with a ClassCastException, while
         * "childColumns" and "jsonProps" are optional.
         */
        protected BracketColumnMetadata createBracketColumnMetadata(JsonElement jsonElement) {
            BracketColumnMetadata columnMetadata = new BracketColumnMetadata();
            JsonObject jsonObject = (JsonObject) jsonElement;
            String name = jsonObject.get("name").getAsString();
            columnMetadata.setName(name);
            columnMetadata.setType(createDataType(jsonObject.getAsJsonObject("type")));
            columnMetadata.setNullable(jsonObject.get("nullable").getAsBoolean());

            readTags((JsonObject) jsonObject.get("tags"), columnMetadata);

            // Children are built by direct recursion rather than through the Gson context, and
            // appended in array order to the list returned by getChildColumns.
            JsonArray jChildren = (JsonArray) jsonObject.get("childColumns");
            if (jChildren != null) {
                for (int i = 0; i < jChildren.size(); i++) {
                    BracketColumnMetadata childColumnMetadata = createBracketColumnMetadata(jChildren.get(i));
                    columnMetadata.getChildColumns().add(childColumnMetadata);
                }
            }

            JsonElement jsonProps = jsonObject.get("jsonProps");
            if (jsonProps != null) {
                // jsonProps is kept as a string, so it must be a JSON primitive; getAsString on an
                // object or array value throws.
                columnMetadata.setJsonProps(jsonProps.getAsString());
            }

            return columnMetadata;
        }

        /**
         * Each tag value must be a JSON primitive; a nested object, array or JSON null fails the
         * cast. Tags are added in the object's key order.
         */
        protected void readTags(JsonObject jsonObject, ColumnMetadata columnMetadata) {
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                columnMetadata.addTag(entry.getKey(), getValue((JsonPrimitive) entry.getValue()));
            }
        }

        /**
         * Maps strings, numbers and booleans to String, Long and Boolean; numbers go through
         * getAsLong, so a fractional value such as 2.5 is stored as 2.
         */
        protected Serializable getValue(JsonPrimitive jsonPrimitive) {
            if (jsonPrimitive.isString()) {
                return jsonPrimitive.getAsString();
            } else if (jsonPrimitive.isNumber()) {
                return jsonPrimitive.getAsLong();
            } else if (jsonPrimitive.isBoolean()) {
                return jsonPrimitive.getAsBoolean();
            } else {
                return null;
            }
        }

        /**
         * Rebuilds a data type recursively: each parameterized type and each field type is itself
         * a type object of the same shape.
         */
        protected DataType createDataType(JsonObject jsonObject) {
            String type = jsonObject.get("typeName").getAsString();
            // typeName must equal a DataTypeName constant name exactly; otherwise valueOf throws
            // IllegalArgumentException.
            DataTypeName dataTypeName = DataTypeName.valueOf(type);

            // Both arrays stay null when their key is absent and are passed as null, not empty, to
            // DataTypeUtils.createDataType.
            DataType[] parameterizedTypes = null;
            TypeField[] typeFields = null;

            JsonArray jsonArray = (JsonArray) jsonObject.get("parameterizedTypes");
            if (jsonArray != null) {
                parameterizedTypes = new DataType[jsonArray.size()];
                for (int i = 0; i < jsonArray.size(); i++) {
                    parameterizedTypes[i] = createDataType((JsonObject) jsonArray.get(i));
                }
            }

            jsonArray = (JsonArray) jsonObject.get("typeFields");
            if (jsonArray != null) {
                typeFields = new TypeField[jsonArray.size()];
                for (int i = 0; i < jsonArray.size(); i++) {
                    // Each field entry needs a "name" string and a nested "type" object; the array
                    // index fixes the field order.
                    JsonObject fieldObject = (JsonObject) jsonArray.get(i);
                    String field = fieldObject.get("name").getAsString();
                    DataType dataType = createDataType((JsonObject) fieldObject.get("type"));
                    typeFields[i] = new TypeField(field, dataType);
                }
            }

            return DataTypeUtils.createDataType(dataTypeName, parameterizedTypes, typeFields);
        }
    }
}
