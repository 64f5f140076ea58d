/*
 * Declares the guestbook to the database service as a consumer: the plugin id its handle is keyed
 * by and the single scope kind, site, it may be resolved for.
 */
package mx.raldaro.demodatabase;

import java.util.Set;

import mx.raldaro.database.spi.DatabaseConsumer;
import mx.raldaro.database.spi.Scope;

/**
 * The guestbook's database consumer: identified by {@link #PLUGIN_ID} and
 * resolved at {@link Scope.Kind#SITE} scope only.
 */
public class GuestbookConsumer implements DatabaseConsumer {

    /**
     * The plugin id.
     */
    public static final String PLUGIN_ID = "runway-demo-database";

    @Override
    public String pluginId() {
        return GuestbookConsumer.PLUGIN_ID;
    }

    @Override
    public Set<Scope.Kind> scopes() {
        // Each site keeps its own guestbook.
        return Set.of(
                Scope.Kind.SITE
        );
    }
}
