/*
 * Stand-in for the sign-in library's security configuration: HTTP Basic users from
 * authorization.properties, method security deciding access, no sessions.
 */
package eu.bratavex.uoaauthorizationlibrary;

import eu.bratavex.uoaauthorizationlibrary.authorization.security.AuthorizationService;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@EnableWebSecurity
@EnableMethodSecurity
@EnableConfigurationProperties(AuthorizationConfiguration.class)
public class SecurityConfiguration {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        return http.csrf(csrf -> csrf.disable())
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(requests -> requests.anyRequest().permitAll())
                .httpBasic(Customizer.withDefaults())
                .build();
    }

    @Bean
    public UserDetailsService userDetailsService(AuthorizationConfiguration configuration) {
        InMemoryUserDetailsManager manager = new InMemoryUserDetailsManager();
        for (AuthorizationConfiguration.UserEntry user : configuration.getUsers()) {
            manager.createUser(User.withUsername(user.getMail()).password("{noop}" + user.getPassword())
                    .authorities(user.getRoles().toArray(new String[0])).build());
        }
        return manager;
    }

    @Bean("AuthorizationService")
    public AuthorizationService authorizationService() {
        return new AuthorizationService();
    }
}
