/*
 * Stand-in for the platform's plugin API (mx.raldaro.runway.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.runway.spi;

import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.RenderFragment;
import mx.raldaro.runway.spi.model.WidgetView;

/**
 * A plugin bean that renders an HTML fragment into a site page.
 */
public interface ContentWidget {

    /**
     * @return the widget kind
     */
    String key();

    /**
     * @param view the page being rendered
     * @return the fragment to place in it
     */
    RenderFragment render(WidgetView view);

    /**
     * @return the capability tags the widget declares
     */
    Capabilities capabilities();
}
