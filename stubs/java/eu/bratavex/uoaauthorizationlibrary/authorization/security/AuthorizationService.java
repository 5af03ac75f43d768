/*
 * Stand-in for the sign-in library's authorization service: authority names and checks on the
 * signed-in user's authorities.
 */
package eu.bratavex.uoaauthorizationlibrary.authorization.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class AuthorizationService {

    public final String PORTAL_ADMIN = "PORTAL_ADMINISTRATOR";

    public String curator(String type) {
        return "CURATOR_" + type.toUpperCase();
    }

    public String manager(String type, String id) {
        return type.toUpperCase() + "_" + id + "_MANAGER";
    }

    public String getEmail() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null && authentication.isAuthenticated() ? authentication.getName() : null;
    }

    public boolean isPortalAdmin() {
        return hasAuthority(PORTAL_ADMIN);
    }

    public boolean isCurator(String type) {
        return hasAuthority(curator(type));
    }

    public boolean isManager(String type, String id) {
        return hasAuthority(manager(type, id));
    }

    private boolean hasAuthority(String name) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) return false;
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            if (name.equals(authority.getAuthority())) return true;
        }
        return false;
    }
}
