package mx.raldaro.demodatabase;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import javax.sql.DataSource;

import mx.raldaro.database.spi.Scope;

import org.htmlunit.WebClient;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlButton;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The widget on the example host's page, and its list filled by
 * guestbook.js in a browser.
 */
@OnExampleHost
class GuestbookWidgetTest {

    @Autowired
    MockMvc mvc;

    /**
     * Dropping the browser's site makes its list start empty, which the "No entries yet" check
     * relies on.
     */
    @BeforeAll
    static void clean(@Autowired final DataSource dataSource) {
        Sites.drop(dataSource, "127.0.0.1");
    }

    @Test
    void thePageHoldsTheFormTheListAndTheOutcomeNotice() throws Exception {
        // A known outcome renders the notice; the form posts to the sign path with a hidden return
        // of the page path, includes the website honeypot, and the list names the feed in data-src
        // for the script.
        mvc.perform(get("http://widget.test/").param("guestbook", "thanks"))
            .andExpect(status().isOk())
            .andExpect(content().string(containsString(
                "<p class=\"rw-guestbook-notice\" role=\"status\">Thank you for signing the guestbook.</p>")))
            .andExpect(content().string(containsString("<form method=\"post\" action=\"/guestbook/sign\">"
                + "<input type=\"hidden\" name=\"return\" value=\"/\">")))
            .andExpect(content().string(containsString("name=\"website\"")))
            .andExpect(content().string(containsString(
                "<ol class=\"rw-guestbook-list\" data-src=\"/guestbook/entries.json\"")))
            .andExpect(content().string(containsString(GuestbookWidget.STATIC + "/guestbook.css")))
            .andExpect(content().string(containsString(GuestbookWidget.STATIC + "/guestbook.js")));
        // An unknown outcome value renders no notice, while the form still appears.
        mvc.perform(get("http://widget.test/").param("guestbook", "bogus"))
            .andExpect(content().string(containsString("<form")))
            .andExpect(content().string(not(containsString("rw-guestbook-notice"))));
        // Both linked assets are actually served under the widget's static path.
        mvc.perform(get(GuestbookWidget.STATIC + "/guestbook.css")).andExpect(status().isOk());
        mvc.perform(get(GuestbookWidget.STATIC + "/guestbook.js")).andExpect(status().isOk());
    }

    @Test
    void aDisabledSiteGetsNoWidget() throws Exception {
        // A disabled site still gets its page with 200 but no element with an rw-guestbook class.
        mvc.perform(get("http://off.test/"))
            .andExpect(status().isOk())
            .andExpect(content().string(not(containsString("rw-guestbook"))));
    }

    @Test
    void aVisitorSignsAndSeesTheEntryInTheList(
        @LocalServerPort final int port,
        @Autowired final GuestbookStore store
    ) throws Exception {
        try (WebClient browser = new WebClient()) {
            HtmlPage page = browser.getPage("http://127.0.0.1:" + port + "/");
            // Waits for the script's first feed request before reading the list's state item.
            browser.waitForBackgroundJavaScript(5000);
            assertThat(page.querySelector("ol.rw-guestbook-list li.rw-guestbook-state").asNormalizedText())
                .isEqualTo("No entries yet. Be the first!");
            // The honeypot field is in the form but hidden from view, so a visitor leaves it
            // empty.
            assertThat(page.<HtmlElement>getElementByName("website").isDisplayed()).isFalse();

            // Twenty older entries, so the one signed below fills the first page and one pages in.
            final Scope site = Sites.scope(store, "127.0.0.1");
            // These go straight into the store after the first render; the submit below reloads
            // the page, so the script reads them.
            for (int i = 1; i <= GuestbookEndpoints.PAGE_SIZE; i++) {
                store.add(site, "n", "older" + i, 500);
            }
            page.<HtmlElement>getElementByName("name").type("Ana");
            // Markup typed as the message is later checked to appear as literal text, so the
            // script inserts it as text, not HTML.
            page.<HtmlElement>getElementByName("message").type("<b>Hola</b>");
            // The click follows the sign redirect and returns the new page, which replaces the old
            // reference.
            page = page.<HtmlButton>querySelector("form button[type=submit]").click();
            browser.waitForBackgroundJavaScript(5000);

            assertThat(page.getUrl().toString()).endsWith("/?guestbook=thanks");
            assertThat(page.querySelector(".rw-guestbook-notice").asNormalizedText())
                .isEqualTo("Thank you for signing the guestbook.");
            final DomNode first = page.querySelector("ol.rw-guestbook-list li");
            assertThat(first.querySelector("strong").asNormalizedText()).isEqualTo("Ana");
            assertThat(first.querySelector("p").asNormalizedText()).isEqualTo("<b>Hola</b>");
            final DomNode time = first.querySelector("time");
            // The visible time differs from the datetime attribute, so the script formats the
            // stored time for display instead of printing it raw.
            assertThat(time.asNormalizedText()).isNotBlank()
                .isNotEqualTo(((HtmlElement) time).getAttribute("datetime"));
            // One page holds PAGE_SIZE items: the new entry plus all but the oldest older entry,
            // which waits on the next page.
            assertThat(page.querySelectorAll("ol.rw-guestbook-list li")).hasSize(GuestbookEndpoints.PAGE_SIZE);

            final HtmlButton older = page.querySelector("button.rw-guestbook-more");
            assertThat(older.isDisplayed()).isTrue();
            assertThat(older.asNormalizedText()).isEqualTo("Older entries");
            // Loading the next page appends the remaining entry, giving PAGE_SIZE + 1 items; the
            // feed then reports no more, and the button hides.
            older.click();
            browser.waitForBackgroundJavaScript(5000);
            assertThat(page.querySelectorAll("ol.rw-guestbook-list li")).hasSize(GuestbookEndpoints.PAGE_SIZE + 1);
            assertThat(older.isDisplayed()).isFalse();
        }
    }
}
