/*
 * Describes one parsable element of a data source: its name, optional engine, derived full name,
 * parameter group and compox descriptors, as read by the descriptor formatter.
 */
package org.gardavan.brackets.ds;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.footstone.sightx.comp.CompoxDescriptor;

/**
 * 可解析元素
 */
public class ElementDescriptor implements Serializable {

    protected String name;
    protected String engine;
    protected String fullName;
    protected GroupParameter parameters;
    protected List<CompoxDescriptor> compoxDescriptors;

    public ElementDescriptor(String name) {
        // Name must be non-empty; without an engine the full name equals the name.
        Validate.notEmpty(name, "name is empty!");
        this.name = name;
        this.fullName = name;
    }

    public ElementDescriptor(String name, String engine) {
        this(name);
        this.engine = engine;
        if (engine != null) {
            // With engine "eng" and name "table" the full name becomes "eng.table", which is the
            // key the formatter stores it under.
            this.fullName = String.format("%s.%s", engine, name);
        }
    }

    public String getName() {
        return name;
    }

    public String getEngine() {
        return engine;
    }

    public String getFullName() {
        return fullName;
    }

    public GroupParameter getParameters() {
        return parameters;
    }

    public void setParameters(GroupParameter parameters) {
        this.parameters = parameters;
    }

    public List<CompoxDescriptor> getCompoxDescriptors() {
        return compoxDescriptors;
    }

    public void setCompoxDescriptors(
            List<CompoxDescriptor> compoxDescriptors) {
        this.compoxDescriptors = compoxDescriptors;
    }

    @Override
    public int hashCode() {
        // Equality and hash use only the name, ignoring engine, so "a.t" and "b.t" are equal here
        // even though the formatter keeps them as separate map entries.
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ElementDescriptor) {
            ElementDescriptor elementDescriptor = (ElementDescriptor) obj;
            if (name.equals(elementDescriptor.getName())) {
                return true;
            }
        }
        return false;
    }

}
