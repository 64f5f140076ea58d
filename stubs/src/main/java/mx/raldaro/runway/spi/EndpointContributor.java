/*
 * Stand-in for the platform's plugin API (mx.raldaro.runway.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.runway.spi;

import java.util.List;

import mx.raldaro.runway.spi.model.Route;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;

/**
 * A plugin bean whose routes the host serves: a request that matches one of
 * {@link #routes()} is handed to {@link #handle(RouteRequest)}.
 */
public interface EndpointContributor {

    /**
     * @return the contributor's identity key
     */
    String key();

    /**
     * @return the routes to serve
     */
    List<Route> routes();

    /**
     * @param req the matched request
     * @return the answer, sent back as it is
     */
    RouteResponse handle(RouteRequest req);
}
