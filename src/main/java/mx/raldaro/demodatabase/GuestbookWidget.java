/*
 * Renders the guestbook as one HTML string per view: a notice for the outcome the sign endpoint
 * left in the query, a plain form that POSTs to the sign route, and an empty list that a deferred
 * script fills from the entries feed. The form carries the current path as its return target,
 * along with the honeypot field and the site's challenge markup, so the endpoint can check both
 * and send the visitor back to the same page. Every text is looked up in the site's messages for
 * the view's locale with a built-in fallback. A site with the plugin disabled gets an empty
 * fragment, matching the endpoints' 404.
 */
package mx.raldaro.demodatabase;

import java.util.Locale;

import mx.raldaro.runway.spi.CaptchaService;
import mx.raldaro.runway.spi.ContentWidget;
import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.RenderFragment;
import mx.raldaro.runway.spi.model.WidgetView;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.PluginSettings;

/**
 * The guestbook widget: a sign form that posts to
 * {@link GuestbookEndpoints#SIGN_PATH} and comes back with an outcome notice,
 * a {@code website} honeypot field, the site's CAPTCHA widget, and an entry
 * list that {@code static/guestbook.js} fills from
 * {@link GuestbookEndpoints#ENTRIES_PATH}. The texts come from the site's
 * messages.
 */
public class GuestbookWidget implements ContentWidget {

        /**
         * The URL prefix of this plugin's static assets.
         */
        static final String STATIC =
                "/__plugin/runway-demo-database/static";

        private final PluginSettings settings;
        private final Messages messages;
        /**
         * The widget asks it for the challenge markup here, and the endpoints ask it again at sign
         * time to verify the token.
         */
        private final CaptchaService captcha;

        /**
         * @param settings the per-site settings (the {@code enabled}
         *                 switch)
         * @param messages the site's texts
         * @param captcha  the host CAPTCHA service; supplies the per-site
         *                 challenge widget
         */
        public GuestbookWidget(
            final PluginSettings settings,
            final Messages messages,
            final CaptchaService captcha
        ) {
                this.settings = settings;
                this.messages = messages;
                this.captcha = captcha;
        }

        /**
         * The widget kind.
         */
        @Override
        public String key() {
            // The kind key is guestbook, the same word the endpoints use as the outcome query
            // parameter, though the two are separate constants.
            return "guestbook";
        }

