/*
 * Reads and writes the guestbook table with plain JDBC inside scopes from the plugin's database
 * handle, which it resolves once on first use. Every method takes the scope to run in: writes go
 * through site.transaction and reads through site.read, and the SQL that differs between
 * databases, the key sequence and row limits, comes from the handle's Dialect. Ids are drawn from
 * one sequence and a higher id is treated as newer, so paging, pruning and the console all order
 * by id descending. No query filters by site; which site's rows are seen rests on the scope the
 * connection comes from.
 */
package mx.raldaro.demodatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import mx.raldaro.database.spi.Databases;
import mx.raldaro.database.spi.Dialect;
import mx.raldaro.database.spi.PluginDatabase;
import mx.raldaro.database.spi.Scope;

/**
 * The guestbook's entries in the plugin's own table, read and written through
 * a site {@link Scope}.
 */
public class GuestbookStore {

        /**
         * The plugin's own entry table.
         */
        static final String TABLE =
                "runway_demo_database__entry";

        /**
         * The sequence every row draws its primary key from, through
         * {@link Dialect#nextValue(String)} and
         * {@link Dialect#lastValue(Connection, String)}.
         */
        static final String SEQUENCE =
                "runway_demo_database__entry_seq";
        /**
         * The endpoint's check and the widget's maxlength attributes both use these limits, so
         * browser and server stay in step.
         */
        static final int NAME_MAX = 80;
        static final int MESSAGE_MAX = 1000;
        /**
         * Zone of the calendar passed when reading created_at, so the stored timestamp is
         * interpreted as UTC. Each read makes its own Calendar, as a Calendar is not thread-safe.
         */
        private static final TimeZone UTC =
                TimeZone.getTimeZone(
                        "UTC"
                );

        private final Databases databases;
        private final GuestbookConsumer consumer;
        /**
         * volatile, so a handle written by one thread is seen by the others.
         */
        private volatile PluginDatabase db;
        /**
         * The highest prune cap, and how far the pages reach.
         */
        static final int ENTRIES_CEILING = 10000;

    /** One public guestbook entry. */
    public record Entry(
        long id, String name, String message,
        Instant at
    ) {}

    /** One page of entries, newest first, plus whether more remain. */
    public record Page(
        List<Entry> entries,
        int page,
        boolean more
    ) {}

    /**
     * @param databases the host service that hands out the consumer's
     *                  database handle
     * @param consumer  the consumer the handle is resolved for
     */
    public GuestbookStore(
        final Databases databases,
        final GuestbookConsumer consumer
    ) {
        this.databases = databases;
        this.consumer = consumer;
    }

    /**
     * The plugin's database handle, resolved on first use and kept.
     */
    public PluginDatabase db() {
        // Read once into a local so the null check and the return see the same value. Concurrent
        // first calls may each call databases.of, and whichever write lands last is kept.
        PluginDatabase handle =
                db;
        if (handle == null) {
            handle = databases.of(
                    consumer
            );
            db = handle;
        }
        return handle;
    }

    /**
     * Stores one entry and prunes the table down to the newest {@code cap}
     * rows, in one transaction.
     *
     * @param site    the signer's site scope
     * @param name    the visitor's name (length-checked by the endpoint)
     * @param message the visitor's message (length-checked by the
     *                endpoint)
     * @param cap     the prune cap
     * @return the new entry's primary key
     */
    public long add(
        final Scope site,
        final String name,
        final String message,
        final int cap
    ) {
        // The dialect is taken before the transaction and used only to build SQL text.
        final Dialect d = db().dialect();
        // The insert, the id lookup and the prune all run on connection c inside one
        // site.transaction call; lastValue has to read from the same connection the insert used.
        return site.transaction(
            c -> {
                final long id;
                // Only name and message are bound parameters; the key expression comes from the
                // dialect, and version, timestamps and updater are set in the SQL itself.
                try (
                    PreparedStatement ps =
                        c.prepareStatement(
                            "INSERT INTO "
                            + GuestbookStore.TABLE
                            + " (id, version, name, message,"
                            + " created_at, updated_at, updater)"
                            + " VALUES ("
                            + d.nextValue(
                                GuestbookStore.SEQUENCE
                            )
                            + ", 0, ?, ?,"
                            + " CURRENT_TIMESTAMP(6),"
                            + " CURRENT_TIMESTAMP(6),"
                            + " 'visitor')"
                        )
                ) {
                    ps.setString(
                        1,
                        name
                    );
                    ps.setString(
                        2,
                        message
                    );
                    ps.executeUpdate();
                }
                // The id the insert just drew from the sequence.
                id =
                    d.lastValue(
                        c,
                        GuestbookStore.SEQUENCE
                    );
                // The newest id past the cap; it and every older row
                // are deleted.
                Long cutoff =
                    null;
                // Finds the row at offset cap in id-descending order, the first one past the
                // newest cap. Example with cap 500 and 501 rows: the 501st newest id becomes the
                // cutoff and the delete leaves exactly 500; with 500 rows or fewer no row comes
                // back and nothing is deleted.
                try (
                    PreparedStatement ps =
                        c.prepareStatement(
                            "SELECT id FROM "
                            + GuestbookStore.TABLE
                            + " ORDER BY id DESC "
                            + d.limitOffset(
                                1,
                                cap
                            )
                        );
                    ResultSet rs =
                        ps.executeQuery()
                ) {
                    if (rs.next()) {
                        cutoff =
                            rs.getLong(
                                1
                            );
                    }
                }
                // A lowered cap is caught up in one step: with 1000 rows and cap 100, one sign
                // deletes everything older than the newest 100.
                if (cutoff != null) {
                    try (
                        PreparedStatement ps =
                            c.prepareStatement(
                                "DELETE FROM "
                                + GuestbookStore.TABLE
                                + " WHERE id <= ?"
                            )
                    ) {
                        ps.setLong(
                            1,
                            cutoff
                        );
                        ps.executeUpdate();
                    }
                }
                return id;
            }
        );
    }

