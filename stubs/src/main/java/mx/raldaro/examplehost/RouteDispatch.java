/*
 * Stand-in for the platform's route dispatch: a request whose method and path match a route of an
 * EndpointContributor bean goes to that contributor's handle(), and its RouteResponse goes back as
 * it is. Every other request passes on.
 */
package mx.raldaro.examplehost;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import mx.raldaro.runway.spi.EndpointContributor;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;

import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Serves the contributors' routes; as a {@link RequestMatcher} it tells which
 * requests are theirs.
 */
@Component
public class RouteDispatch extends OncePerRequestFilter implements RequestMatcher {

    private final List<EndpointContributor> contributors;

    public RouteDispatch(final List<EndpointContributor> contributors) {
        this.contributors = contributors;
    }

    @Override
    public boolean matches(final HttpServletRequest request) {
        return contributor(request).isPresent();
    }

    private Optional<EndpointContributor> contributor(final HttpServletRequest request) {
        return contributors.stream()
            .filter(c -> c.routes().stream().anyMatch(r ->
                r.method().equalsIgnoreCase(request.getMethod())
                && r.path().equals(request.getRequestURI())))
            .findFirst();
    }

    @Override
    protected void doFilterInternal(
        final HttpServletRequest request,
        final HttpServletResponse response,
        final FilterChain chain
    ) throws ServletException, IOException {
        final Optional<EndpointContributor> contributor = contributor(request);
        if (contributor.isEmpty()) {
            chain.doFilter(request, response);
            return;
        }
        // The servlet's parameters: the query string's, and on a form post the form's too.
        final Map<String, List<String>> params = new LinkedHashMap<>();
        request.getParameterMap().forEach((k, v) -> params.put(k, Arrays.asList(v)));
        final RouteResponse answer = contributor.get().handle(new RouteRequest(
            request.getMethod(),
            request.getRequestURI(),
            PostgresDatabases.siteOf(request),
            params,
            params,
            request.getRemoteAddr()
        ));
        response.setStatus(answer.status());
        answer.headers().forEach(response::setHeader);
        response.getOutputStream().write(answer.body());
    }
}
