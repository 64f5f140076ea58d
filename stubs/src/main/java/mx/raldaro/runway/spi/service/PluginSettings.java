/*
 * Stand-in for the platform's plugin API (mx.raldaro.runway.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.runway.spi.service;

/**
 * A plugin's settings, per site.
 */
public interface PluginSettings {

    /**
     * @param siteId the site
     * @return that site's settings
     */
    Site site(String siteId);

    /**
     * One site's settings.
     */
    interface Site {

        /**
         * @return the flag, or the default when unset
         */
        boolean bool(String key, boolean defaultValue);

        /**
         * @return the number, or the default when unset, clamped to [min, max]
         */
        long integer(String key, long defaultValue, long min, long max);
    }
}
