// Stand-in for the maker's datax library: a named list of fields to read.
package org.gardavan.datax.serialization;

import java.util.List;

public class SerializationSchema {

    protected String name;

    protected List<FieldSerializationMetadata> fields;

    public SerializationSchema(String name, List<FieldSerializationMetadata> fields) {
        this.name = name;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public List<FieldSerializationMetadata> getFields() {
        return fields;
    }
}
