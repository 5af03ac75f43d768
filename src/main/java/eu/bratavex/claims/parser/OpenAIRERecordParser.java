/*
 * Turns OpenAIRE graph records in JSON into Result, Project and Organization objects, and derives
 * the id given to user-claimed records. Each parse method reads the whole text into a Jackson tree
 * with a fresh ObjectMapper and copies only the fields present. Each returns null for null input,
 * or when any exception escapes after its stack trace is printed. Only the result parser keeps the
 * raw JSON and tags the object as OpenAIRE JSON, which later decides how the record file is named
 * when exported. The methods keep no per-call state, so one parser instance can serve any number
 * of calls.
 */
package eu.bratavex.claims.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.bratavex.claims.model.Organization;
import eu.bratavex.claims.model.Project;
import eu.bratavex.claims.model.Result;
import eu.bratavex.claims.utils.ClaimUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OpenAIRERecordParser {

    private static final Logger logger = LogManager.getLogger(OpenAIRERecordParser.class);

    /**
     * Fills the result step by step: header id and record type, best access right code, embargo
     * end date when that code is EMBARGO, and main title. It then takes an external URL from the
     * first DOI pid or, failing that, from the instances. A header that lacks id or recordType, or
     * malformed JSON, ends in the catch block and yields null.
     */
    public Result parse2Result(String json) {
        if (json == null) return null;
        try {
            Result result = new Result();
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode node = objectMapper.readTree(json);
            //openaire id
            if (node.has("header")) {
                result.setOpenaireId(node.get("header").get("id").asText());
                result.setResultType(node.get("header").get("recordType").asText());
            }
            if (node.has("result")) {
                result.setAccessRights(node.get("result").has("bestaccessright") &&
                        node.get("result").get("bestaccessright").has("code") ? node.get("result").get("bestaccessright").get("code").asText():null);
                // The end date is only kept for embargoed records; for any other access code it
                // stays unset even if the record carries one.
                if (result.getAccessRights()!=null && result.getAccessRights().equals("EMBARGO"))
                    if (node.get("result").has("embargoenddate"))
                        result.setEmbargoEndDate(node.get("result").get("embargoenddate").asText());
                result.setTitle(node.get("result").has("maintitle")?node.get("result").get("maintitle").asText():null);
            }
            if (node.has("pid")) {
                JsonNode pids = node.get("pid");
                if (pids.isArray()) {
                    for (JsonNode pid : pids) {
                        if (pid.has("typeCode") && pid.get("typeCode").asText().equals("doi") && result.getDoi() == null) {
                            result.setDoi(pid.get("value").asText());
                            result.setExternalUrl("http://dx.doi.org/" + result.getDoi());
                            break;
                        }
                    }
                }
            }
            // without a DOI, take an instance URL, preferring open, then embargoed, then closed access
            if (result.getExternalUrl() == null) {
                if (node.has("instance")) {
                    JsonNode instanceNodes = node.get("instance");
                    // Each tier streams over the instance array again and takes the first match in
                    // array order. An instance needs both accessright and url to qualify, and its
                    // accessright value is matched against two spellings, for example 'Open
                    // Access' or 'OPEN'.
                    Optional<JsonNode> openInstance = StreamSupport
                            .stream(instanceNodes.spliterator(), false)
                            .filter(instanceNode -> instanceNode.has("accessright") && instanceNode.has("url") && (instanceNode.get("accessright").get("value").asText().equals("Open Access")||instanceNode.get("accessright").get("value").asText().equals("OPEN")))
                            .findFirst();
                    if (openInstance.isPresent())
                        result.setExternalUrl(openInstance.get().get("url").asText());
                    else {
                        Optional<JsonNode> embargoInstance = StreamSupport
                                .stream(instanceNodes.spliterator(), false)
                                .filter(instanceNode -> instanceNode.has("accessright") && instanceNode.has("url") && (instanceNode.get("accessright").get("value").asText().equals("Embargo")||instanceNode.get("accessright").get("value").asText().equals("EMBARGO")))
                                .findFirst();
                        if (embargoInstance.isPresent())
                            result.setExternalUrl(embargoInstance.get().get("url").asText());
                        else {
                            Optional<JsonNode> closedInstance = StreamSupport
                                    .stream(instanceNodes.spliterator(), false)
                                    .filter(instanceNode -> instanceNode.has("accessright") && instanceNode.has("url") && (instanceNode.get("accessright").get("value").asText().equals("Closed Access")||instanceNode.get("accessright").get("value").asText().equals("CLOSED")))
                                    .findFirst();
                            if (closedInstance.isPresent())
                                result.setExternalUrl(closedInstance.get().get("url").asText());
                            else {
                                // The last resort ignores access rights and takes any instance
                                // with a url, so a record whose instances all lack a recognised
                                // access value still gets a link.
                                Optional<JsonNode> anyInstance = StreamSupport
                                        .stream(instanceNodes.spliterator(), false)
                                        .filter(instanceNode -> instanceNode.has("url") )
                                        .findFirst();
                                if (anyInstance.isPresent())
                                    result.setExternalUrl(anyInstance.get().get("url").asText());
                            }
                        }
                    }
                }
            }
            // The raw input text is kept unchanged as the metadata record, so exports write back
            // exactly what was parsed.
            result.setMetadataRecord(json);
            result.setCollectedFrom(ClaimUtils.COLLECTED_FROM_OPENAIRE);
            result.setRecordFormat(ClaimUtils.FORMAT_JSON);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Copies header id, title, acronym, and funder id, name and short name. The funder fields stay
     * null unless both the funding and funder nodes exist.
     */
    public Project parse2Project(String json) {
        if (json == null) return null;
        try {
            Project project = new Project();
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode node = objectMapper.readTree(json);
            //openaire id
            if (node.has("header"))
                project.setOpenaireId(node.get("header").get("id").asText());
            if (node.has("project")) {
                project.setName(node.get("project").has("title") ? node.get("project").get("title").asText() : null);
                project.setAcronym(node.get("project").has("acronym") ? node.get("project").get("acronym").asText() : null);
                if (node.get("project").has("funding") && node.get("project").get("funding").has("funder")) {
                    project.setFunderId(node.get("project").get("funding").get("funder").has("id") ? node.get("project").get("funding").get("funder").get("id").asText() : null);
                    project.setFunderName(node.get("project").get("funding").get("funder").has("name") ? node.get("project").get("funding").get("funder").get("name").asText() : null);
                    // Without a shortname, the short name falls back to the funder id up to its
                    // first '::', so id 'abc::def::ghi' gives 'abc'. If the id is missing too, the
                    // lookup throws and the method returns null.
                    project.setFunderShortName(node.get("project").get("funding").get("funder").has("shortname") ? node.get("project").get("funding").get("funder").get("shortname").asText() : project.getFunderId().split("::")[0]);
                }
            }
            return project;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Copies header id, the first original id, the first ROR and first GRID pid values, and the
     * legal name, short name, website and country code.
     */
    public Organization parse2Organization(String json) {
        if (json == null) return null;
        try {
            Organization organization = new Organization();
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode node = objectMapper.readTree(json);
            //openaire id
            if (node.has("header")) {
                organization.setOpenaireId(node.get("header").get("id").asText());
                if (node.get("header").has("originalId")) {
                    JsonNode originalIds = node.get("header").get("originalId");
                    if (originalIds.isArray()) {
                        for (JsonNode originalId : originalIds) {
                            // Only the first array element is kept; the loop breaks after one
                            // pass.
                            organization.setOriginalId(originalId.asText());
                            break;
                        }
                    }
                }

            }
            if (node.has("pid")) {
                JsonNode pids = node.get("pid");
                if (pids.isArray()) {
                    for (JsonNode pid : pids) {
                        // Later pids of a type already seen are skipped, so with two ROR entries
                        // the first value wins.
                        if (pid.has("typeCode") && pid.get("typeCode").asText().equals("ROR") && organization.getRORId() == null)
                            organization.setRORId(pid.get("value").asText());
                        else if (pid.has("typeCode") && pid.get("typeCode").asText().equals("GRID") && organization.getGRIDId() == null)
                            organization.setGRIDId(pid.get("value").asText());
                    }
                }
            }
            if (node.has("organization")) {
                organization.setName(node.get("organization").has("legalname") ? node.get("organization").get("legalname").asText() : null);
                organization.setShortName(node.get("organization").has("legalshortname") ? node.get("organization").get("legalshortname").asText() : null);
                organization.setUrl(node.get("organization").has("websiteurl") ? node.get("organization").get("websiteurl").asText() : null);
                organization.setCountry(node.get("organization").has("country") && node.get("organization").get("country").has("code") ? node.get("organization").get("country").get("code").asText() : null);
            }
            return organization;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Builds a 32-digit lowercase hex MD5 of the id's bytes in the platform default charset,
     * prefixed with 'userclaim___::'; null gives null.
     */
    public static String createOpenaireId(String originalId) {
        if (originalId == null) {
            return null;
        }
        String openaireId = originalId;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(originalId.getBytes());
            // BigInteger drops leading zeros, so a digest starting with byte 0x0f prints 31
            // digits. The loop pads it back to 32, keeping ids a fixed length.
            openaireId = new BigInteger(1, md.digest()).toString(16);
            while (openaireId.length() < 32)
                openaireId = "0" + openaireId;
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the error is logged and the unhashed original id gets the
            // prefix instead.
            logger.error("Couldn't instatiate md5 algorithm", e);
        }
        openaireId = "userclaim___::" + openaireId;
        return openaireId;
    }

}
