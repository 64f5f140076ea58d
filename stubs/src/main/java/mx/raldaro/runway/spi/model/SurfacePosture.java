/*
 * Stand-in for the platform's plugin API (mx.raldaro.runway.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.runway.spi.model;

/**
 * How the host guards a route; the example host has only the default.
 */
public enum SurfacePosture {
    SAFE_DEFAULT;

    public static SurfacePosture safeDefault() {
        return SAFE_DEFAULT;
    }
}
