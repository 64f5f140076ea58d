/*
 * Stand-in for the platform's database API (mx.raldaro.database.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.database.spi;

import java.util.Set;

/**
 * A plugin that keeps tables of its own.
 */
public interface DatabaseConsumer {

    /**
     * @return the plugin id the handle is keyed by
     */
    String pluginId();

    /**
     * @return the scope kinds the handle may be resolved for
     */
    Set<Scope.Kind> scopes();
}
