/*
 * Stand-in for the platform's per-site plugin settings: a site's setting KEY is the example
 * host's property host.sites.<site id>.KEY, so it can be set in application.properties or on the
 * command line.
 */
package mx.raldaro.examplehost;

import mx.raldaro.runway.spi.service.PluginSettings;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Per-site settings from the host's properties.
 */
@Component
public class PropertySettings implements PluginSettings {

    private final Environment env;

    public PropertySettings(final Environment env) {
        this.env = env;
    }

    @Override
    public Site site(final String siteId) {
        final String prefix = "host.sites." + siteId + ".";
        return new Site() {
            @Override
            public boolean bool(final String key, final boolean defaultValue) {
                return env.getProperty(prefix + key, Boolean.class, defaultValue);
            }

            @Override
            public long integer(final String key, final long defaultValue, final long min, final long max) {
                return Math.max(min, Math.min(max, env.getProperty(prefix + key, Long.class, defaultValue)));
            }
        };
    }
}
