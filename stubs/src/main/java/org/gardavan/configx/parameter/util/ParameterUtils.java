// Stand-in for the maker's configx library: parameters to and from their XML form.
package org.gardavan.configx.parameter.util;

import java.io.IOException;
import java.util.List;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.configx.parameter.accessor.XmlParameterAccessor;
import org.gardavan.util.xml.DefaultDocumentFormater;
import org.gardavan.util.xml.XmlAccessException;

public abstract class ParameterUtils {

    public static List<Parameterization> fromXmlString(String xml) throws XmlAccessException {
        XmlParameterAccessor accessor = new XmlParameterAccessor();
        DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
        documentFormater.setFormater(accessor);
        documentFormater.importObjectFromString(xml);
        return accessor.getParameters();
    }

    public static String toXmlString(List<Parameterization> parameters) throws XmlAccessException {
        XmlParameterAccessor accessor = new XmlParameterAccessor();
        accessor.setParameters(parameters);
        DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
        documentFormater.setFormater(accessor);
        return documentFormater.exportObjectToString();
    }

    public static GroupParameter fromXmlFile2Group(String file) throws XmlAccessException, IOException {
        XmlParameterAccessor accessor = new XmlParameterAccessor();
        DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
        documentFormater.setFormater(accessor);
        documentFormater.importObjectFromFile(file);
        GroupParameter groupParameter = new GroupParameter();
        groupParameter.getParameters().addAll(accessor.getParameters());
        return groupParameter;
    }
}
