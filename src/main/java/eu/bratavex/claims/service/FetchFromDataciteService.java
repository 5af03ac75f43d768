/*
 * Fetches a Datacite record by joining the configured base URL and the id, using the inherited
 * getRequest. The JSON is converted to a Result through ExternalRecordParser.dataciteJson2Result,
 * with idSuffix passed along. Request exceptions propagate to the caller, and the accessors let
 * the base URL be read or replaced.
 */
package eu.bratavex.claims.service;

import eu.bratavex.claims.model.Result;
import eu.bratavex.claims.parser.ExternalRecordParser;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * FetchFromDataciteService is loading publication metadata from Datacite registry.
 */
@Service
public class FetchFromDataciteService extends BasicFetchService {

    @Value("${services.claims.dataciteUrl}")
    private String APIURL;

    private String fetchDataciteRecord(String id) throws Exception {
        return fetchResultJSONFromDatacite(id);
    }

    public Result fetchResultfromDatacite(String id, String idSuffix) throws Exception {
        return ExternalRecordParser.dataciteJson2Result(fetchDataciteRecord(id), idSuffix);
    }

    private String fetchResultJSONFromDatacite(String id) throws Exception {
        return getRequest(APIURL + id);
    }

    public String getAPIURL() {
        return APIURL;
    }

    public void setAPIURL(final String APIURL) {
        this.APIURL = APIURL;
    }
}
