/*
 * Checks rules that need no application context: the static query-clause builders, the relation
 * name for each source type, parsing graph, Crossref, DataCite and ORCID JSON into Result and
 * Project, and when a Job counts as old. Each test builds its inputs inline. The two private
 * helpers assemble graph-result JSON from a raw pid fragment and any number of instance fragments,
 * so the cases differ only in access rights and URLs. The class has no fields, so nothing is
 * shared between tests and they run in any order.
 */
package eu.bratavex.claims;

import eu.bratavex.claims.model.Job;
import eu.bratavex.claims.model.Project;
import eu.bratavex.claims.model.Result;
import eu.bratavex.claims.parser.ExternalRecordParser;
import eu.bratavex.claims.parser.OpenAIRERecordParser;
import eu.bratavex.claims.utils.ClaimUtils;
import eu.bratavex.claims.utils.QueryGenerator;

import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Rules without the application context: query clauses, semantics, record parsing, job age.
 */
class ParsingAndQueryRulesTest {

    @Test
    void queryClauses() {
        // An empty keyword gives an empty string, not an empty clause. A non-empty keyword is
        // expected to search the target title, the source organization name and the user mail
        // through one :keyword parameter, which the caller must bind.
        assertThat(QueryGenerator.getWhereClause("")).isEmpty();
        assertThat(QueryGenerator.getWhereClause("x")).contains("lower(target.title) LIKE CONCAT('%', :keyword , '%')")
                .contains("lower(sourceOrganization.name)").contains("lower(c.userMail)");
        // A null source type gives no clause even when an id is given. Contexts match by prefix,
        // so "egi" also matches "egi::a", while projects match by equality.
        assertThat(QueryGenerator.getSourceClause(null, "x")).isEmpty();
        assertThat(QueryGenerator.getSourceClause("context", "egi")).contains("c.sourceId LIKE CONCAT(:sourceId, '%')");
        assertThat(QueryGenerator.getSourceClause("project", "p")).contains("c.sourceId = :sourceId");
        // The date clause needs both bounds, so a null dateTo gives an empty string. The expected
        // strings are exact, double spaces included, so any whitespace change in the builders
        // breaks these asserts.
        assertThat(QueryGenerator.getDateClause(new Date(), null)).isEmpty();
        assertThat(QueryGenerator.getDateClause(new Date(), new Date())).isEqualTo("AND (c.date >= :dateFrom  AND c.date <= :dateTo)");
        // Sort key "user" maps to c.userMail and "title" to target.title. Any other key falls back
        // to c.date. The boolean gives DESC when true and ASC when false.
        assertThat(QueryGenerator.getOrderByClause("user", true)).isEqualTo(" ORDER BY  c.userMail  DESC ");
        assertThat(QueryGenerator.getOrderByClause("title", false)).isEqualTo(" ORDER BY  target.title  ASC ");
        assertThat(QueryGenerator.getOrderByClause("other", false)).isEqualTo(" ORDER BY  c.date  ASC ");
        // The first argument is the offset and the second the page size: (20, 10) skips 20 rows
        // and fetches 10, which is the third page of 10.
        assertThat(QueryGenerator.getPagingClause(20, 10)).isEqualTo(" offset 20 rows fetch first 10 rows only");
    }

    @Test
    void semanticsBySourceType() {
        // Each known source type maps to a fixed relation name. An unknown type gives null, not a
        // default, so callers must handle null.
        assertThat(ClaimUtils.getSemantics("software")).isEqualTo("resultResult_relationship_isRelatedTo");
        assertThat(ClaimUtils.getSemantics("project")).isEqualTo("resultProject_outcome_produces");
        assertThat(ClaimUtils.getSemantics("context")).isEqualTo("isRelevantTo");
        assertThat(ClaimUtils.getSemantics("organization")).isEqualTo("resultOrganization_affiliation_isAuthorInstitutionOf");
        assertThat(ClaimUtils.getSemantics("unknown")).isNull();
    }

