/*
 * Drives the operator console through MockMvc with HTTP Basic as the host's operator: listing a
 * site's entries page by page, refusing anonymous requests, deleting an entry and reporting a
 * failed delete. Each test uses a site host of its own, whose schema is dropped once before the
 * class runs, so counts start at zero. Entries go in straight through the store and are read back
 * through the console HTML and, after a delete, the public JSON feed. Delete outcomes travel as
 * flash attributes from the redirect into the next list request.
 */
package mx.raldaro.demodatabase;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import javax.sql.DataSource;

import mx.raldaro.examplehost.PostgresDatabases;
import mx.raldaro.runway.spi.model.SiteRef;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.servlet.FlashMap;

/**
 * The operator's console screen, signed in with HTTP Basic as the example
 * host's operator.
 */
@OnExampleHost
class GuestbookConsoleTest {

    static final String CONSOLE = GuestbookConsoleController.BASE;

    @Autowired
    MockMvc mvc;
    @Autowired
    GuestbookStore store;

    /**
     * JUnit's Spring extension resolves the DataSource parameter for this static hook. Dropping
     * first keeps rows from an earlier run out of counts such as 51 or 0.
     */
    @BeforeAll
    static void clean(@Autowired final DataSource dataSource) {
        Sites.drop(dataSource, "list.console.test", "delete.console.test", "broken.console.test");
    }

    /**
     * Copying every flash attribute onto the request replays what a browser carries after the
     * delete redirect, so the list can show that outcome; an empty FlashMap lists with no notice.
     */
    private ResultActions list(final String site, final String page, final FlashMap flash) throws Exception {
        final MockHttpServletRequestBuilder request = get("http://" + site + CONSOLE).param("page", page)
            .with(httpBasic("operator", "operator"));
        flash.forEach(request::flashAttr);
        return mvc.perform(request);
    }

    /**
     * A delete needs both the Basic credentials and a CSRF token, and the id is sent as a plain
     * request parameter.
     */
    private ResultActions delete(final String site, final long id) throws Exception {
        return mvc.perform(post("http://" + site + CONSOLE + "/delete").param("id", Long.toString(id))
            .with(httpBasic("operator", "operator")).with(csrf()));
    }

    @Test
    void theOperatorSeesTheSitesEntriesPageByPage() throws Exception {
        // Fifty-one entries are more than fit on one page, so page 0 holds the newest (message51)
        // and a next link but no link to page -1, and page 1 holds the oldest and no link to page
        // 2.
        for (int i = 1; i <= 51; i++) {
            store.add(Sites.scope(store, "list.console.test"), "name" + i, "message" + i, 500);
        }
        list("list.console.test", "0", new FlashMap())
            .andExpect(status().isOk())
            .andExpect(content().string(containsString("<title>Guestbook</title>")))
            .andExpect(content().string(containsString("Entries on this site: 51")))
            .andExpect(content().string(containsString("<td>message51</td>")))
            .andExpect(content().string(not(containsString("<td>message1</td>"))))
            .andExpect(content().string(containsString(
                "action=\"" + CONSOLE + "/delete\"><input type=\"hidden\" name=\"_csrf\"")))
            .andExpect(content().string(containsString("href=\"" + CONSOLE + "?page=1\"")))
            .andExpect(content().string(not(containsString("?page=-1"))));
        list("list.console.test", "1", new FlashMap())
            .andExpect(content().string(containsString("<td>message1</td>")))
            .andExpect(content().string(containsString("href=\"" + CONSOLE + "?page=0\"")))
            .andExpect(content().string(not(containsString("?page=2"))));
    }

    @Test
    void anonymousIsRefused() throws Exception {
        // The POST carries a CSRF token so that its refusal comes from the missing credentials,
        // not from CSRF; both requests get 401.
        mvc.perform(get("http://list.console.test" + CONSOLE)).andExpect(status().isUnauthorized());
        mvc.perform(post("http://list.console.test" + CONSOLE + "/delete").param("id", "1").with(csrf()))
            .andExpect(status().isUnauthorized());
    }

    @Test
    void aDeletedEntryIsGoneFromTheConsoleAndTheFeed() throws Exception {
        final long id = store.add(Sites.scope(store, "delete.console.test"), "Ana", "to be deleted", 500);

        // A successful delete redirects back to the console base with a success flash; the
        // returned FlashMap is passed into the next list request.
        final FlashMap deleted = delete("delete.console.test", id)
            .andExpect(redirectedUrl(CONSOLE))
            .andExpect(flash().attribute(GuestbookConsoleController.FLASH, "Entry deleted."))
            .andReturn().getFlashMap();
        list("delete.console.test", "0", deleted)
            .andExpect(content().string(containsString("Entry deleted.")))
            .andExpect(content().string(containsString("Entries on this site: 0")))
            .andExpect(content().string(not(containsString("to be deleted"))));
        // The public feed for the same site no longer lists the message either, so the delete
        // removed the row rather than hiding it in the console.
        mvc.perform(get("http://delete.console.test" + GuestbookEndpoints.ENTRIES_PATH))
            .andExpect(content().string(not(containsString("to be deleted"))));

        // Deleting the same id again finds no row and sets the error flash instead of the success
        // one.
        delete("delete.console.test", id)
            .andExpect(flash().attribute(GuestbookConsoleController.FLASH_ERROR, "That entry is no longer there."));
    }

    @Test
    void aDeleteTheDatabaseFailsIsReported(@Autowired final DataSource dataSource) throws Exception {
        final long id = store.add(Sites.scope(store, "broken.console.test"), "Ana", "m", 500);
        // Renaming the table inside the site's schema makes the delete statement fail while the
        // database itself still answers; the console reports this with the same "could not be
        // reached" error flash and the same redirect.
        new JdbcTemplate(dataSource).execute("ALTER TABLE "
            + PostgresDatabases.schemaOf(new SiteRef("broken.console.test")) + "."
            + GuestbookStore.TABLE + " RENAME TO broken");

        delete("broken.console.test", id)
            .andExpect(redirectedUrl(CONSOLE))
            .andExpect(flash().attribute(GuestbookConsoleController.FLASH_ERROR, "The database could not be reached."));
    }
}
