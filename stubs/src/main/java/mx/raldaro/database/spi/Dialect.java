/*
 * Stand-in for the platform's database API (mx.raldaro.database.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.database.spi;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The SQL that differs between databases.
 */
public interface Dialect {

    /**
     * @param sequence the sequence name
     * @return the SQL expression that draws its next value
     */
    String nextValue(String sequence);

    /**
     * @param c        the connection that drew the value
     * @param sequence the sequence name
     * @return the value this connection drew last
     */
    long lastValue(Connection c, String sequence) throws SQLException;

    /**
     * @return the clause that limits a query to {@code limit} rows after
     *         skipping {@code offset}
     */
    String limitOffset(int limit, int offset);
}