        /**
         * Renders the guestbook for this site and locale — the sign form (a
         * native POST with the honeypot and the captcha widget) plus the
         * script-filled entry list, with its assets and an outcome notice
         * when the page just returned from the sign endpoint. Disabled
         * sites render empty.
         */
        @Override
        public RenderFragment render(
            final WidgetView view
        ) {
            // Uses the endpoints' own enabled check, so the widget disappears exactly when its
            // routes answer 404.
            final String siteId =
                view.site().id();
            if (
                    !GuestbookEndpoints.enabled(
                            this.settings,
                            siteId
                    )
            ) {
                return RenderFragment.empty();
            }
            final Locale locale =
                view.locale();
            // Every char outside letters, digits, underscore and hyphen becomes a hyphen, so the
            // value is usable in id and for attributes; for example instance id a b/1 gives
            // rw-guestbook-a-b-1. The prefix and instance id keep the labels of two widgets on one
            // page apart, as long as their ids still differ after replacement.
            final String id =
                "rw-guestbook-"
                            + view
                    .instanceId()
                    .replaceAll(
                            "[^A-Za-z0-9_-]",
                            "-"
                    );
            // A blank path falls back to the root. The endpoint clamps this value again with
            // safeLocalPath, so a non-local path still leads back to /.
            final String back =
                view.path().isBlank()
                    ? "/"
                            : view.path();
            // The stylesheet link sits inside the fragment itself, so the widget brings its own
            // styles wherever it is placed.
            final StringBuilder html =
                new StringBuilder()
                    .append(
                        "<link rel=\"stylesheet\" href=\""
                    )
                    .append(
                        GuestbookWidget.STATIC
                    )
                    .append(
                        "/guestbook.css\">"
                    )
                    .append(
                        "<section class=\"rw-guestbook\">"
                    );
            // The outcome parameter is only read, not removed, so the notice shows again if the
            // visitor reloads the page after signing.
            final String outcome =
                outcome(
                    siteId,
                    locale,
                    view
                        .query()
                        .get(
                            GuestbookEndpoints.OUTCOME_PARAM
                        )
                );
            // Unknown or absent codes map to the empty string and render no notice element; role
            // status makes assistive technology announce the text.
            if (
                    !outcome.isEmpty()
            ) {
                html
                        .append(
                            "<p class=\"rw-guestbook-notice\" role=\"status\">"
                        )
                        .append(
                            Html.escape(
                                outcome
                            )
                        )
                        .append(
                            "</p>"
                        );
            }
            // The field names return, name, message and website must match what the sign handler
            // reads with field, and the challenge markup is appended as widgetForSite returns it,
            // carrying the token field the handler verifies. The return path and each localized
            // text go through Html.escape, while the constant paths and limits are appended as
            // they are. The maxlength values come from the store's limits, the same ones the sign
            // handler enforces. The list's data attributes hand the feed path, the localized
            // empty, unavailable and more texts and the locale's language tag to the script.
            html
                .append(
                    "<form method=\"post\" action=\""
                )
                .append(
                    GuestbookEndpoints.SIGN_PATH
                )
                .append(
                    "\">"
                )
                .append(
                    "<input type=\"hidden\" name=\"return\" value=\""
                )
                .append(
                    Html.escape(
                        back
                    )
                )
                .append(
                    "\">"
                )
                .append(
                    "<label for=\""
                )
                .append(
                    id
                )
                .append(
                    "-name\">"
                )
                .append(
                    Html.escape(
                        text(
                                siteId,
                                locale,
                                "guestbook.name",
                                "Your name"
                        )
                    )
                )
                .append(
                    "</label>"
                )
                .append(
                    "<input id=\""
                )
                .append(
                    id
                )
                .append(
                    "-name\" name=\"name\" type=\"text\" maxlength=\""
                )
                .append(
                    GuestbookStore.NAME_MAX
                )
                .append(
                    "\" required>"
                )
                .append(
                    "<label for=\""
                )
                .append(
                    id
                )
                .append(
                    "-message\">"
                )
                .append(
                    Html.escape(
                        text(
                                siteId,
                                locale,
                                "guestbook.message",
                                "Message"
                        )
                    )
                )
                .append(
                    "</label>"
                )
                .append(
                    "<textarea id=\""
                )
                .append(
                    id
                )
                .append(
                    "-message\" name=\"message\" rows=\"3\" maxlength=\""
                )
                .append(
                    GuestbookStore.MESSAGE_MAX
                )
                .append(
                    "\" required></textarea>"
                )
                // The honeypot: hidden from visitors, a filled-in value
                // marks a bot.
                .append(
                    "<div class=\"rw-guestbook-hp\" aria-hidden=\"true\">"
                    + "<label>Website <input type=\"text\" "
                )
                .append(
                    "name=\"website\" tabindex=\"-1\" autocomplete=\"off\"></label>"
                    + "</div>"
                )
                .append(
                    captcha
                        .widgetForSite(
                            siteId
                        )
                        .html()
                )
                .append(
                    "<button type=\"submit\">"
                )
                .append(
                    Html.escape(
                        text(
                                siteId,
                                locale,
                                "guestbook.sign",
                                "Sign the guestbook"
                        )
                    )
                )
                .append(
                    "</button>"
                )
                .append(
                    "</form>"
                )
                // The entry list: static/guestbook.js fills it from the
                // entries endpoint, using the localized states carried
                // in the data attributes.
                .append(
                    "<ol class=\"rw-guestbook-list\" data-src=\""
                )
                .append(
                    GuestbookEndpoints.ENTRIES_PATH
                )
                .append(
                    "\" data-empty=\""
                )
                .append(
                    Html.escape(
                        text(
                                siteId,
                                locale,
                                "guestbook.empty",
                                "No entries yet. Be the first!"
                        )
                    )
                )
                .append(
                    "\" data-unavailable=\""
                )
                .append(
                    Html.escape(
                        text(
                                siteId,
                                locale,
                                "guestbook.unavailable",
                                "This example needs the database, which "
                                + "is not available right now."
                        )
                    )
                )
                .append(
                    "\" data-more=\""
                )
                .append(
                    Html.escape(
                        text(
                                siteId,
                                locale,
                                "guestbook.more",
                                "Older entries"
                        )
                    )
                )
                .append(
                    "\" data-lang=\""
                )
                .append(
                    Html.escape(
                        locale.toLanguageTag()
                    )
                )
                .append(
                    "\"></ol>"
                )
                .append(
                    "</section>"
                )
                .append(
                    "<script src=\""
                )
                .append(
                    GuestbookWidget.STATIC
                )
                .append(
                    "/guestbook.js\" defer></script>"
                );
            // Nothing is cached, so each render asks the settings, the messages and the CAPTCHA
            // service again.
            return RenderFragment.of(
                html.toString()
            );
        }

