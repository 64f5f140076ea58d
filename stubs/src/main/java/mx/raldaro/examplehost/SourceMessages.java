/*
 * Stand-in for the platform's texts: every code is looked up in the host's message source (which
 * holds the plugin's bundle), for every site alike.
 */
package mx.raldaro.examplehost;

import java.util.Locale;

import mx.raldaro.runway.spi.service.Messages;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * Texts from the host's message source, else the caller's fallback.
 */
@Component
public class SourceMessages implements Messages {

    private final MessageSource source;

    public SourceMessages(final MessageSource source) {
        this.source = source;
    }

    @Override
    public String site(final String siteId, final Locale locale, final String code, final String fallback) {
        return source.getMessage(code, null, fallback, locale);
    }

    @Override
    public String console(final String code, final String fallback) {
        return source.getMessage(code, null, fallback, LocaleContextHolder.getLocale());
    }
}
