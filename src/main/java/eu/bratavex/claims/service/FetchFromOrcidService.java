/*
 * Fetches an ORCID record and converts it with ExternalRecordParser.orcid2Result, which also
 * receives the original id and idSuffix. The request URL places the split id between two
 * configured pieces, and exceptions from getRequest propagate.
 */
package eu.bratavex.claims.service;

import eu.bratavex.claims.model.Result;
import eu.bratavex.claims.parser.ExternalRecordParser;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * FetchFromOrcidService is loading publication metadata from orcid.
 */
@Service
public class FetchFromOrcidService extends BasicFetchService {

    @Value("${services.claims.orcidUrlPrefix}")
    private String APIURL;
    @Value("${services.claims.orcidUrlSuffix}")
    private String APIUrlSuffix;

    private String fetchOrcidRecord(String id) throws Exception {
        return fetchResultJSONFromOrcid(id);
    }

    public Result fetchResultfromOrcid(String id, String idSuffix) throws Exception {
        return ExternalRecordParser.orcid2Result(fetchOrcidRecord(id), id, idSuffix);
    }

    private String fetchResultJSONFromOrcid(String id) throws Exception {
        // The URL is built as prefix + the first 19 characters + suffix + everything from index
        // 20, so the character at index 19 is dropped. Ids shorter than 20 characters throw
        // StringIndexOutOfBoundsException.
        return getRequest(APIURL + id.substring(0, 19) + APIUrlSuffix + id.substring(20));
    }

    public String getAPIURL() {
        return APIURL;
    }

    public String getAPIUrlSuffix() {
        return APIUrlSuffix;
    }

    public void setAPIURL(final String APIURL) {
        this.APIURL = APIURL;
    }

    public void setAPIUrlSuffix(final String APIUrlSuffix) {
        this.APIUrlSuffix= APIUrlSuffix;
    }
}
