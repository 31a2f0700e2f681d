/*
 * Converts a data source descriptor to and from a dom4j element named bracketsourcedescriptor.
 * Importing builds a fresh descriptor and lets the inherited plugin reader fill the common fields.
 * It then walks the child elements, maps each known name to a field, and parses nested
 * elementDescriptor children into ElementDescriptor objects. Exporting does the reverse from the
 * dataSourceDescriptor field, which is both the result of an import and the input of an export, so
 * setDataSourceDescriptor must be called before exporting anything not just imported.
 */
package org.gardavan.brackets.ds;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.pluginx.dev.PluginDescriptorFormatter;
import org.gardavan.util.xml.XmlAccessException;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 数据源描述格式转换器
 */
public class DataSourceDescriptorFormatter extends PluginDescriptorFormatter {
    public DataSourceDescriptorFormatter() {
        // Sets the inherited list of supported element names to this single root name; the static
        // field it reads is initialized when the class loads, before any constructor runs.
        supportElementNames = new String[] { BRACKET_SOURCE_DESCRIPTOR };
    }

    private static String BRACKET_SOURCE_DESCRIPTOR = "bracketsourcedescriptor";
    public static final String ELEMENT_DS_VERSION = "dsVersion";
    public static final String ELEMENT_CATEGORY = "category";
    public static final String ELEMENT_TYPES = "types";
    public static final String ELEMENT_FACTORY_CLASS = "factoryClass";
    public static final String ELEMENT_DATA_OBJECT_TYPE = "dataObjectType";
    public static final String ELEMENT_DESCRIPTOR = "elementDescriptor";
    public static final String ATTRIBUTE_ENGINE = "engine";
    public static final String MAIN_ARCHIVE_ELEMENT = "mainArchive";

    private DataSourceDescriptor dataSourceDescriptor;

    public DataSourceDescriptor getDataSourceDescriptor() {
        return dataSourceDescriptor;
    }

    @Override
    public void importObjectFromElement(Element element)
            throws XmlAccessException {
        // Throws for any element the inherited canImport check refuses, naming that element, and
        // leaves the previously held descriptor untouched.
        if (!canImport(element)) {
            throw new XmlAccessException(String.format(
                    "Can't import object from '%s' element!",
                    element.getName()));
        }

        dataSourceDescriptor = readBracketSourceDescriptor(element);
    }

    private DataSourceDescriptor readBracketSourceDescriptor(Element element)
            throws XmlAccessException {
        DataSourceDescriptor dataSourceDescriptor = new DataSourceDescriptor();
        readPluginDescriptor(element, dataSourceDescriptor);
        String value;
        String name;
        for (Iterator<Element> it = element.elementIterator(); it.hasNext(); ) {
            Element el = (Element) it.next();
            name = el.getName();
            value = el.getTextTrim();
            // Skips children whose trimmed text is empty, so blank values keep their defaults
            // (dsVersion stays "*"). elementDescriptor children are exempt because their content
            // lives in attributes and nested elements, not text.
            if (!name.equals(ELEMENT_DESCRIPTOR) && value.isEmpty()) {
                continue;
            }

            if (name.equals(ELEMENT_DS_VERSION)) {
                dataSourceDescriptor.setDsVersion(el.getTextTrim());
            } else if (name.equals(ELEMENT_CATEGORY)) {
                // valueOf needs the exact constant name, case included; any other text throws
                // IllegalArgumentException and aborts the whole import.
                dataSourceDescriptor
                        .setDataSourceCategory(DataSourceCategory.valueOf(value));
            } else if (name.equals(ELEMENT_TYPES)) {
                // Splits on commas without trimming the pieces: "a, b" yields "a" and " b".
                String[] types = value.split(",");
                dataSourceDescriptor.setTypes(types);
            } else if (name.equals(ELEMENT_DATA_OBJECT_TYPE)) {
                DataObjectType dataObjectType = DataObjectType.valueOf(value);
                dataSourceDescriptor.setDataObjectType(dataObjectType);
            } else if (name.equals(ELEMENT_FACTORY_CLASS)) {
                dataSourceDescriptor.setFactoryClass(value);
            } else if (name.equals(ELEMENT_DESCRIPTOR)) {
                ElementDescriptor elementDescriptor = readElementDescriptor(el);
                // Keyed by full name, so a later element with the same engine and name replaces
                // the earlier one, while equal names under different engines both stay.
                dataSourceDescriptor.getElementDescriptors()
                        .put(elementDescriptor.getFullName(), elementDescriptor);
            } else if (el.getName().equals(MAIN_ARCHIVE_ELEMENT)) {
                dataSourceDescriptor.setMainArchive(el.getTextTrim());
            }
        }
        return dataSourceDescriptor;
    }

