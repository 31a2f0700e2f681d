/*
 * Serializable pairing of a data type name with its group parameter; two instances are equal and
 * hash alike when their names are equal, whatever their group parameters.
 */
package org.gardavan.brackets.db;

import java.io.Serializable;

import org.gardavan.configx.parameter.GroupParameter;

public class DataTypeMetadata implements Serializable {
    private String name;

    private GroupParameter groupParameter;

    public DataTypeMetadata() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GroupParameter getGroupParameter() {
        return groupParameter;
    }

    public void setGroupParameter(GroupParameter groupParameter) {
        this.groupParameter = groupParameter;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // An object of any other class, including null, compares unequal.
        if (!(obj instanceof DataTypeMetadata)) {
            return false;
        }

        DataTypeMetadata dtm = (DataTypeMetadata) obj;
        return name.equals(dtm.name);
    }
}
