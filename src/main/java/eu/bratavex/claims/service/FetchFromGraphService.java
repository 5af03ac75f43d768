/*
 * Retrieves research products, projects and organizations from the search API by appending a
 * resource path and the id to the configured base URL. The returned JSON is converted by one
 * OpenAIRERecordParser, created in the constructor and shared by all calls. Each fetch returns
 * null when getRequest yields null and lets request exceptions propagate. The project and
 * organization lookups also print the raw JSON to standard output.
 */
package eu.bratavex.claims.service;

import eu.bratavex.claims.model.Organization;
import eu.bratavex.claims.model.Project;
import eu.bratavex.claims.model.Result;
import eu.bratavex.claims.parser.OpenAIRERecordParser;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class FetchFromGraphService extends BasicFetchService {

    @Value("${services.claims.searchAPIUrl}")
    private String APIURL;

    OpenAIRERecordParser openAIRERecordParser;

    FetchFromGraphService() {
        openAIRERecordParser = new OpenAIRERecordParser();
    }

    public Result fetchResultById(String id, String type) throws Exception {
        String json = getRequest(APIURL + "researchProducts/" + id);

        if (json == null)
            return null;

        return openAIRERecordParser.parse2Result(json);
    }

    public Project fetchProjectById(String id) throws Exception {
        String json = getRequest(APIURL + "projects/" + id);

        System.out.println(json);
        if (json == null)
            return null;

        return openAIRERecordParser.parse2Project(json);
    }

    public Organization fetchOrganizationById(String id) throws Exception {
        String json = getRequest(APIURL + "organizations/" + id);

        System.out.println(json);
        if (json == null)
            return null;

        return openAIRERecordParser.parse2Organization(json);
    }

}
