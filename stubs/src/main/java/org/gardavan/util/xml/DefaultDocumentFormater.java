// Stand-in for the maker's util library: reads and writes XML documents (files, URLs, "classpath:" resources) through a formater (dom4j).
package org.gardavan.util.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.gardavan.base.io.DefaultResourceLoader;

public class DefaultDocumentFormater {
    protected XmlFormater formater;

    public void setFormater(XmlFormater formater) {
        this.formater = formater;
    }

    public void importObjectFromFile(String fileName) throws XmlAccessException {
        try {
            if (new File(fileName).exists()) {
                importDocument(newReader().read(new File(fileName)));
            } else {
                try (InputStream in = new DefaultResourceLoader().getResource(fileName).getInputStream()) {
                    importObject(in);
                }
            }
        } catch (IOException | DocumentException e) {
            throw new XmlAccessException(String.format("Read xml file '%s' failed!", fileName), e);
        }
    }

    public void importObjectFromString(String xml) throws XmlAccessException {
        try {
            importDocument(newReader().read(new StringReader(xml)));
        } catch (DocumentException e) {
            throw new XmlAccessException("Read xml string failed!", e);
        }
    }

    public void importObject(InputStream inputStream) throws XmlAccessException {
        try {
            importDocument(newReader().read(inputStream));
        } catch (DocumentException e) {
            throw new XmlAccessException("Read xml stream failed!", e);
        }
    }

    protected void importDocument(Document document) throws XmlAccessException {
        formater.importObjectFromElement(document.getRootElement());
    }

    public String exportObjectToString() throws XmlAccessException {
        StringWriter writer = new StringWriter();
        write(writer);
        return writer.toString();
    }

    public void exportObjectToFile(String fileName) throws XmlAccessException {
        try (OutputStream out = new FileOutputStream(fileName)) {
            exportObject(out);
        } catch (IOException e) {
            throw new XmlAccessException(String.format("Write xml file '%s' failed!", fileName), e);
        }
    }

    public void exportObject(OutputStream outputStream) throws XmlAccessException {
        try {
            XMLWriter xmlWriter = new XMLWriter(outputStream, OutputFormat.createPrettyPrint());
            xmlWriter.write(exportDocument());
            xmlWriter.flush();
        } catch (IOException e) {
            throw new XmlAccessException("Write xml failed!", e);
        }
    }

    protected void write(Writer writer) throws XmlAccessException {
        try {
            XMLWriter xmlWriter = new XMLWriter(writer, OutputFormat.createPrettyPrint());
            xmlWriter.write(exportDocument());
            xmlWriter.flush();
        } catch (IOException e) {
            throw new XmlAccessException("Write xml failed!", e);
        }
    }

    protected Document exportDocument() throws XmlAccessException {
        Element root = formater.exportObjectToElement(null);
        Document document = root.getDocument();
        if (document == null) {
            document = DocumentHelper.createDocument(root);
        }
        return document;
    }

    protected SAXReader newReader() {
        SAXReader reader = new SAXReader();
        reader.setEncoding("UTF-8");
        return reader;
    }
}
