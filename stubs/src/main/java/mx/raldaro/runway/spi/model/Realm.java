/*
 * Stand-in for the platform's plugin API (mx.raldaro.runway.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.runway.spi.model;

/**
 * Which requests a route is served for.
 */
public enum Realm {
    /** The sites' own pages. */
    TENANT
}