    protected ElementDescriptor readElementDescriptor(Element element)
            throws XmlAccessException {
        // The name attribute is required; engine is optional and, when present, prefixes the full
        // name.
        String name = element.attribute("name").getValue();
        String engine = null;
        Attribute attribute = element.attribute(ATTRIBUTE_ENGINE);
        if (attribute != null) {
            engine = attribute.getValue();
        }
        ElementDescriptor elementDescriptor = new ElementDescriptor(name,
                engine);
        // Only parameters and compoxes children are read, each through the inherited readers;
        // other children are ignored, and a repeated child overwrites the earlier result.
        for (Iterator<Element> it = element.elementIterator(); it.hasNext(); ) {
            Element el = (Element) it.next();
            name = el.getName();
            if (name.equals("parameters")) {
                elementDescriptor.setParameters(readParameters(el));
            } else if (name.equals("compoxes")) {
                elementDescriptor.setCompoxDescriptors(readCompoxes(el));
            }
        }
        return elementDescriptor;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Element exportObjectToElement(Element element)
            throws XmlAccessException {
        // With no parent a new root element is created; otherwise the descriptor is nested as a
        // new child of the given element. In both cases that new node is what gets filled and
        // returned.
        if (element == null) {
            element = createRootElement(element, BRACKET_SOURCE_DESCRIPTOR);
        } else {
            element = element.addElement(BRACKET_SOURCE_DESCRIPTOR);
        }
        return writeDataSourceDescriptor(element, dataSourceDescriptor);
    }

    protected Element writeDataSourceDescriptor(Element element,
            DataSourceDescriptor dataSourceDescriptor) throws XmlAccessException {
        writePluginDescriptor(element, dataSourceDescriptor);
        // Category is written unconditionally, so the descriptor must have one. The remaining
        // fields are emitted only when non-null, and on import an absent element simply leaves its
        // field at the default.
        element.addElement(ELEMENT_CATEGORY)
                .setText(dataSourceDescriptor.getDataSourceCategory().name());
        if (dataSourceDescriptor.getDataObjectType() != null) {
            element.addElement(ELEMENT_DATA_OBJECT_TYPE)
                    .setText(dataSourceDescriptor.getDataObjectType().name());
        }

        if (dataSourceDescriptor.getTypes() != null) {
            element.addElement(ELEMENT_TYPES).setText(
                    StringUtils.join(dataSourceDescriptor.getTypes(), ','));
        }

        if (dataSourceDescriptor.getDsVersion() != null) {
            element.addElement(ELEMENT_DS_VERSION)
                    .setText(dataSourceDescriptor.getDsVersion());
        }

        if (dataSourceDescriptor.getFactoryClass() != null) {
            element.addElement(ELEMENT_FACTORY_CLASS)
                    .setText(dataSourceDescriptor.getFactoryClass());
        }

        if (dataSourceDescriptor.getMainArchive() != null) {
            element.addElement(MAIN_ARCHIVE_ELEMENT)
                    .setText(dataSourceDescriptor.getMainArchive());
        }

        // Each element descriptor becomes its own elementDescriptor child, in the map's iteration
        // order rather than insertion order.
        for (ElementDescriptor elementDescriptor : dataSourceDescriptor
                .getElementDescriptors().values()) {
            Element el = element.addElement(ELEMENT_DESCRIPTOR);
            writeElementDescriptor(el, elementDescriptor);
        }

        return element;
    }

    protected void writeElementDescriptor(Element element,
            ElementDescriptor elementDescriptor) throws XmlAccessException {
        // Engine goes out as an attribute only when set, so reading the element back rebuilds the
        // same full name.
        element.addAttribute("name", elementDescriptor.getName());
        if (elementDescriptor.getEngine() != null) {
            element.addAttribute(ATTRIBUTE_ENGINE, elementDescriptor.getEngine());
        }
        if(elementDescriptor.getParameters() != null) {
            writeParameters(element, elementDescriptor.getParameters());
        }
        
        if(elementDescriptor.getCompoxDescriptors() != null) {
            writeCompoxes(element, elementDescriptor.getCompoxDescriptors());
        }
    }

    public void setDataSourceDescriptor(
            DataSourceDescriptor dataSourceDescriptor) {
        this.dataSourceDescriptor = dataSourceDescriptor;
    }
}
