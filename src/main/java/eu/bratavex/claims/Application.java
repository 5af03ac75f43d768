/*
 * Boots the Spring application for the claims service with its property files, the imported
 * security configuration, the JPA repositories and scheduling enabled. It also runs two daily
 * midnight tasks: one recalculates metrics and one runs the email service. Both tasks use the
 * autowired services.
 */
package eu.bratavex.claims;

import eu.bratavex.claims.configuration.GlobalVars;
import eu.bratavex.claims.service.EmailService;
import eu.bratavex.claims.service.MetricsService;
import eu.bratavex.uoaauthorizationlibrary.SecurityConfiguration;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@EnableScheduling
@SpringBootApplication(scanBasePackages = "eu.bratavex.claims")
@PropertySources({@PropertySource("classpath:application.properties"),
        @PropertySource("classpath:claims.properties"),
        @PropertySource("classpath:authorization.properties"),
        @PropertySource(value = "classpath:dnet-override.properties", ignoreResourceNotFound = true)})
@Import({SecurityConfiguration.class})
@EnableConfigurationProperties(GlobalVars.class)
@EnableJpaRepositories(basePackages = "eu.bratavex.claims.repository")
public class Application {

    @Autowired
    MetricsService metricsService;

    @Autowired
    EmailService emailService;


    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }


    // The six-field Spring cron fires at second 0, minute 0, hour 0 every day, in the server's
    // default time zone.
    @Scheduled(cron = "0 0 0 * * ?") // execute at midnight
    public void calculateMetricsAtMidnight() {
        metricsService.calculateMetrics();
    }

    @Scheduled(cron = "0 0 0 * * ?") // execute at midnight
    public void runEmailsAtMidnight() {
        // Prints the start time to standard output before the email run begins.
        System.out.println("emails: " + new Date());
        emailService.run();
    }

}
