/*
 * Builds a DataParser from a ParserDescriptor read from descriptor XML.
 */
package org.gardavan.brackets.app;

public interface DataParserFactory {
	DataParser createDataParser(ParserDescriptor parserDescriptor);
}
