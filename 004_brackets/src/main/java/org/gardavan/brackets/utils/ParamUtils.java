/*
 * Builds a GroupParameter from parameter XML, either given as text or read from a resource through
 * FileUtils.fileToString, whose IOException passes to the caller.
 */
package org.gardavan.brackets.utils;

import java.io.IOException;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.util.ParameterUtils;
import org.gardavan.util.xml.XmlAccessException;

public class ParamUtils {

    public static GroupParameter xmlToGroupParameter(String xml)
            throws XmlAccessException {
        GroupParameter groupParameter = new GroupParameter();
        groupParameter.getParameters().addAll(ParameterUtils.fromXmlString(xml));
        return groupParameter;
    }

    public static GroupParameter fileToGroupParameter(String file)
            throws XmlAccessException, IOException {
        return xmlToGroupParameter(FileUtils.fileToString(file));
    }


}