        /**
         * Maps the endpoint's outcome code ({@code ?guestbook=}) to a
         * localized status line.
         *
         * @param siteId  the site key
         * @param locale  the rendering locale
         * @param outcome the raw outcome code ({@code thanks|invalid|
         *                limited|captcha|unavailable}), any other
         *                value rendering no notice
         * @return the notice text, possibly empty
         */
        private String outcome(
            final String siteId,
            final Locale locale,
            final String outcome
        ) {
            // Each code the sign endpoint can send has a case here; the codes must stay in step
            // with the redirect calls there, or a new code renders no notice.
            if (
                    outcome
                    == null
            ) {
                return "";
            }
            return switch (outcome) {
                // This is also what a bot tripping the honeypot sees, so the notice does not
                // confirm that anything was stored.
                case "thanks" ->
                        text(
                                siteId,
                                locale,
                                "guestbook.thanks",
                                "Thank you for signing the guestbook."
                        );
                // The fallback builds its numbers from NAME_MAX and MESSAGE_MAX, so it reads up to
                // 80 and 1000 characters and follows any change to them; a site's own message text
                // does not.
                case "invalid" ->
                        text(
                                siteId,
                                locale,
                                "guestbook.invalid",
                                "Please give your name and a message (up "
                                + "to "
                                + GuestbookStore.NAME_MAX
                                + " and "
                                + GuestbookStore.MESSAGE_MAX
                                + " characters)."
                        );
                // The fallback's one minute is written text; changing WINDOW_MILLIS does not
                // change it.
                case "limited" ->
                        text(
                                siteId,
                                locale,
                                "guestbook.limited",
                                "Too many entries from your address — "
                                + "please try again in a minute."
                        );
                // Shown when the challenge is active and its token fails verification; the next
                // render puts a fresh challenge into the form.
                case "captcha" ->
                        text(
                                siteId,
                                locale,
                                "guestbook.captcha",
                                "Please complete the challenge and try "
                                + "again."
                        );
                // Uses the same code and fallback as the list's data-unavailable text, so both
                // places show one message.
                case "unavailable" ->
                        text(
                                siteId,
                                locale,
                                "guestbook.unavailable",
                                "This example needs the database, which "
                                + "is not available right now."
                        );
                // Any other value, such as a hand-edited query, renders nothing rather than
                // echoing the code.
                default ->
                    "";
            };
        }

        /**
         * Reads one of this plugin's texts from the site's messages.
         *
         * @param siteId   the site key
         * @param locale   the rendering locale
         * @param code     the message code
         * @param fallback the text used when the site has none
         * @return the resolved string
         */
        private String text(
            final String siteId,
            final Locale locale,
            final String code,
            final String fallback
        ) {
            // Every widget text goes through here, so they all share the site and locale of the
            // view being rendered.
            return messages.site(
                siteId,
                locale,
                code,
                fallback
            );
        }

        /**
         * The capability tags this widget declares.
         */
        @Override
        public Capabilities capabilities() {
            return Capabilities.of(
                "widget.form"
            );
        }
}
