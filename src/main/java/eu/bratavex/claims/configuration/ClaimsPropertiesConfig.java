/*
 * Registers claims.properties as a property source for any Spring context that picks up this
 * configuration class.
 */
package eu.bratavex.claims.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:claims.properties")
public class ClaimsPropertiesConfig {

}
