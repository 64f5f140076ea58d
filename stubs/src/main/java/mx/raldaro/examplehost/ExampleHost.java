/*
 * The example host: a short Spring Boot application that stands in for the site platform. It
 * loads the plugin through its DemoDatabaseConfig alone (the plugin's package is not scanned) and
 * does the platform's part: the host services in this package, HTTP Basic sign-in for the operator
 * console, and the plugin's static files under /__plugin/<plugin id>/static/.
 */
package mx.raldaro.examplehost;

import mx.raldaro.demodatabase.DemoDatabaseConfig;
import mx.raldaro.demodatabase.GuestbookConsumer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Starts the example host with the guestbook plugin loaded.
 */
@SpringBootApplication
@Import(DemoDatabaseConfig.class)
@EnableMethodSecurity
public class ExampleHost implements WebMvcConfigurer {

    public static void main(final String[] args) {
        SpringApplication.run(ExampleHost.class, args);
    }

    /**
     * Pages are public; the console's own {@code @PreAuthorize} gates it. The
     * plugin's routes take anonymous form posts, which carry no CSRF token.
     */
    @Bean
    SecurityFilterChain security(final HttpSecurity http, final RouteDispatch routes) throws Exception {
        return http
            .authorizeHttpRequests(a -> a.anyRequest().permitAll())
            .httpBasic(Customizer.withDefaults())
            .csrf(c -> c.ignoringRequestMatchers(routes))
            .build();
    }

    /**
     * A plain stand-in for the platform's sign-in: the one operator from the
     * settings, holding the permissions the settings give it.
     */
    @Bean
    UserDetailsService operators(
        @Value("${host.operator.name}") final String name,
        @Value("${host.operator.password}") final String password,
        @Value("${host.operator.permissions}") final String[] permissions
    ) {
        return new InMemoryUserDetailsManager(
            User.withUsername(name).password("{noop}" + password).authorities(permissions).build());
    }

    @Override
    public void addResourceHandlers(final ResourceHandlerRegistry registry) {
        registry.addResourceHandler("/__plugin/" + GuestbookConsumer.PLUGIN_ID + "/static/**")
            .addResourceLocations("classpath:/static/");
    }
}
