// Stand-in for the maker's sengee library: reads a markdown help page and renders it as HTML (commonmark).
package org.gardavan.sengee.hman.op;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class OpHelpManualHelper {
    public static OpHelpManual parse(String markdown) {
        return new OpHelpManual(markdown);
    }

    public static String toHtml(OpHelpManual manual) {
        return HtmlRenderer.builder().escapeHtml(true).build()
                .render(Parser.builder().build().parse(manual.getMarkdown()));
    }
}
