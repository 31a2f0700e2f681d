// Stand-in for the maker's pluginx library: reads and writes the common elements of a plugin descriptor XML.
package org.gardavan.pluginx.dev;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.util.ParameterUtils;
import org.gardavan.footstone.sightx.comp.CompoxDescriptor;
import org.gardavan.footstone.sightx.util.CompoxUtils;
import org.gardavan.pluginx.PluginDescriptor;
import org.gardavan.util.xml.XmlAccessException;
import org.gardavan.util.xml.XmlFormater;

public abstract class PluginDescriptorFormatter implements XmlFormater {
    public static final String NAME = "name";
    public static final String ALIAS = "alias";
    public static final String VERSION = "version";
    public static final String PROVIDER = "provider";
    public static final String LANG = "lang";
    public static final String PLUGIN_INTERFACE = "pluginInterface";
    public static final String ENV_INIT_COMMAND = "envInitCommand";
    public static final String DEPENDENCIES = "dependencies";
    public static final String DEPENDENCY = "dependency";
    public static final String PARAMETERS = "parameters";
    public static final String COMPOXES = "compoxes";

    protected String[] supportElementNames = new String[0];

    public boolean canImport(Element element) {
        return element != null && Arrays.asList(supportElementNames).contains(element.getName());
    }

    public abstract void importObjectFromElement(Element element) throws XmlAccessException;

    public abstract Element exportObjectToElement(Element element) throws XmlAccessException;

    protected Element createRootElement(Element element, String name) {
        return DocumentHelper.createDocument().addElement(name);
    }

    protected void readPluginDescriptor(Element root, PluginDescriptor descriptor)
            throws XmlAccessException {
        descriptor.setName(root.elementTextTrim(NAME));
        descriptor.setAlias(root.elementTextTrim(ALIAS));
        descriptor.setVersion(root.elementTextTrim(VERSION));
        descriptor.setProvider(root.elementTextTrim(PROVIDER));
        descriptor.setLang(root.elementTextTrim(LANG));
        descriptor.setPluginInterface(root.elementTextTrim(PLUGIN_INTERFACE));
        descriptor.setEnvInitCommand(root.elementTextTrim(ENV_INIT_COMMAND));
        Element deps = root.element(DEPENDENCIES);
        if (deps != null) {
            for (Element dep : deps.elements(DEPENDENCY)) {
                descriptor.getDependencies().add(dep.getTextTrim());
            }
        }
        if (root.element(PARAMETERS) != null) {
            descriptor.setParameters(readParameters(root.element(PARAMETERS)));
        }
        if (root.element(COMPOXES) != null) {
            descriptor.setCompoxDescriptors(readCompoxes(root.element(COMPOXES)));
        }
    }

    protected void writePluginDescriptor(Element root, PluginDescriptor descriptor)
            throws XmlAccessException {
        String[][] texts = { { NAME, descriptor.getName() }, { ALIAS, descriptor.getAlias() },
                { VERSION, descriptor.getVersion() }, { PROVIDER, descriptor.getProvider() },
                { LANG, descriptor.getLang() }, { PLUGIN_INTERFACE, descriptor.getPluginInterface() },
                { ENV_INIT_COMMAND, descriptor.getEnvInitCommand() } };
        for (String[] text : texts) {
            if (text[1] != null) {
                root.addElement(text[0]).setText(text[1]);
            }
        }
        if (!descriptor.getDependencies().isEmpty()) {
            Element deps = root.addElement(DEPENDENCIES);
            for (String dep : descriptor.getDependencies()) {
                deps.addElement(DEPENDENCY).setText(dep);
            }
        }
        if (descriptor.getParameters() != null) {
            writeParameters(root, descriptor.getParameters());
        }
        if (descriptor.getCompoxDescriptors() != null) {
            writeCompoxes(root, descriptor.getCompoxDescriptors());
        }
    }

    /** @param element the parameters element itself */
    protected GroupParameter readParameters(Element element) throws XmlAccessException {
        GroupParameter groupParameter = new GroupParameter();
        groupParameter.getParameters().addAll(ParameterUtils.fromXmlString(element.asXML()));
        return groupParameter;
    }

    /** @param element the compoxes element itself */
    protected List<CompoxDescriptor> readCompoxes(Element element) throws XmlAccessException {
        return new ArrayList<>(CompoxUtils.xmlString2List(element.asXML()));
    }

    /** Adds a parameters element to the parent. */
    protected void writeParameters(Element parent, GroupParameter groupParameter)
            throws XmlAccessException {
        addXml(parent, ParameterUtils.toXmlString(groupParameter.getParameters()), PARAMETERS);
    }

    /** Adds a compoxes element to the parent. */
    protected void writeCompoxes(Element parent, List<CompoxDescriptor> compoxes)
            throws XmlAccessException {
        addXml(parent, CompoxUtils.list2XmlString(compoxes), COMPOXES);
    }

    private void addXml(Element parent, String xml, String name) throws XmlAccessException {
        try {
            Element element = DocumentHelper.parseText(xml).getRootElement().createCopy();
            element.setName(name);
            parent.add(element);
        } catch (DocumentException e) {
            throw new XmlAccessException(e.getMessage(), e);
        }
    }
}
