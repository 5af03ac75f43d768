package eu.bratavex.claims.configuration;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * The PostgreSQL data source, built from services.claims.db.*.
 */
@Configuration
public class PostgresConfig {

    @Value("${services.claims.db.url}")
    private String dbUrl;

    @Value("${services.claims.db.username}")
    private String dbUsername;

    @Value("${services.claims.db.password}")
    private String dbPassword;

    /**
     * Built after DeployService, so a blank required setting stops the start with its own message.
     */
    @Bean
    @DependsOn("deployService")
    public DataSource dataSource() {
        return DataSourceBuilder.create()
                .url(dbUrl)
                .username(dbUsername)
                .password(dbPassword)
                .build();
    }
}
