package mx.raldaro.demodatabase;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import mx.raldaro.database.spi.Scope;
import mx.raldaro.runway.spi.CaptchaService;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.SiteRef;
import mx.raldaro.runway.spi.service.PluginSettings;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The sign form and the entries feed, through the example host's route
 * dispatch.
 */
@OnExampleHost
class GuestbookEndpointsTest {

    @Autowired
    MockMvc mvc;
    @Autowired
    GuestbookStore store;

    @BeforeAll
    static void clean(@Autowired final DataSource dataSource) {
        Sites.drop(dataSource, "sign.endpoints.test", "invalid.endpoints.test", "honeypot.endpoints.test",
            "captcha.test", "rate.endpoints.test", "small.test", "feed.endpoints.test");
    }

    /**
     * Posts the sign form as a browser does: name and value pairs.
     */
    private ResultActions sign(final String site, final String ip, final String... fields) throws Exception {
        final MockHttpServletRequestBuilder form = post("http://" + site + GuestbookEndpoints.SIGN_PATH)
            .with(Sites.from(ip));
        for (int i = 0; i < fields.length; i += 2) {
            form.formField(fields[i], fields[i + 1]);
        }
        return mvc.perform(form);
    }

    private ResultActions feed(final String site, final String page) throws Exception {
        return mvc.perform(get("http://" + site + GuestbookEndpoints.ENTRIES_PATH).param("page", page));
    }

    @Test
    void aSignedEntryShowsInTheFeed() throws Exception {
        sign("sign.endpoints.test", "127.0.0.10",
            "return", "/news?p=2", "name", " Ana ", "message", "Hola\r\nmundo", "website", "")
            .andExpect(status().isSeeOther())
            .andExpect(header().string("Location", "/news?p=2&guestbook=thanks"));

        feed("sign.endpoints.test", "0")
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.available").value(true))
            .andExpect(jsonPath("$.page").value(0))
            .andExpect(jsonPath("$.more").value(false))
            .andExpect(jsonPath("$.entries", hasSize(1)))
            .andExpect(jsonPath("$.entries[0].name").value("Ana"))
            .andExpect(jsonPath("$.entries[0].message").value("Hola\r\nmundo"))
            .andExpect(jsonPath("$.entries[0].at").isString());
    }

    @Test
    void invalidInputIsRefusedAndNothingStored() throws Exception {
        final String[][] forms = {
            {"name", "  ", "message", "m"},
            {"name", "n", "message", ""},
            {"name", "x".repeat(GuestbookStore.NAME_MAX + 1), "message", "m"},
            {"name", "n", "message", "x".repeat(GuestbookStore.MESSAGE_MAX + 1)},
            {"name", "a\tb", "message", "m"},
            {"name", "n", "message", "bell\u0007"},
        };
        for (final String[] form : forms) {
            sign("invalid.endpoints.test", "127.0.0.11", form)
                .andExpect(header().string("Location", "/?guestbook=invalid"));
        }
        feed("invalid.endpoints.test", "0").andExpect(jsonPath("$.entries", hasSize(0)));
    }

    @Test
    void aFilledHoneypotThanksAndStoresNothing() throws Exception {
        sign("honeypot.endpoints.test", "127.0.0.12", "name", "bot", "message", "spam", "website", "http://spam")
            .andExpect(header().string("Location", "/?guestbook=thanks"));
        feed("honeypot.endpoints.test", "0").andExpect(jsonPath("$.entries", hasSize(0)));
    }

    @Test
    void anActiveChallengeWantsTheTokenItIssued() throws Exception {
        sign("captcha.test", "127.0.0.13", "name", "n", "message", "m")
            .andExpect(header().string("Location", "/?guestbook=captcha"));
        sign("captcha.test", "127.0.0.13", "name", "n", "message", "m", "captcha-token", "made-up")
            .andExpect(header().string("Location", "/?guestbook=captcha"));

        final String page = mvc.perform(get("http://captcha.test/")).andReturn().getResponse().getContentAsString();
        final Matcher token = Pattern.compile("name=\"captcha-token\" value=\"([^\"]+)\"").matcher(page);
        assertThat(token.find()).isTrue();
        sign("captcha.test", "127.0.0.13", "name", "n", "message", "m", "captcha-token", token.group(1))
            .andExpect(header().string("Location", "/?guestbook=thanks"));
        // A token passes once.
        sign("captcha.test", "127.0.0.13", "name", "n", "message", "m", "captcha-token", token.group(1))
            .andExpect(header().string("Location", "/?guestbook=captcha"));
        feed("captcha.test", "0").andExpect(jsonPath("$.entries", hasSize(1)));
    }

