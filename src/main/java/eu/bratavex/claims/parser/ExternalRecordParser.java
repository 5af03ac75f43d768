/*
 * Each public method parses its source's JSON through read, picks the id, title and DOI from that
 * source's own layout, and hands them to build, which makes the Result. A null, unparsable or
 * id-less record yields null instead of an exception. Crossref and DataCite records use their DOI
 * as the id, while ORCID works keep the id they were requested by.
 */
package eu.bratavex.claims.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.bratavex.claims.model.Result;
import eu.bratavex.claims.utils.ClaimUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns Crossref, DataCite and ORCID JSON records into results. Each method returns null for null
 * input or when the record can't be read.
 */
public class ExternalRecordParser {

    private static final Logger logger = LogManager.getLogger(ExternalRecordParser.class);

    public static Result crossref2Result(String json, String idSuffix) {
        JsonNode message = read(json, "message");
        // Null when the JSON is null, can't be parsed, or has no top-level "message".
        if (message == null) return null;
        // asText(null) gives null for a missing DOI, and build then returns null.
        String doi = message.path("DOI").asText(null);
        return build(json, doi, message.path("title").path(0).asText(null), doi, ClaimUtils.COLLECTED_FROM_CROSSREF, idSuffix);
    }

    public static Result dataciteJson2Result(String json, String idSuffix) {
        JsonNode attributes = read(json, "data");
        if (attributes == null) return null;
        // path never returns null, so a record without attributes gives a missing node and a null
        // DOI.
        attributes = attributes.path("attributes");
        String doi = attributes.path("doi").asText(null);
        return build(json, doi, attributes.path("titles").path(0).path("title").asText(null), doi, ClaimUtils.COLLECTED_FROM_DATACITE, idSuffix);
    }

    /**
     * The id is the one the work was requested by; the DOI, if any, is taken from external-ids.
     */
    public static Result orcid2Result(String json, String id, String idSuffix) {
        JsonNode work = read(json, null);
        if (work == null) return null;
        String doi = null;
        // Iterating a missing node visits nothing, so a work without external ids keeps a null
        // DOI.
        for (JsonNode externalId : work.path("external-ids").path("external-id")) {
            // The first id typed "doi", in any letter case, wins; asText() without a default
            // returns an empty string, which never matches.
            if ("doi".equalsIgnoreCase(externalId.path("external-id-type").asText())) {
                doi = externalId.path("external-id-value").asText(null);
                break;
            }
        }
        return build(json, id, work.path("title").path("title").path("value").asText(null), doi, ClaimUtils.COLLECTED_FROM_ORCID, idSuffix);
    }

    private static JsonNode read(String json, String field) {
        if (json == null) return null;
        try {
            JsonNode node = new ObjectMapper().readTree(json);
            // get returns null when the field is absent, which callers treat as unreadable.
            return field == null ? node : node.get(field);
        } catch (Exception e) {
            logger.error("Couldn't parse record", e);
            return null;
        }
    }

    private static Result build(String json, String originalId, String title, String doi, String collectedFrom, String idSuffix) {
        // No id means no Result, even when a title was found.
        if (originalId == null) return null;
        Result result = new Result();
        // A null suffix appends nothing, so the id is built from the original id alone.
        result.setOpenaireId(OpenAIRERecordParser.createOpenaireId(originalId + (idSuffix != null ? idSuffix : "")));
        result.setTitle(title);
        result.setDoi(doi);
        if (doi != null) {
            // The external URL is set only when a DOI is known; ORCID works without one leave it
            // null.
            result.setExternalUrl(ClaimUtils.PREFIX_URL_FOR_DOI + doi);
        }
        result.setCollectedFrom(collectedFrom);
        result.setRecordFormat(ClaimUtils.FORMAT_JSON);
        result.setMetadataRecord(json);
        return result;
    }
}
