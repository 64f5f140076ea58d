/*
 * Stand-in for the platform's site pages: GET / is a plain page holding the fragment of each
 * ContentWidget bean, rendered for that request.
 */
package mx.raldaro.examplehost;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

import mx.raldaro.runway.spi.ContentWidget;
import mx.raldaro.runway.spi.model.WidgetView;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The example site's page.
 */
@Controller
public class PublicPage {

    private final List<ContentWidget> widgets;

    public PublicPage(final List<ContentWidget> widgets) {
        this.widgets = widgets;
    }

    @GetMapping(path = "/", produces = MediaType.TEXT_HTML_VALUE)
    @ResponseBody
    public String page(final HttpServletRequest request, final Locale locale) {
        final Map<String, String> query = new LinkedHashMap<>();
        request.getParameterMap().forEach((k, v) -> query.put(k, v[0]));
        final StringBuilder body = new StringBuilder();
        for (int i = 0; i < widgets.size(); i++) {
            final ContentWidget widget = widgets.get(i);
            body.append(widget.render(new WidgetView(
                PostgresDatabases.siteOf(request),
                locale,
                widget.key() + "-" + i,
                request.getRequestURI(),
                query
            )).html());
        }
        return "<!DOCTYPE html><html lang=\"" + locale.toLanguageTag() + "\"><head>"
            + "<meta charset=\"utf-8\"><title>Example site</title></head><body><main>"
            + body + "</main></body></html>";
    }
}
