/*
 * Stand-in for the platform's plugin API (mx.raldaro.runway.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.runway.spi.model;

/**
 * A site's challenge as the form shows it.
 *
 * @param active     whether the site has a challenge at all
 * @param tokenField the form field that carries the answer's token
 * @param html       the markup placed in the form
 */
public record CaptchaWidget(boolean active, String tokenField, String html) {}
