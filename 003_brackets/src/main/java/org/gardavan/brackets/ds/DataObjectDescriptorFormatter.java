/*
 * Converts a DataObjectDescriptor to and from a dom4j element named "dataobjectdescriptor",
 * building on the base plugin descriptor formatting. Import creates a fresh descriptor from the
 * element and holds it in a field. Export writes whichever descriptor that field holds, so
 * setDataObjectDescriptor or an import must come first. Column-set metadata is written as Gson
 * JSON text and read back through BracketColumnSetMetadataUtils.fromString.
 */
package org.gardavan.brackets.ds;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.util.BracketColumnSetMetadataUtils;
import org.gardavan.pluginx.dev.PluginDescriptorFormatter;
import org.gardavan.util.xml.XmlAccessException;
import org.dom4j.Element;

public class DataObjectDescriptorFormatter extends PluginDescriptorFormatter {

	public DataObjectDescriptorFormatter() {
		// Registers the single element name this formatter handles.
		this.supportElementNames = new String[] { DATA_OBJECT_DESCRIPTOR };
	}

	private static String DATA_OBJECT_DESCRIPTOR = "dataobjectdescriptor";
	public static final String DO_VERSION_ELEMENT = "doVersion";
	public static final String URL_ELEMENT = "url";
	public static final String HUGE_AMOUNT_ELEMENT = "hugeAmountOfChildren";
	public static final String COLUMN_SET_METADATA_ELEMENT = "columnSetMetadata";
	/**
	 * Shared state between calls: filled by importObjectFromElement or setDataObjectDescriptor,
	 * and read by exportObjectToElement.
	 */
	private DataObjectDescriptor dataObjectDescriptor;

	public void importObjectFromElement(Element element)
			throws XmlAccessException {
		// Rejects elements that canImport does not accept, naming the element in the exception.
		if (!canImport(element))
			throw new XmlAccessException(String.format(
					"Can't import object from '%s' element!", element.getName()));
		// Each import replaces the held descriptor with a new one, so fields not in the element
		// keep their class defaults.
		this.dataObjectDescriptor = new DataObjectDescriptor();
		readDataObjectDescriptor(element, dataObjectDescriptor);
	}

	@SuppressWarnings("unchecked")
	protected void readDataObjectDescriptor(Element element,
			DataObjectDescriptor dataObjectDescriptor)
			throws XmlAccessException {
		// Base plugin fields are read first. The loop then handles only the four known child names
		// and ignores all others. A repeated element overwrites the value read earlier.
		this.readPluginDescriptor(element, dataObjectDescriptor);
		Iterator<Element> it = element.elementIterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			if (el.getName().equals(URL_ELEMENT)) {
				dataObjectDescriptor.setUrl(el.getTextTrim());
			} else if (el.getName().equals(DO_VERSION_ELEMENT)) {
				dataObjectDescriptor.setDoVersion(el.getTextTrim());
			} else if (el.getName().equals(HUGE_AMOUNT_ELEMENT)) {
				String txt = el.getTextTrim();
				// Empty text leaves the default false instead of parsing it.
				if (!txt.isEmpty())
					dataObjectDescriptor.setHugeAmountOfChildren(DataTypeUtils.booleanValue(el
							.getTextTrim()));
			} else if (el.getName().equals(COLUMN_SET_METADATA_ELEMENT)) {
				// Expects the JSON text that writeDataObjectDescriptor produces with Gson.
				dataObjectDescriptor.setColumnSetMetadata(BracketColumnSetMetadataUtils.fromString(el.getTextTrim()));
			}
		}
	}

	public Element exportObjectToElement(Element element)
			throws XmlAccessException {
		// With no parent a new root element is created. Otherwise the descriptor is nested as a
		// child of the given element.
		if (element == null)
			element = this.createRootElement(element, DATA_OBJECT_DESCRIPTOR);
		else
			element = element.addElement(DATA_OBJECT_DESCRIPTOR);
		writeDataObjectDescriptor(element, dataObjectDescriptor);
		return element;
	}

	protected void writeDataObjectDescriptor(Element element,
			DataObjectDescriptor dataObjectDescriptor)
			throws XmlAccessException {
		this.writePluginDescriptor(element, dataObjectDescriptor);
		// Empty version and URL values are left out of the output, so they read back as the
		// constructor defaults.
		if (StringUtils.isNotEmpty(dataObjectDescriptor.getDoVersion()))
			element.addElement(DO_VERSION_ELEMENT).setText(
					dataObjectDescriptor.getDoVersion());

		if (StringUtils.isNotEmpty(dataObjectDescriptor.getUrl()))
			element.addElement(URL_ELEMENT).setText(dataObjectDescriptor.getUrl());

		// Only true is written, because a missing element already reads back as false.
		if (dataObjectDescriptor.isHugeAmountOfChildren()) {
			element.addElement(HUGE_AMOUNT_ELEMENT).setText(
					String.valueOf(dataObjectDescriptor.isHugeAmountOfChildren()));
		}
		if (dataObjectDescriptor.getColumnSetMetadata() != null) {
			// Serialized as JSON text inside the element, for fromString to parse on import.
			Gson gson = new GsonBuilder().create();
			element.addElement(COLUMN_SET_METADATA_ELEMENT).
					setText(gson.toJson(dataObjectDescriptor.getColumnSetMetadata()));
		}
	}

	/**
	 * Writes the name attribute, then the parameters and compox descriptors, each only when it is
	 * non-null.
	 */
	protected void writeElementDescriptor(Element element,
			ElementDescriptor elementDescriptor) throws XmlAccessException {
		element.addAttribute("name", elementDescriptor.getName());
		if (elementDescriptor.getParameters() != null) {
			this.writeParameters(element, elementDescriptor.getParameters());
		}
		if (elementDescriptor.getCompoxDescriptors() != null) {
			this.writeCompoxes(element, elementDescriptor.getCompoxDescriptors());
		}
	}

	public void setDataObjectDescriptor(DataObjectDescriptor dataObjectDescriptor) {
		this.dataObjectDescriptor = dataObjectDescriptor;
	}
}
