/*
 * Loads a DOI's metadata from Crossref over HttpURLConnection and passes the JSON to
 * ExternalRecordParser.crossref2Result; isDoiValid uses the same lookup. Any request failure
 * yields null and appends a timestamped line with the DOI and URL to a text file.
 */
package eu.bratavex.claims.service;

import eu.bratavex.claims.model.Result;
import eu.bratavex.claims.parser.ExternalRecordParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Date;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * FetchFromCrossrefService is loading publication metadata from Crossref registry.
 */
@Service
public class FetchFromCrossrefService extends BasicFetchService {

    @Value("${services.claims.crossrefUrl}")
    private String APIURL;

    private String fetchCrossrefRecord(String doi) {
        return getCrossrefJsonRecord(doi);
    }

    public Result fetchResultfromCrossref(String doi, String idSuffix){
        return ExternalRecordParser.crossref2Result(fetchCrossrefRecord(doi), idSuffix);
    }

    /**
     * Reads the body line by line, adding a newline after each. The body is kept only if it
     * contains both a "status":"ok" marker and a "DOI":" field; anything else becomes null.
     */
    private String getCrossrefJsonRecord(String doi){
        String url = APIURL + doi;
        String responseStr = null;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            StringBuffer response = new StringBuffer();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()))) {
                String inputLine;

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine).append("\n");
                }
            }
            responseStr = response.toString();
            if(responseStr == null || !responseStr.contains("\"status\":\"ok\"") || !responseStr.contains("\"DOI\":\"")){
                responseStr = null;
            }
        } catch (Exception e) {
            // Exceptions from opening or reading the connection end here, so the method returns
            // null instead of throwing. The file dois_malformed_urls.txt is opened in append mode
            // relative to the working directory and closed after one line.
            try {
                PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("dois_malformed_urls.txt", true)));
                Date date= new Date();
                out.println(new Timestamp(date.getTime()) + "Doi:" + doi + " Url:" + url);
                out.close();
            } catch (IOException e1) {
                logger.error("Couldn't write to file dois_malformed_urls.txt", e1);
            }
        }
        return responseStr;
    }

    /**
     * True exactly when getCrossrefJsonRecord returns a body that passes its checks, so a network
     * error also reads as an invalid DOI.
     */
    public boolean isDoiValid(String doi) throws IOException {
        return getCrossrefJsonRecord(doi) != null;
    }

    public String getAPIURL() {
        return APIURL;
    }

    public void setAPIURL(final String APIURL) {
        this.APIURL = APIURL;
    }
}
