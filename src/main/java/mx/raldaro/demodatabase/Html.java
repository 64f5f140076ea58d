/*
 * Escapes text for HTML: the five characters that could end a text node or a quoted attribute
 * value become character references, so visitor and message text is never read as markup.
 */
package mx.raldaro.demodatabase;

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
        final StringBuilder out =
            new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }
}
