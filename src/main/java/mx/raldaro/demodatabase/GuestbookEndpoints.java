/*
 * Handles the guestbook's two public routes: a JSON feed of entries that the widget's script
 * fetches, and the anonymous form POST that adds an entry. Both first check the site's enabled
 * setting, then reach the database through the shared GuestbookStore, turning a missing or failing
 * database into a 503 feed or an unavailable redirect rather than an error. A sign request passes
 * a fixed sequence of checks before anything is stored, and a per-address sliding window, kept in
 * memory in this instance and shared by all requests, limits how often one address may sign.
 */
package mx.raldaro.demodatabase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import mx.raldaro.database.spi.DatabaseException;
import mx.raldaro.database.spi.PluginDatabase;
import mx.raldaro.runway.spi.CaptchaService;
import mx.raldaro.runway.spi.EndpointContributor;
import mx.raldaro.runway.spi.model.CaptchaWidget;
import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.spi.model.Route;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;
import mx.raldaro.runway.spi.model.SiteRef;
import mx.raldaro.runway.spi.model.SurfacePosture;
import mx.raldaro.runway.spi.service.PluginSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.json.JsonMapper;

/**
 * The public endpoints of the guestbook:
 *
 * <ul>
 *   <li><b>{@code POST /guestbook/sign}</b> — an anonymous visitor leaves an
 *       entry from the widget's form. The handler validates it, verifies the
 *       site's CAPTCHA when a challenge is active, rate-limits by client
 *       address, stores it through the {@link GuestbookStore} and redirects
 *       back to the page with the outcome.</li>
 *   <li><b>{@code GET /guestbook/entries.json?page=N}</b> — one page of the
 *       site's entries as JSON, read by the widget's {@code guestbook.js};
 *       declared {@link Realm#TENANT}.</li>
 * </ul>
 */
public class GuestbookEndpoints implements EndpointContributor {

        private static final Logger log =
                LoggerFactory.getLogger(
                        GuestbookEndpoints.class
                );

        static final String SIGN_PATH =
                "/guestbook/sign";
        static final String ENTRIES_PATH =
                "/guestbook/entries.json";
        static final String OUTCOME_PARAM =
                "guestbook";
        /**
         * PAGE_SIZE times PAGE_MAX is 10000, equal to GuestbookStore.ENTRIES_CEILING, so the
         * highest page a client can ask for is the first one the store answers empty.
         */
        static final int PAGE_SIZE = 20;
        static final int PAGE_MAX = 500;
        /**
         * With these two values one address may sign at most 5 times in any 60000 ms span.
         */
        static final int SIGN_PER_WINDOW = 5;
        static final long WINDOW_MILLIS =
                TimeUnit.MINUTES.toMillis(
                        1
                );
        /**
         * Pruning starts only above this many tracked addresses, so below it the map keeps an
         * entry for every address seen.
         */
        private static final int MAX_TRACKED =
                10000;

        private final GuestbookStore store;
        private final PluginSettings settings;
        private final CaptchaService captcha;
        private final LongSupplier clockMillis;
        /**
         * One mapper per instance, built once and reused for every JSON response.
         */
        private final JsonMapper json =
                JsonMapper.builder().build();
        /**
         * Sign times per client address, oldest first; each deque is guarded by its own monitor
         * because ArrayDeque is not thread-safe.
         */
        private final ConcurrentMap<
                String,
                Deque<Long>
                > recent =
                new ConcurrentHashMap<>();

        /**
         * @param store    the entry store
         * @param settings the per-site settings (the {@code enabled}
         *                 switch and the {@code maxEntries} prune cap)
         * @param captcha  the host CAPTCHA service; verifies the widget's
         *                 token field before an entry is kept
         */
        public GuestbookEndpoints(
                final GuestbookStore store,
                final PluginSettings settings,
                final CaptchaService captcha
        ) {
                // Outside tests the rate-limit clock is wall-clock milliseconds.
                this(
                        store,
                        settings,
                        captcha,
                        System::currentTimeMillis
                );
        }

