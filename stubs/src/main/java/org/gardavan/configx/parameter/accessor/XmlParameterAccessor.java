// Stand-in for the maker's configx library: the XML form of parameters (<parameters> holding group, table and parameter elements).
package org.gardavan.configx.parameter.accessor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableHead;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.util.xml.XmlAccessException;
import org.gardavan.util.xml.XmlFormater;

/** A value is the value attribute, or the element's text (written as CDATA when it holds line breaks or tabs). */
public class XmlParameterAccessor implements XmlFormater {
    public static final String PARAMETERS = "parameters";
    public static final String GROUP = "group";
    public static final String TABLE = "table";
    public static final String PARAMETER = "parameter";
    public static final String HEAD = "head";
    public static final String ROW = "row";
    public static final String NAME = "name";
    public static final String VALUE = "value";
    public static final String HORIZONTAL = "horizontal";

    protected List<Parameterization> parameters = new LinkedList<Parameterization>();

    public List<Parameterization> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameterization> parameters) {
        this.parameters = parameters;
    }

    /** Reads the children of the given element (a <parameters> or a <group>). */
    @Override
    public void importObjectFromElement(Element element) throws XmlAccessException {
        parameters = readChildren(element);
    }

    @Override
    public Element exportObjectToElement(Element parent) throws XmlAccessException {
        Element element = parent == null ? DocumentHelper.createDocument().addElement(PARAMETERS)
                : parent.addElement(PARAMETERS);
        writeChildren(element, parameters);
        return element;
    }

    protected List<Parameterization> readChildren(Element element) throws XmlAccessException {
        List<Parameterization> result = new LinkedList<Parameterization>();
        for (Iterator<Element> it = element.elementIterator(); it.hasNext(); ) {
            result.add(readParameterization(it.next()));
        }
        return result;
    }

    protected Parameterization readParameterization(Element element) throws XmlAccessException {
        Parameterization parameterization;
        String kind = element.getName();
        if (kind.equals(PARAMETER)) {
            parameterization = readParameter(element);
        } else if (kind.equals(GROUP)) {
            GroupParameter group = new GroupParameter();
            group.getParameters().addAll(readChildren(element));
            parameterization = group;
        } else if (kind.equals(TABLE)) {
            TableHead head = new TableHead();
            TableParameter table = new TableParameter(null, head);
            for (Iterator<Element> it = element.elementIterator(); it.hasNext(); ) {
                Element el = it.next();
                if (el.getName().equals(HEAD)) {
                    head.setHorizontal(!"false".equals(el.attributeValue(HORIZONTAL)));
                    for (Iterator<Element> cit = el.elementIterator(PARAMETER); cit.hasNext(); ) {
                        head.addParameter(readParameter(cit.next()));
                    }
                } else if (el.getName().equals(ROW)) {
                    RowParameter row = new RowParameter();
                    for (Iterator<Element> cit = el.elementIterator(PARAMETER); cit.hasNext(); ) {
                        row.addParameter(readParameter(cit.next()));
                    }
                    table.addParameter(row);
                }
            }
            parameterization = table;
        } else {
            throw new XmlAccessException(String.format("Unknown parameter element '%s'!", kind));
        }
        readAttributes(element, parameterization);
        return parameterization;
    }

    protected Parameter readParameter(Element element) {
        String value = element.attributeValue(VALUE);
        if (value == null && !element.getTextTrim().isEmpty()) {
            value = element.getText();
        }
        Parameter parameter = new Parameter(element.attributeValue(NAME), value);
        readAttributes(element, parameter);
        return parameter;
    }

    protected void readAttributes(Element element, Parameterization parameterization) {
        parameterization.setName(element.attributeValue(NAME));
        for (Attribute attribute : element.attributes()) {
            String name = attribute.getName();
            if (!name.equals(NAME) && !name.equals(VALUE)) {
                parameterization.setCtrlProperty(name, attribute.getValue());
            }
        }
    }

    protected void writeChildren(Element element, List<? extends Parameterization> children) {
        for (Parameterization parameterization : children) {
            writeParameterization(element, parameterization);
        }
    }

    protected void writeParameterization(Element parent, Parameterization parameterization) {
        if (parameterization instanceof GroupParameter) {
            Element element = writeAttributes(parent.addElement(GROUP), parameterization);
            writeChildren(element, ((GroupParameter) parameterization).getParameters());
        } else if (parameterization instanceof TableParameter) {
            TableParameter table = (TableParameter) parameterization;
            Element element = writeAttributes(parent.addElement(TABLE), table);
            if (table.getHead() != null) {
                Element head = element.addElement(HEAD);
                head.addAttribute(HORIZONTAL, String.valueOf(table.getHead().isHorizontal()));
                writeChildren(head, table.getHead().getParameters());
            }
            for (RowParameter row : table.getParameters()) {
                writeChildren(element.addElement(ROW), row.getParameters());
            }
        } else {
            Element element = writeAttributes(parent.addElement(PARAMETER), parameterization);
            String value = ((Parameter) parameterization).getValue();
            if (value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\t') >= 0)) {
                element.addCDATA(value);
            } else {
                element.addAttribute(VALUE, value);
            }
        }
    }

    protected Element writeAttributes(Element element, Parameterization parameterization) {
        element.addAttribute(NAME, parameterization.getName());
        for (Map.Entry<String, String> entry : parameterization.getCtrlProperties().entrySet()) {
            element.addAttribute(entry.getKey(), entry.getValue());
        }
        return element;
    }
}
