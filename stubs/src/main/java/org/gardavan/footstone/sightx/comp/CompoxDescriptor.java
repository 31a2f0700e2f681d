// Stand-in for the maker's sightx UI library: one UI component description, kept as its XML element.
package org.gardavan.footstone.sightx.comp;

import java.io.Serializable;

public class CompoxDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;

    protected String xml;

    public CompoxDescriptor() {
    }

    public CompoxDescriptor(String name, String xml) {
        this.name = name;
        this.xml = xml;
    }

    public String getName() {
        return name;
    }

    public String getXml() {
        return xml;
    }
}