    /**
     * Values are inserted without escaping, so access and url must not contain quotes or
     * backslashes.
     */
    private static String instance(String access, String url) {
        return "{\"accessright\":{\"value\":\"" + access + "\"},\"url\":\"" + url + "\"}";
    }

    /**
     * pid is spliced raw into the pid array, so "" gives an empty array. Header id, record type,
     * title, best access right and embargo end date are fixed, which lets the field asserts in the
     * next test rely on them.
     */
    private static String graphResult(String pid, String... instances) {
        return "{\"header\":{\"id\":\"50|x::1\",\"recordType\":\"software\"},\"result\":{\"maintitle\":\"T\",\"bestaccessright\":{\"code\":\"EMBARGO\"},\"embargoenddate\":\"2030-01-01\"},"
                + "\"pid\":[" + pid + "],\"instance\":[" + String.join(",", instances) + "]}";
    }

    @Test
    void graphResultUrlTiersAndFields() {
        OpenAIRERecordParser parser = new OpenAIRERecordParser();
        // With a DOI pid the external URL is built from the DOI with the dx.doi.org prefix, and
        // the instance URL "u-open" is passed over.
        Result result = parser.parse2Result(graphResult("{\"typeCode\":\"doi\",\"value\":\"10.1/x\"}", instance("OPEN", "u-open")));
        assertThat(result.getExternalUrl()).isEqualTo("http://dx.doi.org/10.1/x");
        assertThat(result.getOpenaireId()).isEqualTo("50|x::1");
        assertThat(result.getEmbargoEndDate()).isEqualTo("2030-01-01");
        assertThat(result.getCollectedFrom()).isEqualTo(ClaimUtils.COLLECTED_FROM_OPENAIRE);
        // Without a pid the URL comes from the instances by tier: open, then embargo, then closed,
        // then anything else, regardless of array order. Both code and label forms count. CLOSED,
        // Embargo, Open Access gives u-open. Closed Access, EMBARGO gives u-emb. other, CLOSED
        // gives u-closed. Only other gives u-other.
        assertThat(parser.parse2Result(graphResult("", instance("CLOSED", "u-closed"), instance("Embargo", "u-emb"), instance("Open Access", "u-open"))).getExternalUrl()).isEqualTo("u-open");
        assertThat(parser.parse2Result(graphResult("", instance("Closed Access", "u-closed"), instance("EMBARGO", "u-emb"))).getExternalUrl()).isEqualTo("u-emb");
        assertThat(parser.parse2Result(graphResult("", instance("other", "u-other"), instance("CLOSED", "u-closed"))).getExternalUrl()).isEqualTo("u-closed");
        assertThat(parser.parse2Result(graphResult("", instance("other", "u-other"))).getExternalUrl()).isEqualTo("u-other");
        // A record with no result section and text that is not JSON both give null instead of
        // throwing.
        assertThat(parser.parse2Result("{\"header\":{}}")).isNull();
        assertThat(parser.parse2Result("not json")).isNull();
    }

    @Test
    void projectFunderShortNameFallsBackToFunderId() {
        OpenAIRERecordParser parser = new OpenAIRERecordParser();
        // The funder has no short name, so it is taken from the id before "::":
        // "nsf_________::NSF" gives "nsf_________".
        Project project = parser.parse2Project("{\"header\":{\"id\":\"p\"},\"project\":{\"title\":\"T\",\"funding\":{\"funder\":{\"id\":\"nsf_________::NSF\",\"name\":\"N\"}}}}");
        assertThat(project.getFunderShortName()).isEqualTo("nsf_________");
        // A project with neither a title nor a funder id gives null.
        assertThat(parser.parse2Project("{\"header\":{\"id\":\"p\"},\"project\":{\"funding\":{\"funder\":{\"name\":\"N\"}}}}")).isNull();
    }

