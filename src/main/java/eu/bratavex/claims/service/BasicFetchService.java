package eu.bratavex.claims.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the services that fetch records from outside registries over HTTP.
 */
public class BasicFetchService {

    protected final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * HTTP GET. Returns the body on 200 and null on any other status; a connection error throws.
     */
    protected String getRequest(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Accept", "application/json");
        int status = con.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            logger.warn("GET " + url + " answered " + status);
            con.disconnect();
            return null;
        }
        StringBuilder response = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine).append("\n");
            }
        }
        return response.toString();
    }
}
