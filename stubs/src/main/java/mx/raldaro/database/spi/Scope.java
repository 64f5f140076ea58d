/*
 * Stand-in for the platform's database API (mx.raldaro.database.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.database.spi;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Where a plugin's SQL runs: connections that see one scope's tables. An
 * {@link SQLException} from the work comes out as {@link DatabaseException}.
 */
public interface Scope {

    /**
     * The kinds of scope a consumer may be resolved for.
     */
    enum Kind { SITE }

    /**
     * JDBC work on a connection of the scope.
     *
     * @param <T> the work's result
     */
    @FunctionalInterface
    interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    /**
     * Runs the work on a connection of this scope.
     */
    <T> T read(Work<T> work);

    /**
     * Runs the work in one transaction, committed when it returns and rolled
     * back when it throws.
     */
    <T> T transaction(Work<T> work);
}