    @Test
    void externalRecordsPerRegistry() {
        // The empty second argument leaves the DOI unchanged. The id is createOpenaireId of the
        // DOI, the URL is PREFIX_URL_FOR_DOI plus the DOI, and isExternalRecord stays false.
        Result crossref = ExternalRecordParser.crossref2Result("{\"status\":\"ok\",\"message\":{\"DOI\":\"10.1/c\",\"title\":[\"C\"]}}", "");
        assertThat(crossref.getOpenaireId()).isEqualTo(OpenAIRERecordParser.createOpenaireId("10.1/c"));
        // The two DOIs differ only in one non-ASCII character, so the id derivation must keep such
        // characters distinct.
        assertThat(OpenAIRERecordParser.createOpenaireId("10.1/é1")).isNotEqualTo(OpenAIRERecordParser.createOpenaireId("10.1/é2"));
        assertThat(crossref.getTitle()).isEqualTo("C");
        assertThat(crossref.getExternalUrl()).isEqualTo(ClaimUtils.PREFIX_URL_FOR_DOI + "10.1/c");
        assertThat(crossref.getCollectedFrom()).isEqualTo(ClaimUtils.COLLECTED_FROM_CROSSREF);
        assertThat(crossref.isExternalRecord()).isFalse();

        // The second argument is appended to the DOI before the id is derived: "10.2/d" with "_v2"
        // gives createOpenaireId("10.2/d_v2").
        Result datacite = ExternalRecordParser.dataciteJson2Result("{\"data\":{\"attributes\":{\"doi\":\"10.2/d\",\"titles\":[{\"title\":\"D\"}]}}}", "_v2");
        assertThat(datacite.getOpenaireId()).isEqualTo(OpenAIRERecordParser.createOpenaireId("10.2/d_v2"));
        assertThat(datacite.getTitle()).isEqualTo("D");
        assertThat(datacite.getCollectedFrom()).isEqualTo(ClaimUtils.COLLECTED_FROM_DATACITE);

        // The isbn comes before the doi, so the DOI must be picked by its type, not by its
        // position.
        String work = "{\"put-code\":7,\"title\":{\"title\":{\"value\":\"O\"}},\"external-ids\":{\"external-id\":[{\"external-id-type\":\"isbn\",\"external-id-value\":\"1\"},{\"external-id-type\":\"doi\",\"external-id-value\":\"10.3/o\"}]}}";
        // The id comes from the second argument (here an ORCID iD plus put-code 7), not from the
        // DOI. The raw work JSON is kept unchanged as the metadata record.
        Result orcid = ExternalRecordParser.orcid2Result(work, "0000-0001-0000-0000_7", null);
        assertThat(orcid.getOpenaireId()).isEqualTo(OpenAIRERecordParser.createOpenaireId("0000-0001-0000-0000_7"));
        assertThat(orcid.getDoi()).isEqualTo("10.3/o");
        assertThat(orcid.getTitle()).isEqualTo("O");
        assertThat(orcid.getMetadataRecord()).isEqualTo(work);
        // A work without external ids gives a null external URL.
        assertThat(ExternalRecordParser.orcid2Result("{\"title\":{\"title\":{\"value\":\"O\"}}}", "i", null).getExternalUrl()).isNull();

        // Null Crossref input and a DataCite body without a data section both give null.
        assertThat(ExternalRecordParser.crossref2Result(null, "")).isNull();
        assertThat(ExternalRecordParser.dataciteJson2Result("{}", "")).isNull();
    }

    @Test
    void jobIsOldAfterOneDay() {
        Job job = new Job();
        assertThat(job.isOld()).isFalse();
        // Creation is set 24 h plus one second back, 86,400,000 + 1,000 ms. The extra second keeps
        // the assert clear of the exact one-day boundary.
        job.setCreatedAt(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L - 1000));
        assertThat(job.isOld()).isTrue();
    }
}
