/*
 * Stand-in for the platform's database API (mx.raldaro.database.spi): only the members the plugin
 * calls. The example host's PostgresDatabases implements it.
 */
package mx.raldaro.database.spi;

/**
 * The host service that hands each plugin its database handle.
 */
public interface Databases {

    /**
     * @param consumer the plugin asking, with its id and the scope kinds it may use
     * @return that consumer's handle
     */
    PluginDatabase of(DatabaseConsumer consumer);
}