        /**
         * Package-private: the rate-limit clock is injected so the sliding
         * window is testable without sleeping.
         */
        GuestbookEndpoints(
                final GuestbookStore store,
                final PluginSettings settings,
                final CaptchaService captcha,
                final LongSupplier clockMillis
        ) {
                this.store = store;
                this.settings = settings;
                this.captcha = captcha;
                this.clockMillis = clockMillis;
        }

        /**
         * The contributor's identity key.
         */
        @Override
        public String key() {
                return GuestbookConsumer.PLUGIN_ID
                        + "/guestbook";
        }

    /**
     * The tenant-only entries feed and the anonymous sign-form POST.
     */
    @Override
    public List<Route> routes() {
        // Both routes listed here must also have a case in handle's switch, which dispatches on
        // the same method and path.
        return List.of(
            new Route(
                "GET",
                ENTRIES_PATH,
                Realm.TENANT,
                SurfacePosture.safeDefault()
            ),
            Route.anonymousPost(
                SIGN_PATH,
                SurfacePosture.safeDefault()
            )
        );
    }

    /**
     * Dispatches on {@code method path}; anything else is
     * {@link RouteResponse#notFound()}.
     */
    @Override
    public RouteResponse handle(
        final RouteRequest req
    ) {
        // The key is the upper-cased method, a space and the path, for example POST
        // /guestbook/sign; method case is ignored but the path must match exactly. The case labels
        // are compile-time constants only because both paths are static final String literals.
        return switch (
            req.method().toUpperCase(
                Locale.ROOT
            ) + " " + req.path()
        ) {
            case
                "GET "
                + ENTRIES_PATH ->
                entries(req);
            case
                "POST "
                + SIGN_PATH ->
                sign(req);
            default ->
                RouteResponse
                    .notFound();
        };
    }

    /**
     * Whether this site runs the plugin at all (the {@code enabled}
     * setting).
     *
     * @param settings the per-site settings
     * @param siteId   the request's site id
     * @return the resolved flag, {@code true} by default
     */
    static boolean enabled(
        final PluginSettings settings,
        final String siteId
    ) {
        return settings
            .site(siteId)
            .bool(
                "enabled",
                true
            );
    }

    /**
     * The prune cap — the {@code maxEntries} setting, default 500, clamped
     * to {@code [10, ENTRIES_CEILING]}.
     *
     * @param settings the per-site settings
     * @param siteId   the request's site id
     * @return the resolved cap
     */
    static int cap(
        final PluginSettings settings,
        final String siteId
    ) {
        // The cast to int cannot overflow because the value is bounded by ENTRIES_CEILING; an
        // unset maxEntries gives 500.
        return (int) settings
            .site(siteId)
            .integer(
                "maxEntries",
                500L,
                10L,
                GuestbookStore.ENTRIES_CEILING
            );
    }

