/*
 * Escapes text for HTML: the five characters that could end a text node or a quoted attribute
 * value become character references, so visitor and message text is never read as markup.
 */
package mx.raldaro.demodatabase;

import org.springframework.web.util.HtmlUtils;

/**
 * HTML escaping for text and attribute values.
 */
final class Html {

    private Html() {}

    /**
     * @param s the raw text
     * @return the text with {@code & < > " '} escaped
     */
    static String escape(
        final String s
    ) {
        // With a UTF- encoding Spring escapes these five alone and leaves every other character.
        return HtmlUtils.htmlEscape(
            s,
            "UTF-8"
        );
    }
}
