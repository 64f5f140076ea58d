/*
 * Exercises the store directly against PostgreSQL through the store bean the host wires. The tests
 * cover the order and time of added entries, pruning to a cap on each add, and pages with a more
 * flag and a ceiling. They also cover a delete that reports whether a row went, and isolation
 * between sites. Each test has its own site, whose schema is dropped before the class runs.
 */
package mx.raldaro.demodatabase;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;

import javax.sql.DataSource;

import mx.raldaro.database.spi.Scope;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The store's work on PostgreSQL, through the store the example host wires.
 */
@OnExampleHost
class GuestbookStoreTest {

    @Autowired
    GuestbookStore store;

    @BeforeAll
    static void clean(@Autowired final DataSource dataSource) {
        Sites.drop(dataSource, "add.store.test", "prune.store.test", "pages.store.test",
            "delete.store.test", "one.store.test", "two.store.test");
    }

    @Test
    void addedEntriesComeBackNewestFirstWithTheirTime() {
        // Resolves the site's scope through the store's own database handle, the same path the
        // endpoints use.
        final Scope site = Sites.scope(store, "add.store.test");
        // The lower bound is moved one second earlier, so each entry's stored time must fall
        // between it and the moment of the check.
        final Instant before = Instant.now().minusSeconds(1);
        final long first = store.add(site, "Ana", "first", 500);
        final long second = store.add(site, "Bea", "second\nline", 500);

        final GuestbookStore.Page page = store.page(site, 0, 20);

        // Newest first: the second id comes before the first.
        assertThat(page.entries()).extracting(GuestbookStore.Entry::id).containsExactly(second, first);
        assertThat(page.entries().get(0).message()).isEqualTo("second\nline");
        assertThat(page.entries()).allSatisfy(e -> assertThat(e.at()).isBetween(before, Instant.now()));
        assertThat(page.more()).isFalse();
    }

    @Test
    void addPrunesToTheNewestCapEntries() {
        final Scope site = Sites.scope(store, "prune.store.test");
        for (int i = 1; i <= 5; i++) {
            // With a cap of 3, each add past the third drops the oldest, so after five adds only
            // m5, m4 and m3 remain.
            store.add(site, "n", "m" + i, 3);
        }
        assertThat(store.count(site)).isEqualTo(3);
        assertThat(store.page(site, 0, 20).entries()).extracting(GuestbookStore.Entry::message)
            .containsExactly("m5", "m4", "m3");
    }

    @Test
    void pagesTellWhetherMoreRemainAndStopAtTheCeiling() {
        final Scope site = Sites.scope(store, "pages.store.test");
        for (int i = 1; i <= 3; i++) {
            store.add(site, "n", "m" + i, 500);
        }
        // Three entries at page size 2: page 0 holds m3 and m2 with more true, and page 1 holds
        // only m1 with more false.
        final GuestbookStore.Page first = store.page(site, 0, 2);
        assertThat(first.entries()).extracting(GuestbookStore.Entry::message).containsExactly("m3", "m2");
        assertThat(first.more()).isTrue();
        final GuestbookStore.Page last = store.page(site, 1, 2);
        assertThat(last.entries()).extracting(GuestbookStore.Entry::message).containsExactly("m1");
        assertThat(last.more()).isFalse();
        // A negative page is page 0; a page past the ceiling is empty.
        assertThat(store.page(site, -1, 2).entries()).isEqualTo(first.entries());
        // Page ENTRIES_CEILING / 2 at size 2 starts at the ceiling's offset (one less if it is
        // odd), and the test expects no entries there and more false.
        final GuestbookStore.Page past = store.page(site, GuestbookStore.ENTRIES_CEILING / 2, 2);
        assertThat(past.entries()).isEmpty();
        assertThat(past.more()).isFalse();
    }

    @Test
    void deleteRemovesOnceAndCountFollows() {
        final Scope site = Sites.scope(store, "delete.store.test");
        final long id = store.add(site, "n", "m", 500);
        store.add(site, "n", "kept", 500);

        // true only while a row was removed; the repeat finds nothing and returns false, and the
        // count drops from 2 to 1.
        assertThat(store.delete(site, id)).isTrue();
        assertThat(store.delete(site, id)).isFalse();
        assertThat(store.count(site)).isEqualTo(1);
    }

    @Test
    void sitesDoNotSeeEachOthersEntries() {
        store.add(Sites.scope(store, "one.store.test"), "n", "one's", 500);

        // The entry added under site one is invisible to site two's count and page.
        assertThat(store.count(Sites.scope(store, "two.store.test"))).isZero();
        assertThat(store.page(Sites.scope(store, "two.store.test"), 0, 20).entries()).isEmpty();
        assertThat(store.count(Sites.scope(store, "one.store.test"))).isEqualTo(1);
    }
}
