// Stand-in for the maker's util library: turns an object into a dom4j element and back.
package org.gardavan.util.xml;

import org.dom4j.Element;

public interface XmlFormater {
    void importObjectFromElement(Element element) throws XmlAccessException;

    /** Writes the object under the parent element, or as a new document root when the parent is null. */
    Element exportObjectToElement(Element parent) throws XmlAccessException;
}
