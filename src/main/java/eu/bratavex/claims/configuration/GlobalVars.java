package eu.bratavex.claims.configuration;

import lombok.Getter;
import lombok.Setter;

import java.util.Date;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Build information, bound from services.claims.global-vars.*; date holds the start time.
 */
@ConfigurationProperties("services.claims.global-vars")
@Getter
@Setter
public class GlobalVars {

    public static Date date = new Date();

    private String buildDate;

    private String version;
}
