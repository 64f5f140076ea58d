/*
 * Stand-in for the platform's plugin API (mx.raldaro.runway.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.runway.spi;

import mx.raldaro.runway.spi.model.CaptchaWidget;

/**
 * The host's CAPTCHA provider.
 */
public interface CaptchaService {

    /**
     * @param siteId the site
     * @return the site's challenge, inactive with empty markup when it has none
     */
    CaptchaWidget widgetForSite(String siteId);

    /**
     * @param siteId the site
     * @param token  the token the form sent back
     * @param ip     the client address
     * @return whether the token answers a challenge of that site
     */
    boolean verify(String siteId, String token, String ip);
}
