/*
 * Posts a record's JSON to the configured direct-claim URL over a new HttpURLConnection and
 * reports the outcome as a Boolean, turning every error into false rather than an exception.
 */
package eu.bratavex.claims.service;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Sends records to the graph's direct-claim endpoint.
 */
@Service
public class FeedInGraphService extends BasicFetchService {

    @Value("${services.claims.directClaimAPIUrl}")
    private String directClaimAPIUrl;

    /**
     * POSTs the record JSON; true on a 2xx answer, false otherwise.
     */
    public Boolean feedIndex(String record) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(directClaimAPIUrl).openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            // Without this, getOutputStream refuses to open a request body.
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(record.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the status sends the request and waits; for example 201 counts as success,
            // while 302 or 500 fall through to false.
            int status = con.getResponseCode();
            con.disconnect();
            if (status >= 200 && status < 300) {
                return true;
            }
            logger.error("Feeding record failed with status " + status + ": " + record);
        } catch (Exception e) {
            // Bad URLs, connection errors and a null record, which fails in getBytes, all end here
            // and return false.
            logger.error("Feeding record failed: " + record, e);
        }
        return false;
    }
}
