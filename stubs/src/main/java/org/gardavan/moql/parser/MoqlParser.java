// Stand-in for the maker's moql query engine (an engine, not rebuilt): checks a select statement and keeps it as text.
package org.gardavan.moql.parser;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.SelectorDefinition;

public abstract class MoqlParser {

    public static SelectorDefinition parseMoql(String moql) throws MoqlException {
        String statement = moql == null ? "" : moql.trim();
        while (statement.endsWith(";")) {
            statement = statement.substring(0, statement.length() - 1).trim();
        }
        if (!statement.matches("(?is)(select|with)\\s.+") || statement.contains(";")) {
            throw new MoqlException(String.format("'%s' isn't one select statement!", moql));
        }
        return new SelectorDefinition(statement);
    }

    public static String translateMetadata2Xml(SelectorDefinition selectorDefinition) throws MoqlException {
        Element element = DocumentHelper.createElement("selector");
        element.addCDATA(selectorDefinition.getStatement());
        return element.asXML();
    }

    public static SelectorDefinition translateXml2SelectorDefinition(String xml) throws MoqlException {
        try {
            return parseMoql(DocumentHelper.parseText(xml).getRootElement().getText());
        } catch (DocumentException e) {
            throw new MoqlException("Invalid syntax tree!", e);
        }
    }
}
