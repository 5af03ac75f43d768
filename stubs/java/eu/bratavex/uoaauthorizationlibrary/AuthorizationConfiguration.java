/*
 * Stand-in for the sign-in library's settings: the users of authorization.properties.
 */
package eu.bratavex.uoaauthorizationlibrary;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("authorization")
@Getter
@Setter
public class AuthorizationConfiguration {

    private List<UserEntry> users = new ArrayList<>();

    /**
     * A new mutable map of these settings, passwords left out.
     */
    public Map<String, String> getProperties() {
        Map<String, String> properties = new HashMap<>();
        for (UserEntry user : users) {
            properties.put("Authorization - user " + user.getMail(), String.join(",", user.getRoles()));
        }
        return properties;
    }

    @Getter
    @Setter
    public static class UserEntry {
        private String mail;
        private String password;
        private List<String> roles = new ArrayList<>();
    }
}
