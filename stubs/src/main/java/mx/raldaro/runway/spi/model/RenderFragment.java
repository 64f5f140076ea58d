/*
 * Stand-in for the platform's plugin API (mx.raldaro.runway.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.runway.spi.model;

/**
 * The HTML a widget places in a page.
 */
public record RenderFragment(String html) {

    public static RenderFragment of(final String html) {
        return new RenderFragment(html);
    }

    public static RenderFragment empty() {
        return new RenderFragment("");
    }
}
