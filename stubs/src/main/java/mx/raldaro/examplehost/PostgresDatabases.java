/*
 * Stand-in for the platform's database service, on PostgreSQL through the host's DataSource. Each
 * site is a PostgreSQL schema of its own, made with the plugin's schema (the classpath resource
 * <pluginId>/schema.sql) on its first use; a site scope's connections have only that schema on
 * their search path, so a plugin's unfiltered queries see that site's rows alone.
 */
package mx.raldaro.examplehost;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import jakarta.servlet.http.HttpServletRequest;

import mx.raldaro.database.spi.DatabaseConsumer;
import mx.raldaro.database.spi.DatabaseException;
import mx.raldaro.database.spi.Databases;
import mx.raldaro.database.spi.Dialect;
import mx.raldaro.database.spi.PluginDatabase;
import mx.raldaro.database.spi.Scope;
import mx.raldaro.runway.spi.model.SiteRef;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The example host's {@link Databases}: one handle a consumer, site scopes as
 * PostgreSQL schemas.
 */
@Component
public class PostgresDatabases implements Databases {

    /**
     * PostgreSQL's sequences and row limits.
     */
    static final Dialect POSTGRES = new Dialect() {
        @Override
        public String nextValue(final String sequence) {
            return "nextval('" + sequence + "')";
        }

        @Override
        public long lastValue(final Connection c, final String sequence) throws SQLException {
            try (PreparedStatement ps = c.prepareStatement("SELECT currval(CAST(? AS regclass))")) {
                ps.setString(1, sequence);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getLong(1);
                }
            }
        }

        @Override
        public String limitOffset(final int limit, final int offset) {
            return "LIMIT " + limit + " OFFSET " + offset;
        }
    };

    /**
     * How long {@link PluginDatabase#available()} waits for the database to answer.
     */
    private static final int PROBE_SECONDS = 2;

    private final DataSource dataSource;

    public PostgresDatabases(final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The schema that holds a site's tables: its id, lower-cased, with every
     * character outside a-z and 0-9 turned into an underscore.
     */
    public static String schemaOf(final SiteRef site) {
        return "site_" + site.id().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "_");
    }

    /**
     * The site a request is for: its host name, one rule for the whole host.
     */
    static SiteRef siteOf(final HttpServletRequest request) {
        return new SiteRef(request.getServerName().toLowerCase(Locale.ROOT));
    }

    @Override
    public PluginDatabase of(final DatabaseConsumer consumer) {
        return new Handle(consumer);
    }

    /**
     * One consumer's handle.
     */
    private final class Handle implements PluginDatabase {

        private final DatabaseConsumer consumer;
        /**
         * The schemas that already hold the consumer's tables.
         */
        private final Set<String> ready = ConcurrentHashMap.newKeySet();

        Handle(final DatabaseConsumer consumer) {
            this.consumer = consumer;
        }

        @Override
        public boolean available() {
            try (Connection c = dataSource.getConnection()) {
                return c.isValid(PROBE_SECONDS);
            } catch (final SQLException | RuntimeException e) {
                // Until the pool has made its first connection, the pool itself fails with an
                // unchecked exception rather than an SQLException.
                return false;
            }
        }

        @Override
        public Scope site(final SiteRef site) {
            if (!consumer.scopes().contains(Scope.Kind.SITE)) {
                throw new IllegalStateException(consumer.pluginId() + " has no site scope");
            }
            return new SiteScope(schemaOf(site));
        }

        @Override
        public Scope currentSite() {
            return site(siteOf(((ServletRequestAttributes) RequestContextHolder
                .currentRequestAttributes()).getRequest()));
        }

        @Override
        public Dialect dialect() {
            return POSTGRES;
        }

        /**
         * Makes the schema with the consumer's tables, once.
         */
        private void prepare(final Connection c, final String schema) throws SQLException {
            if (ready.contains(schema)) {
                return;
            }
            synchronized (ready) {
                if (ready.contains(schema)) {
                    return;
                }
                try (Statement s = c.createStatement()) {
                    s.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
                    c.setSchema(schema);
                    s.execute(tables());
                }
                ready.add(schema);
            }
        }

        private String tables() {
            final String name = consumer.pluginId() + "/schema.sql";
            try (InputStream in = consumer.getClass().getClassLoader().getResourceAsStream(name)) {
                if (in == null) {
                    throw new IllegalStateException("no " + name + " on the class path");
                }
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (final IOException e) {
                throw new IllegalStateException(name + " could not be read", e);
            }
        }

        /**
         * Connections whose search path is one site's schema.
         */
        private final class SiteScope implements Scope {

            private final String schema;

            SiteScope(final String schema) {
                this.schema = schema;
            }

            @Override
            public <T> T read(final Work<T> work) {
                return run(work, false);
            }

            @Override
            public <T> T transaction(final Work<T> work) {
                return run(work, true);
            }

            private <T> T run(final Work<T> work, final boolean transaction) {
                try (Connection c = dataSource.getConnection()) {
                    prepare(c, schema);
                    // The pool puts the schema back when the connection returns to it.
                    c.setSchema(schema);
                    if (!transaction) {
                        return work.run(c);
                    }
                    c.setAutoCommit(false);
                    try {
                        final T result = work.run(c);
                        c.commit();
                        return result;
                    } catch (final SQLException | RuntimeException e) {
                        c.rollback();
                        throw e;
                    }
                } catch (final SQLException e) {
                    throw new DatabaseException(e.getMessage(), e);
                }
            }
        }
    }
}
