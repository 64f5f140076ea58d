/*
 * Stand-in for the platform's plugin API (mx.raldaro.runway.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.runway.spi.model;

/**
 * One route a contributor serves: the method and the exact path.
 */
public record Route(String method, String path, Realm realm, SurfacePosture posture) {

    /**
     * A POST that visitors send without signing in.
     */
    public static Route anonymousPost(final String path, final SurfacePosture posture) {
        return new Route("POST", path, Realm.TENANT, posture);
    }
}
