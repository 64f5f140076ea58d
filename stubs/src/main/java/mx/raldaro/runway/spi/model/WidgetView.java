/*
 * Stand-in for the platform's plugin API (mx.raldaro.runway.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.runway.spi.model;

import java.util.Locale;
import java.util.Map;

/**
 * The page a widget is rendered into.
 *
 * @param site       the site
 * @param locale     the page's locale
 * @param instanceId the widget instance's id on the page
 * @param path       the request path
 * @param query      the query parameters, first value each
 */
public record WidgetView(
    SiteRef site,
    Locale locale,
    String instanceId,
    String path,
    Map<String, String> query
) {}
