/*
 * Runs a Botu script over request parameters and collects the rows it emits into a row set. The
 * engine is built lazily on the first parse call, from the column metadata passed then. Each
 * column becomes a serialization field indexed by its position, and these fields are wrapped in
 * one schema that is handed to the engine together with the script bytes. An inner listener
 * registered on the engine receives each emitted row, drops its first element and buffers the
 * rest. After the engine returns, parse copies the buffered rows into a GeneralPlRowSet and resets
 * the buffer, so the engine and buffer are instance state shared by every parse call.
 */
package org.gardavan.brackets.app.parser;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.gardavan.botu.BotuListener;
import org.gardavan.botu.engine.BotuEngine;
import org.gardavan.botu.operand.factory.BotuProcessOperandFactory;
import org.gardavan.brackets.app.DataParser;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.serialization.FieldSerializationMetadata;
import org.gardavan.datax.serialization.SerializationSchema;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.EntityMapImpl;

public class BotuDataParser implements DataParser {

    public static final String BINDING_PARAM = "paramMap";

    /**
     * Key under which the next-request context map is added to the entity map handed to the
     * engine.
     */
    public static final String BINDING_CONTEXT = "nextRequestContext";

    protected String script;

    protected BotuEngine botuEngine;

    /**
     * Buffers rows emitted during one parse call; it is registered on the engine when the engine
     * is built.
     */
    protected InnerBotuListener innerBotuListener = new InnerBotuListener();

    public BotuDataParser(String script) {
        Validate.notEmpty(script, "script is empty!");
        this.script = script;
    }

    /**
     * Runs once per parser instance, so the schema always reflects the metadata given on the first
     * parse call.
     */
    protected void buildBotuEngine(ColumnSetMetadata columnSetMetadata) {
        SerializationSchema schema = buildSchema(columnSetMetadata.getName(),
                columnSetMetadata);
        List<SerializationSchema> schemas = new LinkedList<SerializationSchema>();
        schemas.add(schema);
        BotuProcessOperandFactory botuProcessOperandFactory = new BotuProcessOperandFactory(
                schemas, new LinkedList<>());
        // getBytes uses the platform default charset to turn the script text into engine input.
        ByteArrayInputStream bais = new ByteArrayInputStream(
                script.getBytes());
        botuEngine = new BotuEngine(bais, botuProcessOperandFactory);
        botuEngine.addBotuListener(innerBotuListener);
    }

    protected SerializationSchema buildSchema(String name,
            ColumnSetMetadata columnSetMetadata) {
        return new SerializationSchema(name,
                toFieldMetadatas(columnSetMetadata));
    }

    /**
     * Indexes follow the iteration order of getColumns starting at 0, so columns a, b, c get
     * indexes 0, 1, 2.
     */
    protected List<FieldSerializationMetadata> toFieldMetadatas(
            ColumnSetMetadata columnSetMetadata) {
        List<FieldSerializationMetadata> fieldSerializationMetadatas = new LinkedList<FieldSerializationMetadata>();
        int i = 0;
        for (ColumnMetadata columnMetadata : columnSetMetadata.getColumns()) {
            fieldSerializationMetadatas.add(toFieldMetadata(columnMetadata,
                    i++));
        }
        return fieldSerializationMetadatas;
    }

    protected FieldSerializationMetadata toFieldMetadata(
            ColumnMetadata columnMetadata, int index) {
        FieldSerializationMetadata fieldMetadata = new FieldSerializationMetadata();
        fieldMetadata.setName(columnMetadata.getName());
        fieldMetadata.setIndex(index);
        // Both the data type and the biz type come from the column type's name value; the biz type
        // stores the string from name() on that value.
        fieldMetadata.setDataType(columnMetadata.getType().getName());
        fieldMetadata.setBizType(columnMetadata.getType().getName().name());
        return fieldMetadata;
    }

    @Override
    public PlRowSet parse(Map<String, Object> paramMap,
            Map<String, String> nextRequestContext,
            ColumnSetMetadata columnSetMetadata) {
        // Lazy build: later calls reuse this engine even when given different metadata, though
        // that metadata still labels the returned row set.
        if (botuEngine == null) {
            buildBotuEngine(columnSetMetadata);
        }
        try {
            // Rows emitted by the script arrive at innerBotuListener and are read right after this
            // call returns.
            botuEngine.parse(buildEntityMap(paramMap, nextRequestContext));
            // The row set name comes from the engine, while the column metadata comes from the
            // caller.
            PlRowSet plRowSet = new GeneralPlRowSet(botuEngine.getName(),
                    columnSetMetadata);
            plRowSet.getRows().addAll(innerBotuListener.getRows());
            // Without this reset, rows would accumulate in the buffer and each call would also
            // return the rows of earlier calls.
            innerBotuListener.reset();
            return plRowSet;
        } catch (Exception e) {
            throw new BracketRuntimeException("Parse data failed!", e);
        }
    }

    protected EntityMap buildEntityMap(Map<String, Object> paramMap,
            Map<String, String> nextRequestContext) {
        // Request parameters seed the entity map, and the context map is added as one extra entity
        // under BINDING_CONTEXT.
        EntityMapImpl entityMap = new EntityMapImpl(paramMap);
        entityMap.putEntity(BINDING_CONTEXT, nextRequestContext);
        return entityMap;
    }

    /**
     * Only the Object[] callback is supported; the EntityMap and List overloads throw
     * UnsupportedOperationException.
     */
    protected class InnerBotuListener implements BotuListener {

        protected List<Object[]> rows;

        public InnerBotuListener() {
            rows = new LinkedList<Object[]>();
        }

        public void onData(EntityMap entityMap) {
            throw new UnsupportedOperationException("");
        }

        @Override
        public void onData(Object[] objects) {
            // The first element is dropped, e.g. [a, 5, "x"] becomes [5, "x"]; an empty array
            // gives length -1 and fails with NegativeArraySizeException.
            Object[] row = new Object[objects.length - 1];
            System.arraycopy(objects, 1, row, 0, row.length);
            rows.add(row);
        }

        public void onData(List<Object[]> list) {
            throw new UnsupportedOperationException("");
        }

        public List<Object[]> getRows() {
            return rows;
        }

        public void reset() {
            rows = new LinkedList<Object[]>();
        }
    }
}
