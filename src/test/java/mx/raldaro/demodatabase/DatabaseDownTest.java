/*
 * Boots the example host with a datasource URL where no database answers, and checks that each
 * guestbook surface reports an unavailable state instead of failing. The sign route redirects with
 * the unavailable outcome, and the JSON feed answers 503 with only the availability flag. The
 * console shows its unavailable screen, and the script-filled list in a real browser shows the
 * unavailable text. The extra property source gives this class its own application context, apart
 * from the one the other annotated classes share.
 */
package mx.raldaro.demodatabase;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The example host started with no database to reach: it starts all the same
 * and the plugin answers with its unavailable states.
 */
@OnExampleHost
@TestPropertySource(properties = "spring.datasource.url=jdbc:postgresql://localhost:1/test")
class DatabaseDownTest {

    @Autowired
    MockMvc mvc;

    @Test
    void signAndFeedAnswerUnavailable() throws Exception {
        // The form carries a valid name and message, so validation passes and the redirect outcome
        // depends on reaching the database.
        mvc.perform(post("http://down.test" + GuestbookEndpoints.SIGN_PATH)
                .formField("name", "n").formField("message", "m"))
            .andExpect(header().string("Location", "/?guestbook=unavailable"));
        // The strict JSON match means the body holds the availability flag and nothing else: no
        // page, entries or more fields.
        mvc.perform(get("http://down.test" + GuestbookEndpoints.ENTRIES_PATH))
            .andExpect(status().isServiceUnavailable())
            .andExpect(content().json("{\"available\":false}", true));
    }

    @Test
    void theConsoleShowsTheUnavailableScreen() throws Exception {
        // The console still answers 200; its unavailable state is page text, and the absence of
        // any table row shows that no entry list was rendered.
        mvc.perform(get("http://down.test" + GuestbookConsoleController.BASE).with(httpBasic("operator", "operator")))
            .andExpect(status().isOk())
            .andExpect(content().string(containsString("<title>Guestbook</title>")))
            .andExpect(content().string(containsString("not available right now")))
            .andExpect(content().string(not(containsString("<tr"))));
    }

    @Test
    void theListShowsTheUnavailableText(@LocalServerPort final int port) throws Exception {
        // A real HtmlUnit browser against the random port runs guestbook.js, which fetches the
        // feed and writes the state item; try-with-resources closes the client.
        try (WebClient browser = new WebClient()) {
            final HtmlPage page = browser.getPage("http://localhost:" + port + "/");
            // Waits up to ten seconds so the script's failed feed request has finished and the
            // state text is written before the list is read.
            browser.waitForBackgroundJavaScript(10000);
            assertThat(page.querySelector("ol.rw-guestbook-list li.rw-guestbook-state").asNormalizedText())
                .isEqualTo("This example needs the database, which is not available right now.");
        }
    }
}
