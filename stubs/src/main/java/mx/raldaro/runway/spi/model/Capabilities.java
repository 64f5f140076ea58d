/*
 * Stand-in for the platform's plugin API (mx.raldaro.runway.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.runway.spi.model;

import java.util.Set;

/**
 * The capability tags a widget declares.
 */
public record Capabilities(Set<String> tags) {

    public static Capabilities of(final String... tags) {
        return new Capabilities(Set.of(tags));
    }
}
