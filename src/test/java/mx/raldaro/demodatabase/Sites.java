package mx.raldaro.demodatabase;

import javax.sql.DataSource;

import mx.raldaro.database.spi.Scope;
import mx.raldaro.examplehost.PostgresDatabases;
import mx.raldaro.runway.spi.model.SiteRef;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * What the tests share: each class has sites of its own, whose schemas it
 * drops before it runs, so an earlier run leaves nothing in its way.
 */
final class Sites {

    private Sites() {}

    static void drop(final DataSource dataSource, final String... siteIds) {
        final JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        for (final String id : siteIds) {
            jdbc.execute("DROP SCHEMA IF EXISTS " + PostgresDatabases.schemaOf(new SiteRef(id)) + " CASCADE");
        }
    }

    /**
     * The site's scope from the store's own handle.
     */
    static Scope scope(final GuestbookStore store, final String siteId) {
        return store.db().site(new SiteRef(siteId));
    }

    /**
     * A request from this client address; the rate limit counts per address.
     */
    static RequestPostProcessor from(final String ip) {
        return r -> {
            r.setRemoteAddr(ip);
            return r;
        };
    }
}