    /**
     * Handles {@code GET /guestbook/entries.json?page=N}: 404 when the
     * plugin is off for the site, 503 with {@code available: false} when
     * the database is missing or fails, else the page as JSON.
     *
     * @param req the route request (the {@code page} query parameter,
     *            default 0, clamped to {@link #PAGE_MAX})
     */
    private RouteResponse entries(
        final RouteRequest req
    ) {
        final String siteId =
            req.site().id();
        if (
                !enabled(
                        settings,
                        siteId
                )
        ) {
            return RouteResponse
                .notFound();
        }
        final PluginDatabase db =
            store.db();
        // A LinkedHashMap keeps insertion order, so the JSON keys come out as available, page,
        // more, entries.
        final Map<
            String,
            Object
        > payload = new LinkedHashMap<>();
        // The unavailable body carries only available set to false.
        if (!db.available()) {
            payload.put(
                "available",
                false
            );
            return json(
                503,
                payload
            );
        }
        // A missing page parameter reads as 0, and one that is not a number throws and leaves page
        // at 0. Examples: page=-3 gives 0, page=abc gives 0, page=9999 gives 500, which the store
        // answers with an empty page.
        int page = 0;
        try {
            page = Math.min(
                GuestbookEndpoints.PAGE_MAX,
                Math.max(
                    0,
                    Integer.parseInt(
                        req
                            .param(
                                "page"
                            )
                            .orElse(
                                "0"
                            )
                    )
                )
            );
        } catch (
            final NumberFormatException ignored
        ) {}
        try {
            // The scope comes from the request's own site id, not from the handle's current site.
            final GuestbookStore.Page p =
                store.page(
                    db.site(
                        new SiteRef(
                            siteId
                        )
                    ),
                    page,
                    GuestbookEndpoints.PAGE_SIZE
                );
            final List<
                Map<
                    String,
                    Object
                >
            > entries =
                new ArrayList<>();
            // Map.of rejects null values, so each entry needs a non-null name and message, which
            // add always stores. The time is written with Instant.toString, an ISO-8601 UTC
            // string.
            for (final GuestbookStore.Entry e : p.entries()) {
                entries.add(
                    Map.of(
                        "name",
                        e.name(),
                        "message",
                        e.message(),
                        "at",
                        e
                            .at()
                            .toString()
                    )
                );
            }
            payload.put(
                "available",
                true
            );
            payload.put(
                "page",
                p.page()
            );
            payload.put(
                "more",
                p.more()
            );
            payload.put(
                "entries",
                entries
            );
            return json(
                200,
                payload
            );
        } catch (
            final DatabaseException e
        ) {
            // Database read failures are logged and reported the same way as a missing database,
            // so the feed answers 503 for them rather than 500.
            GuestbookEndpoints.log.warn(
                "runway-demo-database: "
                + "the guestbook of site "
                + "'{}' could not be read: "
                + "{}",
                siteId,
                e.getMessage()
            );
            payload.put(
                "available",
                false
            );
            return json(
                503,
                payload
            );
        }
    }

    /**
     * Handles {@code POST /guestbook/sign}, the visitor's sign form.
     *
     * <p>Every outcome is a 303 back to the page:
     *
     * <ul>
     *   <li>a non-empty {@code website} honeypot field is a silent
     *       success;</li>
     *   <li>a blank or over-length name or message, or control
     *       characters in them, give {@code ?guestbook=invalid};</li>
     *   <li>a failed challenge gives {@code captcha}, the per-client
     *       rate limit {@code limited};</li>
     *   <li>a missing or failing database gives {@code unavailable}.</li>
     * </ul>
     *
     * @param req the route request ({@code return} is the page to go back
     *            to, clamped by {@link #safeLocalPath(String)})
     */
    private RouteResponse sign(
        final RouteRequest req
    ) {
        final String siteId =
            req.site().id();
        if (
                !enabled(
                        settings,
                        siteId
                )
        ) {
            return RouteResponse
                .notFound();
        }
        // The return target is clamped first because every outcome below redirects to it.
        final String back =
            GuestbookEndpoints.safeLocalPath(
                GuestbookEndpoints.field(
                    req,
                    "return"
                )
            );
        // The honeypot is checked before validation and rate limiting, so a bot that fills it gets
        // the thanks redirect, stores nothing and uses no rate-limit slot.
        if (
            !GuestbookEndpoints
                .field(req, "website")
                .isEmpty()
        ) {
            return GuestbookEndpoints.redirect(
                back,
                "thanks"
            );
        }
        // field strips both values, so whitespace-only input counts as empty.
        final String name =
            GuestbookEndpoints.field(
                req,
                "name"
            );
        final String message =
            GuestbookEndpoints.field(
                req,
                "message"
            );
        // Lengths count UTF-16 chars after stripping and use the same limits the widget puts in
        // its maxlength attributes; tab and line breaks are accepted only in the message.
        if (
            name.isEmpty()
            || message.isEmpty()
            || name.length()
            > GuestbookStore.NAME_MAX
            || message.length()
            > GuestbookStore.MESSAGE_MAX
            || GuestbookEndpoints.hasControl(
                name
            )
            || GuestbookEndpoints.hasControlBesidesLines(
                message
            )
        ) {
            return GuestbookEndpoints.redirect(
                back,
                "invalid"
            );
        }
        // When the site has no active challenge, no token is checked at all; when it has one, the
        // token is read from whatever field name the challenge reports.
        final CaptchaWidget challenge =
            captcha.widgetForSite(
                siteId
            );
        if (
                challenge.active()
                && !captcha.verify(
                        siteId,
                        GuestbookEndpoints
                            .field(
                                req,
                                challenge
                                    .tokenField()
                            ),
                        req.clientIp()
                )
        ) {
            return GuestbookEndpoints.redirect(
                back,
                "captcha"
            );
        }
        // The rate limit runs after validation and the challenge, so only submissions that would
        // otherwise be kept take a slot; an invalid form or a failed challenge does not count
        // against the address.
        if (
                !allow(
                        req.clientIp()
                )
        ) {
            return GuestbookEndpoints.redirect(
                back,
                "limited"
            );
        }
        final PluginDatabase db =
            store.db();
        // This check comes after the rate limit, so a sign attempt made while the database is
        // missing still takes a slot.
        if (!db.available()) {
            return GuestbookEndpoints.redirect(
                back,
                "unavailable"
            );
        }
        try {
            // The cap is read on every sign, so a changed maxEntries takes effect with the next
            // entry, which prunes the table down to it.
            store.add(
                db.site(
                    new SiteRef(
                        siteId
                    )
                ),
                name,
                message,
                GuestbookEndpoints.cap(
                    settings,
                    siteId
                )
            );
        } catch (
            final DatabaseException e
        ) {
            GuestbookEndpoints.log.warn(
                "runway-demo-database: "
                + "a guestbook entry for "
                + "site '{}' was not kept: {}",
                siteId,
                e.getMessage()
            );
            return GuestbookEndpoints.redirect(
                back,
                "unavailable"
            );
        }
        return GuestbookEndpoints.redirect(
            back,
            "thanks"
        );
    }

