/*
 * Stand-in for the platform's plugin API (mx.raldaro.runway.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.runway.spi.model;

import java.util.Map;

/**
 * A contributor's answer, sent back as it is.
 */
public record RouteResponse(int status, Map<String, String> headers, byte[] body) {

    public static RouteResponse notFound() {
        return new RouteResponse(404, Map.of(), new byte[0]);
    }
}
