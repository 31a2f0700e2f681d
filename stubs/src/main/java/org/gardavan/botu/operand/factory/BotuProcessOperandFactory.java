// Stand-in for the maker's botu rule engine: the schemas (and functions) a rule may use.
package org.gardavan.botu.operand.factory;

import java.util.List;

import org.gardavan.datax.serialization.SerializationSchema;

public class BotuProcessOperandFactory {

    protected List<SerializationSchema> schemas;

    protected List<?> functions;

    public BotuProcessOperandFactory(List<SerializationSchema> schemas, List<?> functions) {
        this.schemas = schemas;
        this.functions = functions;
    }

    public List<SerializationSchema> getSchemas() {
        return schemas;
    }
}