    /**
     * Sliding-window rate limit: at most {@link #SIGN_PER_WINDOW}
     * entries per client address per {@link #WINDOW_MILLIS}. Once more
     * than {@link #MAX_TRACKED} addresses are tracked, the expired ones
     * are pruned.
     *
     * @param clientIp the caller's client address, possibly {@code null}
     * @return {@code true} when this entry is within the client's window
     */
    boolean allow(
        final String clientIp
    ) {
        // Example with 5 signs per 60000 ms window: signs at 0, 1000, 2000, 3000 and 4000 ms fill
        // the deque, so one at 30000 ms is refused; at 60000 ms the time 0 is dropped because
        // 60000 - 0 >= 60000, and the sign is allowed.
        final long now =
            clockMillis.getAsLong();
        if (
                recent.size()
                > GuestbookEndpoints.MAX_TRACKED
        ) {
            // The sweep drops addresses whose deque is empty or whose newest time is a whole
            // window old, since such a deque could not refuse a new sign anyway. It runs on the
            // calling request's thread, which pays for one full pass over the map.
            recent
                .entrySet()
                .removeIf(
                    e -> {
                        synchronized (e.getValue()) {
                            return (
                                e
                                    .getValue()
                                    .isEmpty()
                                || now
                                - e
                                    .getValue()
                                    .peekLast()
                                >= GuestbookEndpoints.WINDOW_MILLIS
                            );
                        }
                    }
                );
        }
        // All callers without an address share one unknown bucket, and so one common limit.
        final Deque<
            Long
        > times = recent.computeIfAbsent(
            clientIp == null
                ? "unknown"
                : clientIp,
            k -> new ArrayDeque<>()
        );
        synchronized (times) {
            // Times are appended in call order, so the deque is oldest first and the loop can stop
            // at the first time still inside the window.
            while (
                !times.isEmpty()
                && now
                - times.peekFirst()
                >= GuestbookEndpoints.WINDOW_MILLIS
            ) {
                times.pollFirst();
            }
            if (
                    times.size()
                    >= GuestbookEndpoints.SIGN_PER_WINDOW
            ) {
                // A refused sign is not recorded, so repeated attempts do not push the window
                // further out.
                return false;
            }
            times.addLast(now);
            return true;
        }
    }

