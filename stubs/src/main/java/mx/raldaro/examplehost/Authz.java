/*
 * Stand-in for the platform's permission check, the bean the console's @PreAuthorize names.
 */
package mx.raldaro.examplehost;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Answers whether the signed-in user holds a permission.
 */
@Component("authz")
public class Authz {

    /**
     * @param permission the permission, such as {@code plugin|manage}
     * @return whether the signed-in user holds it; false for anonymous
     */
    public boolean may(final String permission) {
        final Authentication user = SecurityContextHolder.getContext().getAuthentication();
        return user != null
            && user.getAuthorities().stream().anyMatch(a -> permission.equals(a.getAuthority()));
    }
}
