// Stand-in for the maker's sightx UI library: UI component descriptions to and from their XML (<compoxes> of elements).
package org.gardavan.footstone.sightx.util;

import java.util.LinkedList;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.gardavan.footstone.sightx.comp.CompoxDescriptor;
import org.gardavan.util.xml.XmlAccessException;

public abstract class CompoxUtils {

    public static String list2XmlString(List<CompoxDescriptor> compoxDescriptors) throws XmlAccessException {
        StringBuilder sb = new StringBuilder("<compoxes>");
        for (CompoxDescriptor compoxDescriptor : compoxDescriptors) {
            sb.append(compoxDescriptor.getXml());
        }
        return sb.append("</compoxes>").toString();
    }

    public static List<CompoxDescriptor> xmlString2List(String xml) throws XmlAccessException {
        try {
            List<CompoxDescriptor> result = new LinkedList<CompoxDescriptor>();
            for (Element element : DocumentHelper.parseText(xml).getRootElement().elements()) {
                result.add(new CompoxDescriptor(element.attributeValue("name"), element.asXML()));
            }
            return result;
        } catch (DocumentException e) {
            throw new XmlAccessException("Read compoxes failed!", e);
        }
    }
}