    /**
     * @param s the candidate text
     * @return whether it contains any ISO control character
     */
    private static boolean hasControl(
        final String s
    ) {
        // Character.isISOControl covers U+0000 to U+001F and U+007F to U+009F, so a name may hold
        // no tab or line break.
        return s.chars().anyMatch(
            Character::isISOControl
        );
    }

    /**
     * Control-character check for a multi-line field.
     *
     * @param s the candidate text
     * @return whether it contains an ISO control character other than
     *         line feed, carriage return or tab
     */
    private static boolean hasControlBesidesLines(
        final String s
    ) {
        return s.chars().anyMatch(
            c ->
                Character.isISOControl(
                    c
                )
                && c
                != '\n'
                && c
                != '\r'
                && c
                != '\t'
        );
    }

    /**
     * @param req  the route request
     * @param name the named form field
     * @return the first of its values, stripped, or the empty string
     */
    private static String field(
        final RouteRequest req,
        final String name
    ) {
        final List<
            String
        > values = req.form().get(name);
        // Only the first value counts when a field is sent more than once, and an absent field
        // gives the empty string, never null.
        return values
                == null
                ||
                values.isEmpty()
                ? ""
                : values
                        .get(
                                0
                        )
                        .strip();
    }

    /**
     * Clamps a user-supplied return target to a site-local path —
     * anything absolute, protocol-relative, or backslash-tricked
     * resolves to the site root, so the redirect back never leaves the
     * site.
     *
     * @param path the raw {@code return} field
     * @return the path itself when local, else {@code /}
     */
    static String safeLocalPath(
        final String path
    ) {
        // Example: /guestbook?x=1 is kept as it is, while a full URL, //host/x or relative-page
        // all give /. A path that contains :// anywhere, even in its query, also falls back to /.
        if (
            path == null
            || !path.startsWith("/")
            || path.startsWith("//")
            || path.contains("://")
        ) {
            return "/";
        }
        // Reject control characters, space, backslash and DEL.
        for (int i = 0; i < path.length(); i++) {
            final char c = path.charAt(
                i
            );
            // Space and every char below it are refused, as are backslash and DEL, so /\host is
            // refused here even though it passes the first test.
            if (
                    c <= ' '
                    || c == '\\'
                    || c == 0x7f
            ) {
                return "/";
            }
        }
        return path;
    }

    /**
     * The 303 back to the page with the outcome code.
     *
     * @param path    the clamped local return path
     * @param outcome {@code thanks|invalid|limited|captcha|unavailable}
     * @return a body-less 303 with the outcome in the query
     */
    private static RouteResponse redirect(
        final String path,
        final String outcome
    ) {
        // A path that already carries a query gets & instead of ?; for example /news?p=2 with
        // outcome thanks gives /news?p=2&guestbook=thanks.
        final String location =
            path
            + (
                path.contains(
                    "?"
                ) ? "&" : "?"
            )
            + GuestbookEndpoints.OUTCOME_PARAM
            + "="
            + outcome;
        // 303 makes the browser follow with a GET, so reloading the landing page does not resend
        // the form; no-store keeps the outcome redirect out of caches.
        return new RouteResponse(
            303,
            Map.of(
                "Location",
                location,
                "Cache-Control",
                "no-store"
            ),
            new byte[
                0
            ]
        );
    }

    /**
     * A JSON response.
     *
     * @param status  the HTTP status
     * @param payload the body
     * @return the JSON response, never cached
     */
    private RouteResponse json(
        final int status,
        final Object payload
    ) {
        // no-store keeps each page of the feed out of caches, so a new entry appears on the next
        // fetch.
        return new RouteResponse(
            status,
            Map.of(
                "Content-Type",
                "application/json; charset=utf-8",
                "Cache-Control",
                "no-store"
            ),
            json.writeValueAsBytes(
                payload
            )
        );
    }
}
