/*
 * Picks a data parser implementation by the descriptor's type string and hands it the descriptor's
 * payload as the script to run.
 */
package org.gardavan.brackets.app.parser;

import org.gardavan.brackets.app.DataParser;
import org.gardavan.brackets.app.DataParserFactory;
import org.gardavan.brackets.app.ParserDescriptor;

public class CommonDataParserFactory implements DataParserFactory {

    public static final String JS_DATA_PARSER = "JavascriptDataParser";

    public static final String BOTU_DATA_PARSER = "BotuDataParser";

    @Override
    public DataParser createDataParser(ParserDescriptor parserDescriptor) {
        // Matching is exact and case-sensitive; any other type string throws
        // UnsupportedOperationException naming that type.
        if (parserDescriptor.getType().equals(JS_DATA_PARSER)) {
            return new JsDataParser(parserDescriptor.getPayload());
        } else if (parserDescriptor.getType().equals(BOTU_DATA_PARSER)) {
            return new BotuDataParser(parserDescriptor.getPayload());
        } else {
            throw new UnsupportedOperationException(String.format(
                    "Unsupport parser '%s'!", parserDescriptor.getType()));
        }
    }
}
