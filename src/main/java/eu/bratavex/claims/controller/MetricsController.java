/*
 * Serves metrics as plain text under /report. calc runs the same calculateMetrics call as the
 * midnight schedule, and /metrics returns the report from getMetrics. /metrics/now returns the
 * report of a fresh createMetrics result. calc and /metrics/now are limited to portal admins,
 * while /metrics carries no PreAuthorize rule.
 */
package eu.bratavex.claims.controller;

import eu.bratavex.claims.model.Metrics;
import eu.bratavex.claims.service.MetricsService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.TEXT_PLAIN_VALUE;

@RestController
@RequestMapping("/report")
public class MetricsController {

    private static final Logger logger = LogManager.getLogger(MetricsController.class);

    @Autowired
    private MetricsService metricsService;

    public static void main(String[] args) {
    }

    @PreAuthorize("hasAnyAuthority(@AuthorizationService.PORTAL_ADMIN)")
    @GetMapping("calc")
    public String calculateMetrics() {
        metricsService.calculateMetrics();
        return "metrics calculated!";
    }

    @GetMapping(value = "/metrics",  produces = TEXT_PLAIN_VALUE)
    public String getSavedMetrics() {
        Metrics metrics = metricsService.getMetrics();
        String response = "";
        // With no metrics available, the response is an empty string rather than an error.
        if (metrics != null) {
            response = metrics.getReport();
        }
        return response;
    }

    @PreAuthorize("hasAnyAuthority(@AuthorizationService.PORTAL_ADMIN)")
    @GetMapping(value = "/metrics/now", produces = TEXT_PLAIN_VALUE)
    public String getCurrentMetrics() {
        // Unlike calc, this path only returns the report of the created metrics. A null result
        // also yields an empty string.
        Metrics metrics = metricsService.createMetrics();
        String response = "";
        if (metrics != null) {
            response = metrics.getReport();
        }
        return response;
    }



}
