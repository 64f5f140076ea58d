/*
 * Serves the operator screen that pages through the current site's entries and deletes single
 * ones, both through the shared GuestbookStore and its lazily resolved handle. The listing always
 * renders: with the database missing or failing it shows an unavailable screen with no rows
 * instead of an error page. A delete answers with a flash message under one of two keys and a
 * redirect back to the listing, so reloading the result does not repeat the POST.
 */
package mx.raldaro.demodatabase;

import java.util.List;

import mx.raldaro.database.spi.DatabaseException;
import mx.raldaro.database.spi.PluginDatabase;
import mx.raldaro.runway.spi.service.ConsoleScreen;
import mx.raldaro.runway.spi.service.Messages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The guestbook's console screen: the operator reads and deletes what the
 * visitor widget collects. Both handlers require the
 * {@code runway-demo-database|manage} permission.
 */
@Controller
@ConsoleScreen
@RequestMapping(
    GuestbookConsoleController.BASE
)
public class GuestbookConsoleController {
    /**
     * The screen's own path, its request mapping and the redirect target after a delete.
     */
    static final String BASE =
        "/__admin/runway-demo-database";
    /**
     * The permission check both handlers require.
     */
    static final String GATE =
        "@authz.may('runway-demo-database|manage')";
    /**
     * Success messages go under FLASH and missing-entry or failure messages under FLASH_ERROR, so
     * the template can tell the two apart.
     */
    static final String FLASH =
        "guestbookFlash";
    static final String FLASH_ERROR =
        "guestbookError";

    private static final Logger log =
        LoggerFactory.getLogger(
            GuestbookConsoleController.class
        );

    /**
     * View model of the console template.
     *
     * @param available  whether the plugin database is available for this site
     *                   (when false the screen shows no rows)
     * @param page       this page's entries, newest first
     * @param count      the site's whole entry count
     */
    public record Screen(
        boolean available,
        GuestbookStore.Page page,
        int count
    ) {}

    private final GuestbookStore store;
    private final Messages messages;

    /**
     * @param store    the guestbook entry store
     * @param messages the console texts
     */
    public GuestbookConsoleController(
        final GuestbookStore store,
        final Messages messages
    ) {
        this.store = store;
        this.messages = messages;
    }

    /**
     * Renders this site's guestbook, newest first, 50 entries per page.
     *
     * @param page the zero-based page to show ({@code ?page=}, default 0)
     * @param m    the model
     * @return the view name for the shared operator layout
     */
    @GetMapping
    @PreAuthorize(
        GuestbookConsoleController.GATE
    )
    public String list(
        @RequestParam(
            name = "page", defaultValue = "0"
        ) final int page,
        final Model m
    ) {
        // The handle is resolved once and then reused, the same instance the public endpoints use.
        final PluginDatabase db = store.db();
        // Starts as the unavailable screen, so every path that does not finish the read below
        // still renders a complete model.
        GuestbookConsoleController.Screen screen =
            new GuestbookConsoleController.Screen(
                false,
                new GuestbookStore.Page(
                    List.of(), 0, false
                ),
                0
            );
        if (db.available()) {
            try {
                // A negative page is clamped to 0, and a page past the store's ceiling comes back
                // empty. The page and the count are two separate reads, so the count can differ
                // from the rows shown if entries change in between.
                screen =
                    new GuestbookConsoleController.Screen(
                        true,
                        store.page(
                            db.currentSite(),
                            Math.max(0, page),
                            50
                        ),
                        store.count(
                            db.currentSite()
                        )
                    );
            } catch (
                final DatabaseException e
            ) {
                // A failing database leaves the screen unavailable instead
                // of failing the page.
                log.warn(
                    "runway-demo-database: "
                    + "the guestbook could not "
                    + "be read: {}",
                    e.getMessage()
                );
            }
        }
        // The console template reads the view model under the name gb.
        m.addAttribute(
            "gb", screen
        );
        // The plugin template rendered inside the operator layout.
        m.addAttribute(
            "contentTemplate",
            "__plugin__/runway-demo-database/console"
        );
        // The title travels as a message key.
        m.addAttribute(
            "pageTitleKey",
            "guestbook.console.title"
        );
        return "operator/op-layout";
    }

    /**
     * Deletes one entry and redirects back to the listing with a flash
     * message.
     *
     * @param id    the entry's primary key
     * @param flash redirect flash attributes
     * @return the redirect to the listing
     */
    @PostMapping("/delete")
    @PreAuthorize(
        GuestbookConsoleController.GATE
    )
    public String delete(
        @RequestParam(
            name = "id"
        ) final long id,
        final RedirectAttributes flash
    ) {
        final PluginDatabase db = store.db();
        try {
            // An unavailable database short-circuits to false without touching the store, so it
            // reports the gone message rather than the failure one; store.delete also gives false
            // when no row has that id, for example after a second click on the same entry.
            final boolean deleted =
                db.available()
                && store.delete(
                    db.currentSite(), id
                );
            flash.addFlashAttribute(
                deleted
                    ? GuestbookConsoleController.FLASH
                    : GuestbookConsoleController.FLASH_ERROR,
                deleted
                    ? messages.console(
                        "guestbook."
                        + "console.deleted",
                        "Entry deleted."
                    )
                    : messages.console(
                        "guestbook."
                        + "console.gone",
                        "That entry is no "
                        + "longer there."
                    )
            );
        } catch (
            final DatabaseException e
        ) {
            log.warn(
                "runway-demo-database: "
                + "a guestbook entry "
                + "could not be "
                + "deleted: {}",
                e.getMessage()
            );
            // Only a DatabaseException is caught here; any other exception leaves the handler.
            flash.addFlashAttribute(
                GuestbookConsoleController.FLASH_ERROR,
                messages.console(
                    "guestbook."
                    + "console."
                    + "failed",
                    "The database "
                    + "could not be "
                    + "reached."
                )
            );
        }
        // Redirecting after the POST lets the flash attribute reach exactly the next request, the
        // listing.
        return "redirect:"
            + GuestbookConsoleController.BASE;
    }
}
