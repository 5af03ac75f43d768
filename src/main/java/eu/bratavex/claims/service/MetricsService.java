/*
 * Computes claim statistics from grouped repository counts, renders them as a text report in
 * Prometheus exposition format and stores the result under the fixed id "new-api".
 * calculateMetrics builds and saves a snapshot, which replaces the previous one because the id
 * never changes, and getMetrics reads it back. responseToMetricDetails turns each [dashboard key,
 * count] row into an environment/dashboard pair keyed by the raw key.
 */
package eu.bratavex.claims.service;

import eu.bratavex.claims.model.Metrics;
import eu.bratavex.claims.model.Metrics.MetricDetails;
import eu.bratavex.claims.repository.ClaimRepository;
import eu.bratavex.claims.repository.MetricsRepository;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MetricsService {

    @Autowired
    private ClaimRepository claimRepository;
    @Autowired
    private MetricsRepository metricsRepository;

    private static final Logger logger = LogManager.getLogger(MetricsService.class);

    public void calculateMetrics() {
        System.out.println("calculating...." + new Date());
        Metrics metrics = createMetrics();
        metricsRepository.save(metrics);
    }

    public Metrics getMetrics() {
        logger.info("Fetching metrics...");
        // Returns null when no snapshot has been saved yet under "new-api".
        return metricsRepository.findById("new-api").orElse(null);
    }

    public Metrics createMetrics() {
        Metrics metrics = new Metrics();
        metrics.setDate(new Date());
        metrics.setId("new-api");

        Map<String, MetricDetails> claims                        = responseToMetricDetails(claimRepository.countGroupByDashboard());
        Map<String, MetricDetails> users                         = responseToMetricDetails(claimRepository.countUserMailsByDashboard());
        Map<String, MetricDetails> countries                     = responseToMetricDetails(claimRepository.countCountriesByDashboard());
        Map<String, MetricDetails> projects                      = responseToMetricDetails(claimRepository.countProjectsByDashboard());
        Map<String, MetricDetails> results                       = responseToMetricDetails(claimRepository.countResultsByDashboard());
        Map<String, MetricDetails> eu_projects                   = responseToMetricDetails(claimRepository.countEUProjectsByDashboard());

        // Each metric family gets a TYPE header, then one labelled sample per map entry, for
        // example claims_recorded{environment="prod", portal="demo"} 42. HashMap iteration leaves
        // the order of samples within a family unfixed.
        StringBuilder report = new StringBuilder("# TYPE claims_recorded gauge\n");
        for (MetricDetails details : claims.values()) {
            report.append("claims_recorded{environment=\"").append(details.getEnvironment()).append("\", portal=\"").append(details.getDashboard()).append("\"} ").append(details.getNumber()).append("\n");
        }
        report.append("# TYPE claims_users gauge\n");
        for (MetricDetails details : users.values()) {
            report.append("claims_users{environment=\"").append(details.getEnvironment()).append("\", portal=\"").append(details.getDashboard()).append("\"} ").append(details.getNumber()).append("\n");
        }
        report.append("# TYPE claims_projects gauge\n");
        for (MetricDetails details : projects.values()) {
            report.append("claims_projects{environment=\"").append(details.getEnvironment()).append("\", portal=\"").append(details.getDashboard()).append("\"} ").append(details.getNumber()).append("\n");
        }
        report.append("# TYPE claims_eu_projects gauge\n");
        for (MetricDetails details : eu_projects.values()) {
            report.append("claims_eu_projects{environment=\"").append(details.getEnvironment()).append("\", portal=\"").append(details.getDashboard()).append("\"} ").append(details.getNumber()).append("\n");
        }
        report.append("# TYPE claims_countries gauge\n");
        for (MetricDetails details : countries.values()) {
            report.append("claims_countries{environment=\"").append(details.getEnvironment()).append("\", portal=\"").append(details.getDashboard()).append("\"} ").append(details.getNumber()).append("\n");
        }
        report.append("# TYPE claims_unique_research_results gauge\n");
        for (MetricDetails details : results.values()) {
            report.append("claims_unique_research_results{environment=\"").append(details.getEnvironment()).append("\", portal=\"").append(details.getDashboard()).append("\"} ").append(details.getNumber()).append("\n");
        }

        // The run timestamp is written in whole seconds with the milliseconds cut off, so
        // 12,345,678 ms becomes 12345.
        report.append("claims_last_metrics_updater_run_timestamp_seconds ").append(metrics.getDate().getTime() / 1000).append("\n");
        metrics.setReport(report.toString());

        return metrics;
    }

    /**
     * Each row's first element is a dashboard key such as "prod_demo_site". The text before the
     * first underscore becomes the environment ("prod"), and the text after the first "prod_"
     * becomes the dashboard ("demo_site"). A row with a null key gets no environment or dashboard
     * and is stored under the null key. The count must be a Long.
     */
    private Map<String, MetricDetails> responseToMetricDetails(List<Object[]> list) {
        Map<String, MetricDetails> metricsMap = new HashMap<>();
        for (Object[] o: list) {
            MetricDetails metrics = new MetricDetails();
            String claimedInDashboard = (String) o[0];
            if (claimedInDashboard != null) {
                metrics.setEnvironment(claimedInDashboard.split("_")[0]);
                // A key with no underscore leaves nothing after the split, so index [1] throws
                // ArrayIndexOutOfBoundsException.
                metrics.setDashboard(claimedInDashboard.split(claimedInDashboard.split("_")[0] + "_")[1]);
            }
            metrics.setNumber(((Long) o[1]));
            // A later row with the same key overwrites the earlier entry, so only the last count
            // for that key is kept.
            metricsMap.put(claimedInDashboard, metrics);
        }
        return metricsMap;
    }
}