    @Test
    void theSixthSignInAMinuteIsLimited(
        @Autowired final PluginSettings settings,
        @Autowired final CaptchaService captcha
    ) {
        final AtomicLong clock = new AtomicLong(1_000_000);
        final GuestbookEndpoints endpoints = new GuestbookEndpoints(store, settings, captcha, clock::get);
        final RouteRequest request = new RouteRequest("POST", GuestbookEndpoints.SIGN_PATH,
            new SiteRef("rate.endpoints.test"), Map.of(),
            Map.of("name", List.of("n"), "message", List.of("m")), "127.0.0.14");
        for (int i = 0; i < GuestbookEndpoints.SIGN_PER_WINDOW; i++) {
            assertThat(endpoints.handle(request).headers().get("Location")).isEqualTo("/?guestbook=thanks");
        }
        assertThat(endpoints.handle(request).headers().get("Location")).isEqualTo("/?guestbook=limited");
        clock.addAndGet(GuestbookEndpoints.WINDOW_MILLIS - 1);
        assertThat(endpoints.handle(request).headers().get("Location")).isEqualTo("/?guestbook=limited");
        clock.incrementAndGet();
        assertThat(endpoints.handle(request).headers().get("Location")).isEqualTo("/?guestbook=thanks");
    }

    @Test
    void aDisabledSiteHasNoRoutes() throws Exception {
        sign("off.test", "127.0.0.15", "name", "n", "message", "m").andExpect(status().isNotFound());
        feed("off.test", "0").andExpect(status().isNotFound());
    }

    @Test
    void onlyLocalReturnPathsAreKept() {
        assertThat(GuestbookEndpoints.safeLocalPath("/guestbook?x=1")).isEqualTo("/guestbook?x=1");
        for (final String path : new String[] {
            null, "", "relative", "https://evil.example/", "//evil.example/x", "/x?u=http://e",
            "/\\evil.example", "/a b", "/a\u007fb",
        }) {
            assertThat(GuestbookEndpoints.safeLocalPath(path)).as(path).isEqualTo("/");
        }
    }

    @Test
    void eachSignPrunesToTheSitesClampedMaxEntries() throws Exception {
        // small.test sets maxEntries to 3, which is raised to the floor of 10.
        for (int i = 1; i <= 11; i++) {
            sign("small.test", "127.0.1." + i, "name", "n", "message", "m" + i)
                .andExpect(header().string("Location", "/?guestbook=thanks"));
        }
        feed("small.test", "0")
            .andExpect(jsonPath("$.entries", hasSize(10)))
            .andExpect(jsonPath("$.entries[0].message").value("m11"))
            .andExpect(jsonPath("$.entries[9].message").value("m2"));
    }

    @Test
    void theFeedPagesTwentyAtATimeWithinItsBounds() throws Exception {
        final Scope site = Sites.scope(store, "feed.endpoints.test");
        for (int i = 1; i <= GuestbookEndpoints.PAGE_SIZE + 1; i++) {
            store.add(site, "n", "m" + i, 500);
        }
        feed("feed.endpoints.test", "0")
            .andExpect(jsonPath("$.entries", hasSize(20)))
            .andExpect(jsonPath("$.entries[0].message").value("m21"))
            .andExpect(jsonPath("$.more").value(true));
        feed("feed.endpoints.test", "1")
            .andExpect(jsonPath("$.page").value(1))
            .andExpect(jsonPath("$.entries[0].message").value("m1"))
            .andExpect(jsonPath("$.more").value(false));
        feed("feed.endpoints.test", "-3").andExpect(jsonPath("$.page").value(0));
        feed("feed.endpoints.test", "abc").andExpect(jsonPath("$.page").value(0));
        feed("feed.endpoints.test", "9999")
            .andExpect(jsonPath("$.page").value(GuestbookEndpoints.PAGE_MAX))
            .andExpect(jsonPath("$.entries", hasSize(0)))
            .andExpect(jsonPath("$.more").value(false));
    }
}