    /**
     * Reads one page of this site's entries, newest first ({@code id
     * desc}). Pages beyond {@link #ENTRIES_CEILING} entries are empty.
     *
     * @param site     the site scope
     * @param page     the zero-based page to show
     * @param pageSize how many entries one page holds
     * @return the page, never null
     */
    public Page page(
        final Scope site,
        final int page,
        final int pageSize
    ) {
        final Dialect d =
            db().dialect();
        // A negative page reads as page 0.
        final int p = Math.max(
            0,
            page
        );
        // The long cast keeps the product from overflowing for a huge page number; once past this
        // test, p * pageSize is below 10000, so the int offset in the query cannot overflow
        // either. Example: page 500 with 20 per page gives 10000 and an empty page without any
        // query.
        if (
                (long) p
                        * pageSize
                >= GuestbookStore.ENTRIES_CEILING
        ) {
            return new GuestbookStore.Page(
                List.of(),
                p,
                false
            );
        }
        return site.read(
            c -> {
                final List<
                    GuestbookStore.Entry
                > entries =
                        new ArrayList<>();
                // One row more than a page is fetched only to learn whether another page follows.
                try (
                    PreparedStatement ps =
                        c.prepareStatement(
                            "SELECT id, name, message,"
                            + " created_at FROM "
                            + GuestbookStore.TABLE
                            + " ORDER BY id DESC "
                            + d.limitOffset(
                                pageSize
                                        + 1,
                                p * pageSize
                            )
                        );
                    ResultSet rs =
                        ps.executeQuery()
                ) {
                    while (rs.next()) {
                        // created_at is read through a UTC calendar, so the Instant does not
                        // depend on the JVM's default time zone.
                        entries.add(
                            new GuestbookStore.Entry(
                                rs.getLong(
                                    1
                                ),
                                rs.getString(
                                    2
                                ),
                                rs.getString(
                                    3
                                ),
                                rs
                                        .getTimestamp(
                                                4,
                                                Calendar.getInstance(
                                                        GuestbookStore.UTC
                                                )
                                        )
                                        .toInstant()
                            )
                        );
                    }
                }
                // Example with pageSize 20: 21 rows set more to true and keep the first 20, while
                // 20 rows or fewer mark the last page. Both branches return an unmodifiable copy.
                final boolean more =
                    entries.size()
                    > pageSize;
                return new GuestbookStore.Page(
                    more
                            ? List.copyOf(
                                    entries.subList(
                                            0,
                                            pageSize
                                    )
                            )
                            : List.copyOf(
                                    entries
                            ),
                    p,
                    more
                );
            }
        );
    }

    /**
     * Deletes one entry.
     *
     * @param site the site scope
     * @param id   the entry's primary key
     * @return whether a row was deleted (false when it was already gone)
     */
    public boolean delete(
        final Scope site,
        final long id
    ) {
        // A delete in a transaction of its own; an unknown id deletes nothing and gives false
        // rather than an error.
        return site.transaction(
            c -> {
                try (
                    PreparedStatement ps =
                        c.prepareStatement(
                            "DELETE FROM "
                            + GuestbookStore.TABLE
                            + " WHERE id = ?"
                        )
                ) {
                    ps.setLong(
                        1,
                        id
                    );
                    return ps.executeUpdate()
                    > 0;
                }
            }
        );
    }

    /**
     * @param site the site scope
     * @return how many entries this site holds
     */
    public int count(
        final Scope site
    ) {
        return site.read(
            c -> {
                try (
                    PreparedStatement ps =
                        c.prepareStatement(
                            "SELECT COUNT(*) FROM "
                            + GuestbookStore.TABLE
                        );
                    ResultSet rs =
                        ps.executeQuery()
                ) {
                    // COUNT(*) always returns exactly one row, so the result of rs.next() is not
                    // checked.
                    rs.next();
                    return rs.getInt(
                        1
                    );
                }
            }
        );
    }
}
