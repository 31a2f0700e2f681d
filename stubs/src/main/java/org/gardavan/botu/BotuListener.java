// Stand-in for the maker's botu rule engine: receives the rows a rule produces.
package org.gardavan.botu;

public interface BotuListener {

    // objects[0] is the schema's name, the field values follow
    void onData(Object[] objects);
}
