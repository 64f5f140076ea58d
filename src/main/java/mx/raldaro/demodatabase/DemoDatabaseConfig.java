/*
 * Wires the guestbook's beans for Spring: one consumer, one store built on it, and the endpoints,
 * widget and console controller built on that store and the host services. The store is a single
 * instance shared by the public endpoints and the console screen, so both go through the same
 * lazily resolved database handle. The widget and the endpoints receive the same CaptchaService,
 * so the challenge the widget renders is the one the sign handler verifies.
 */
package mx.raldaro.demodatabase;

import mx.raldaro.database.spi.Databases;
import mx.raldaro.runway.spi.CaptchaService;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.PluginSettings;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the guestbook example: the database consumer, the
 * store, the public endpoints, the widget and the operator console screen.
 *
 * <p>{@code proxyBeanMethods = false}: the {@code @Bean} methods call no other,
 * so no proxy is needed.
 */
@Configuration(proxyBeanMethods = false)
public class DemoDatabaseConfig {

    /**
     * The database consumer the plugin's database handle is resolved for.
     */
    @Bean
    public GuestbookConsumer runwayDemoDatabaseConsumer() {
        // A stateless instance that only reports the plugin id and scope set the store's handle is
        // resolved against.
        return new GuestbookConsumer();
    }

    /**
     * Keeps the guestbook's entries in the plugin's own table; the database
     * handle is resolved lazily for the given consumer.
     */
    @Bean
    public GuestbookStore runwayDemoDatabaseStore(
            final Databases databases,
            final GuestbookConsumer runwayDemoDatabaseConsumer
    ) {
        // Spring fills the parameters with the beans declared in this class, the consumer by its
        // type.
        return new GuestbookStore(
            databases, runwayDemoDatabaseConsumer
        );
    }

    /**
     * The guestbook's public endpoints: the anonymous visitor sign handler and
     * the JSON entries feed the widget's script reads.
     */
    @Bean
    public GuestbookEndpoints runwayDemoDatabaseEndpoints(
            final GuestbookStore runwayDemoDatabaseStore,
            final PluginSettings settings,
            final CaptchaService captcha
    ) {
        return new GuestbookEndpoints(
            runwayDemoDatabaseStore,
            settings,
            captcha
        );
    }

    /**
     * The guestbook widget: the sign form plus the entry list.
     */
    @Bean
    public GuestbookWidget runwayDemoDatabaseWidget(
            final PluginSettings settings,
            final Messages messages,
            final CaptchaService captcha
    ) {
        return new GuestbookWidget(settings, messages, captcha);
    }

    /**
     * The operator console screen that lists and deletes entries.
     */
    @Bean
    public GuestbookConsoleController runwayDemoDatabaseConsoleController(
            final GuestbookStore runwayDemoDatabaseStore,
            final Messages messages
    ) {
        // Gets the same store as the endpoints, so an entry deleted here is also gone from the
        // public feed.
        return new GuestbookConsoleController(runwayDemoDatabaseStore, messages);
    }
}
