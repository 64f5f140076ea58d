/*
 * Stand-in for the platform's plugin API (mx.raldaro.runway.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.runway.spi.model;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A request handed to a contributor.
 *
 * @param method   the HTTP method
 * @param path     the request path
 * @param site     the site the request is for
 * @param query    the query parameters
 * @param form     the form fields
 * @param clientIp the client address
 */
public record RouteRequest(
    String method,
    String path,
    SiteRef site,
    Map<String, List<String>> query,
    Map<String, List<String>> form,
    String clientIp
) {

    /**
     * @return the first value of the query parameter, if any
     */
    public Optional<String> param(final String name) {
        return Optional.ofNullable(query.get(name)).flatMap(v -> v.stream().findFirst());
    }
}
