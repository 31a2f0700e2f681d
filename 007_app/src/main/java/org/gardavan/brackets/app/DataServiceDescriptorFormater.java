/*
 * Reads and writes DataServiceDescriptor objects as dataservicedescriptor XML elements using
 * dom4j. Import first reads the inherited descriptor fields, then scans direct children for
 * sourceLink, semiSchema and dataParserDescriptor, and stores the result in a field that
 * getDataServiceDescriptor returns. Export writes from that same field, so the formatter holds one
 * descriptor at a time.
 */
package org.gardavan.brackets.app;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.ds.DataObjectDescriptorFormatter;
import org.gardavan.util.xml.XmlAccessException;
import org.dom4j.Element;

public class DataServiceDescriptorFormater extends
		DataObjectDescriptorFormatter {
	{
		// Runs for each instance after the superclass constructor. DATA_SERVICE_DESCRIPTOR is
		// static and already set, so this names dataservicedescriptor as the only supported
		// element.
		supportElementNames = new String[] { DATA_SERVICE_DESCRIPTOR };
	}

	private static String DATA_SERVICE_DESCRIPTOR = "dataservicedescriptor";

	public static final String ID_ELEMENT = "id";

	public static final String TYPE_ELEMENT = "type";

	public static final String PAYLOAD_ELEMENT = "payload";

	public static final String SOURCE_LINK_ELEMENT = "sourceLink";

	public static final String SEMI_SCHEMA_ELEMENT = "semiSchema";

	public static final String DATA_PARSER_DESCRIPTOR_ELEMENT = "dataParserDescriptor";

	protected DataServiceDescriptor dataServiceDescriptor;

	@Override
	public void importObjectFromElement(Element element)
			throws XmlAccessException {
		// Any other element name is rejected before parsing, which leaves the previously held
		// descriptor in place.
		if (!canImport(element))
			throw new XmlAccessException(String.format(
					"Can't import object from '%s' element!", element.getName()));
		dataServiceDescriptor = readDataServiceDescriptor(element);
	}

	protected DataServiceDescriptor readDataServiceDescriptor(Element element)
			throws XmlAccessException {
		DataServiceDescriptor dataServiceDescriptor = new DataServiceDescriptor();
		readDataObjectDescriptor(element, dataServiceDescriptor);
		// Only direct children are scanned. Unknown names are skipped, and a repeated element
		// overwrites the earlier value.
		Iterator<Element> it = element.elementIterator();
		while (it.hasNext()) {
			Element el = it.next();
			if (el.getName().equals(SOURCE_LINK_ELEMENT)) {
				dataServiceDescriptor.setSourceLink(el.getTextTrim());
			} else if (el.getName().equals(SEMI_SCHEMA_ELEMENT)) {
				dataServiceDescriptor.setSemiSchema(el.getTextTrim());
			} else if (el.getName().equals(DATA_PARSER_DESCRIPTOR_ELEMENT)) {
				dataServiceDescriptor.setDataParserDescriptor(readDataParserDescriptor(el));
			}
		}
		return dataServiceDescriptor;
	}

	protected ParserDescriptor readDataParserDescriptor(Element element) {
		ParserDescriptor parserDescriptor = new ParserDescriptor();
		// Elements missing here leave the matching ParserDescriptor property unset, and all text
		// is trimmed.
		Iterator<Element> it = element.elementIterator();
		while (it.hasNext()) {
			Element el = it.next();
			if (el.getName().equals(ID_ELEMENT)) {
				parserDescriptor.setId(el.getTextTrim());
			} else if (el.getName().equals(TYPE_ELEMENT)) {
				parserDescriptor.setType(el.getTextTrim());
			} else if (el.getName().equals(PAYLOAD_ELEMENT)) {
				parserDescriptor.setPayload(el.getTextTrim());
			}
		}
		return parserDescriptor;
	}

	@Override
	public Element exportObjectToElement(Element element)
			throws XmlAccessException {
		// Null makes a new document root, otherwise the descriptor is appended as a child; the new
		// element is returned either way.
		if (element == null)
			element = createRootElement(element, DATA_SERVICE_DESCRIPTOR);
		else
			element = element.addElement(DATA_SERVICE_DESCRIPTOR);
		writeDataServiceDescriptor(element, dataServiceDescriptor);
		return element;
	}

	protected void writeDataServiceDescriptor(Element element,
			DataServiceDescriptor dataServiceDescriptor)
			throws XmlAccessException {
		writeDataObjectDescriptor(element, dataServiceDescriptor);
		// Empty or null values are not written, so they read back as unset rather than empty.
		if (StringUtils.isNotEmpty(dataServiceDescriptor.getSourceLink()))
			element.addElement(SOURCE_LINK_ELEMENT).setText(
					dataServiceDescriptor.getSourceLink());
		if (StringUtils.isNotEmpty(dataServiceDescriptor.getSemiSchema()))
			element.addElement(SEMI_SCHEMA_ELEMENT).setText(
					dataServiceDescriptor.getSemiSchema());
		if (dataServiceDescriptor.getDataParserDescriptor() != null)
			writeDataParserDescriptor(
					element.addElement(DATA_PARSER_DESCRIPTOR_ELEMENT),
					dataServiceDescriptor.getDataParserDescriptor());
	}

	protected void writeDataParserDescriptor(Element element,
			ParserDescriptor dataParserDescriptor) {
		// id and type are always written, payload only when present.
		element.addElement(ID_ELEMENT).setText(dataParserDescriptor.getId());
		element.addElement(TYPE_ELEMENT).setText(
				dataParserDescriptor.getType());
		if (dataParserDescriptor.getPayload() != null)
			element.addElement(PAYLOAD_ELEMENT).setText(
					dataParserDescriptor.getPayload());

	}

	public DataServiceDescriptor getDataServiceDescriptor() {
		return dataServiceDescriptor;
	}

	public void setDataServiceDescriptor(
			DataServiceDescriptor dataServiceDescriptor) {
		this.dataServiceDescriptor = dataServiceDescriptor;
	}

}
