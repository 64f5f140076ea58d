/*
 * Stand-in for the platform's database API (mx.raldaro.database.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.database.spi;

/**
 * The database could not be reached or refused the work.
 */
public class DatabaseException extends RuntimeException {

    public DatabaseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
