/*
 * Stand-in for the platform's plugin API (mx.raldaro.runway.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.runway.spi.model;

/**
 * A site, by its id.
 */
public record SiteRef(String id) {}
