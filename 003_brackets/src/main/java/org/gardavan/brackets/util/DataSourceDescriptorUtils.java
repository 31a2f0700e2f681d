/*
 * Loads and stores DataSourceDescriptor objects as XML through a file name, a string or a stream.
 * Every method wires a fresh DataSourceDescriptorFormatter into a new DefaultDocumentFormater, so
 * calls share no state. Loading runs the import and then reads the descriptor back from the
 * formatter. Storing sets the descriptor on the formatter before exporting, because the export
 * produces its XML from there.
 */
package org.gardavan.brackets.util;

import java.io.InputStream;
import java.io.OutputStream;

import org.gardavan.brackets.ds.DataSourceDescriptor;
import org.gardavan.brackets.ds.DataSourceDescriptorFormatter;
import org.gardavan.util.xml.DefaultDocumentFormater;
import org.gardavan.util.xml.XmlAccessException;

public class DataSourceDescriptorUtils {
    public static DataSourceDescriptor loadDataSourceDescriptor(String fileName)
            throws XmlAccessException {
        // The descriptor is taken from the formatter only after the import has filled it.
        DataSourceDescriptorFormatter formatter = new DataSourceDescriptorFormatter();
        DefaultDocumentFormater documentFormatter = new DefaultDocumentFormater();
        documentFormatter.setFormater(formatter);
        documentFormatter.importObjectFromFile(fileName);
        return formatter.getDataSourceDescriptor();
    }

    /**
     * Same as the file loader, but parses XML text held in memory.
     */
    public static DataSourceDescriptor loadDataSourceDescriptorFromString(
            String descriptorXml) throws XmlAccessException {
        DataSourceDescriptorFormatter formatter = new DataSourceDescriptorFormatter();
        DefaultDocumentFormater documentFormatter = new DefaultDocumentFormater();
        documentFormatter.setFormater(formatter);
        documentFormatter.importObjectFromString(descriptorXml);
        return formatter.getDataSourceDescriptor();
    }

    /**
     * Reads the XML from a stream supplied by the caller.
     */
    public static DataSourceDescriptor loadDataSourceDescriptor(
            InputStream inputStream) throws XmlAccessException {
        DataSourceDescriptorFormatter formatter = new DataSourceDescriptorFormatter();
        DefaultDocumentFormater documentFormatter = new DefaultDocumentFormater();
        documentFormatter.setFormater(formatter);
        documentFormatter.importObject(inputStream);
        return formatter.getDataSourceDescriptor();
    }

    public static String storeDataSourceDescriptorToString(
            DataSourceDescriptor dataSourceDescriptor) throws XmlAccessException {
        // The descriptor must be set before the export, which builds the XML from the formatter.
        DataSourceDescriptorFormatter formatter = new DataSourceDescriptorFormatter();
        DefaultDocumentFormater documentFormatter = new DefaultDocumentFormater();
        documentFormatter.setFormater(formatter);
        formatter.setDataSourceDescriptor(dataSourceDescriptor);
        return documentFormatter.exportObjectToString();
    }

    /**
     * Writes the XML to the named file.
     */
    public static void storeDataSourceDescriptor(
            DataSourceDescriptor dataSourceDescriptor, String fileName)
            throws XmlAccessException {
        DataSourceDescriptorFormatter formatter = new DataSourceDescriptorFormatter();
        DefaultDocumentFormater documentFormatter = new DefaultDocumentFormater();
        documentFormatter.setFormater(formatter);
        formatter.setDataSourceDescriptor(dataSourceDescriptor);
        documentFormatter.exportObjectToFile(fileName);
    }

    /**
     * Writes the XML to the stream supplied by the caller.
     */
    public static void storeDataSourceDescriptor(
            DataSourceDescriptor dataSourceDescriptor, OutputStream outputStream)
            throws XmlAccessException {
        DataSourceDescriptorFormatter formatter = new DataSourceDescriptorFormatter();
        DefaultDocumentFormater documentFormatter = new DefaultDocumentFormater();
        documentFormatter.setFormater(formatter);
        formatter.setDataSourceDescriptor(dataSourceDescriptor);
        documentFormatter.exportObject(outputStream);
    }
}
