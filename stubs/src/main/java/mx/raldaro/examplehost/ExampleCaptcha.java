/*
 * A plain stand-in for a CAPTCHA provider. A site's challenge is active when its setting
 * host.sites.<site id>.captcha is true; the challenge is a checkbox whose value is a token issued
 * for that site, and a token passes verification once.
 */
package mx.raldaro.examplehost;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mx.raldaro.runway.spi.CaptchaService;
import mx.raldaro.runway.spi.model.CaptchaWidget;
import mx.raldaro.runway.spi.service.PluginSettings;

import org.springframework.stereotype.Component;

/**
 * The example host's challenge: tick the box.
 */
@Component
public class ExampleCaptcha implements CaptchaService {

    static final String TOKEN_FIELD = "captcha-token";

    private final PluginSettings settings;
    /**
     * The site each issued, not yet used token belongs to.
     */
    private final Map<String, String> issued = new ConcurrentHashMap<>();

    public ExampleCaptcha(final PluginSettings settings) {
        this.settings = settings;
    }

    @Override
    public CaptchaWidget widgetForSite(final String siteId) {
        if (!settings.site(siteId).bool("captcha", false)) {
            return new CaptchaWidget(false, TOKEN_FIELD, "");
        }
        final String token = UUID.randomUUID().toString();
        issued.put(token, siteId);
        return new CaptchaWidget(true, TOKEN_FIELD,
            "<label class=\"rw-captcha\"><input type=\"checkbox\" name=\"" + TOKEN_FIELD
            + "\" value=\"" + token + "\" required> I am not a robot</label>");
    }

    @Override
    public boolean verify(final String siteId, final String token, final String ip) {
        return siteId.equals(issued.remove(token));
    }
}
