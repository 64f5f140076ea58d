/*
 * Stand-in for the platform's plugin API (mx.raldaro.runway.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.runway.spi.service;

import java.util.Locale;

/**
 * The host's texts.
 */
public interface Messages {

    /**
     * @return the site's text for the code in the locale, else the fallback
     */
    String site(String siteId, Locale locale, String code, String fallback);

    /**
     * @return the operator console's text for the code, else the fallback
     */
    String console(String code, String fallback);
}
