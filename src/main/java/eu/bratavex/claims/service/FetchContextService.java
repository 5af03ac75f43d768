/*
 * Builds a Context for a "::"-separated identifier and resolves a readable title for it from the
 * contexts API. fetchContextById sets the id, then extractLabel makes one GET per identifier level
 * through fetchContext. Each JSON array is parsed with Gson into Concept objects: getLabel matches
 * the first three levels, and getSubLabel searches the nested concept tree for deeper ones. Both
 * lookups skip top-level concepts typed "funding".
 */
package eu.bratavex.claims.service;

import com.google.gson.Gson;

import eu.bratavex.claims.model.Concept;
import eu.bratavex.claims.model.Context;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class FetchContextService extends BasicFetchService {

    @Value("${services.claims.contextsAPIUrl}")
    private String APIURL;

    /**
     * Returns null for a null id. Otherwise the Context always carries the id, and any failure
     * during the label lookup is logged and leaves the title as the new Context had it instead of
     * propagating.
     */
    public Context fetchContextById(String openaireId) {
        Context context = new Context();

        if(openaireId == null) return null;

        context.setOpenaireId(openaireId);
        try {
            context.setTitle(extractLabel(context.getOpenaireId()));
        } catch (Exception e) {
            logger.error("ContextUtils: Couldn't get Egi label for id " + context.getOpenaireId(), e);
        }

        return context;
    }

    private String fetchContext(String suffix) throws Exception {
        return getRequest(APIURL + suffix);
    }

    /**
     * Each extra id part adds one request to a narrower endpoint. For "a::b::c" it asks
     * APIURL+"s/" for the label of "a", APIURL+"/a" for "a::b" and APIURL+"/category/a::b" for
     * "a::b::c". A fourth part queries the concept endpoint, and a fifth part, if present, is
     * passed on as the deepest id.
     */
    private String extractLabel(String code) throws Exception {
        String[] codeParts = code.split("::");
        String level0 = "";
        String level1 = "";
        String level2 = "";
        String level3 = "";

        if (codeParts.length > 0) {
            String json =  fetchContext("s/");
            level0 = getLabel(json, codeParts[0]);
        }
        if (codeParts.length > 1) {
            String json =  fetchContext("/" + codeParts[0]);
            level1 = getLabel(json, codeParts[0] + "::" + codeParts[1]);
        }
        if (codeParts.length > 2) {
            String json =  fetchContext( "/category/" + codeParts[0] + "::" + codeParts[1]);
            level2 = getLabel(json, codeParts[0] + "::" + codeParts[1] + "::" + codeParts[2]);
        }
        if (codeParts.length > 3) {
            String json =  fetchContext( "/category/concept/" + codeParts[0] + "::" + codeParts[1] + "::" + codeParts[2]);
            level3 = getSubLabel(json, codeParts[0] + "::" + codeParts[1] + "::" + codeParts[2],
                    codeParts[0] + "::" + codeParts[1] + "::" + codeParts[2] + "::" + codeParts[3],
                    codeParts.length > 4 ? codeParts[0] + "::" + codeParts[1] + "::" + codeParts[2] + "::" + codeParts[3] + "::" + codeParts[4] : null);
        }

        // Only level0 appears unless level1 is non-empty, and after level1 a non-empty level3
        // replaces level2. With labels A, B, C the title is "A> B> C"; if a fourth-level label D
        // is found, it becomes "A> B> D".
        return level0 + (level1.length() > 0 ?
                "> " + level1 + (level3.length() > 0 ? "> " + level3 :
                        (level2.length() > 0 ? "> " + level2 : "")) : "");
    }

    /**
     * Returns the label of the first non-funding concept whose id matches, "" when none matches or
     * the array is empty, and null only for null JSON.
     */
    private String getLabel(String json, String id) {
        if (json == null) return null;
        Gson gson = new Gson();

        Concept[] concepts = gson.fromJson(json, Concept[].class);

        if (concepts != null && concepts.length > 0) {
            for (int i = 0; i < concepts.length; i++) {
                Concept concept = concepts[i];

                if(concept.getType() == null || !concept.getType().equals("funding"))
                    if (concept.getId().equals(id)) {
                        return concept.getLabel();
                    }
            }
        }
        return "";
    }

    /**
     * Looks for the top concept with id, then its child with subId, then that child's child with
     * subsubId when one is given. The child's label is returned when no subsubId is asked or the
     * child has no children. If the grandchild is missing, the break abandons this branch and the
     * outer loop keeps searching for another top concept with the same id.
     */
    private String getSubLabel(String json, String id, String subId, String subsubId) {
        if (json == null) return null;

        Gson gson = new Gson();

        Concept[] concepts = gson.fromJson(json, Concept[].class);

        if (concepts != null && concepts.length > 0) {
            for (int i = 0; i < concepts.length; i++) {
                Concept concept = concepts[i];

                if(concept.getType() == null || !concept.getType().equals("funding"))
                    if (concept.getId().equals(id)) {
                        if (concept.getConcepts() != null) {
                            for (int j = 0; j < concept.getConcepts().size(); j++) {
                                Concept subConcept = concept.getConcepts().get(j);
                                if (subConcept.getId().equals(subId)) {
                                    if (subsubId != null && subConcept.getConcepts() != null) {
                                        for (int k = 0; k < subConcept.getConcepts().size(); k++) {
                                            Concept subSubConcept = subConcept.getConcepts().get(k);
                                            if (subSubConcept.getId().equals(subsubId)) {
                                                return subSubConcept.getLabel();
                                            }
                                        }
                                        break;
                                    }
                                    return subConcept.getLabel();
                                }
                            }
                        }
                    }
            }
            return "";
        }
        // A null or empty parsed array gives null here, while getLabel gives "".
        return null;
    }
}
