/*
 * Sets up the environment all tests share. WireMock and GreenMail start when the class loads, so
 * outsideServices can read their dynamic ports and point every outside URL and the mail port at
 * them before Spring builds the context. Before each test cleanState empties the tables, saved
 * record files, mailboxes and WireMock's request log, so counts and verifications see only that
 * test's work. runJob drives the asynchronous bulk endpoints by submitting and then polling, and
 * submitFourClaims builds on it.
 */
package eu.bratavex.claims;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.util.FileSystemUtils;

import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * One application context for all tests: PostgreSQL database claims_test, the outside services
 * served by WireMock from stubs/api, mail caught by GreenMail.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ClaimsTestBase {

    /**
     * Relative directory for saved record files; the application gets it as pathToSaveRecord and
     * tests join it with each result's record_path.
     */
    static final String RECORDS = "target/test-records/";
    /**
     * A dynamic port avoids clashes; stub mappings and response bodies are read from under
     * stubs/api.
     */
    static final WireMockServer wireMock = new WireMockServer(options().dynamicPort().usingFilesUnderDirectory("stubs/api"));
    static final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

    static {
        // Both servers must already be running when outsideServices asks for their ports.
        wireMock.start();
        greenMail.start();
    }

    /**
     * HTTP Basic credentials attached to requests; each test picks one to act as that account.
     */
    static final RequestPostProcessor ADMIN = httpBasic("admin@mail.example", "admin");
    static final RequestPostProcessor CURATOR = httpBasic("curator@mail.example", "curator");
    static final RequestPostProcessor MANAGER = httpBasic("manager@mail.example", "manager");
    static final RequestPostProcessor USER = httpBasic("user@mail.example", "user");

    /** One claim per target registry and per source type, as a user submits them. */
    static final String FOUR_CLAIMS = "["
            + "{\"claimedInDashboard\":\"prod_explore\",\"sourceId\":\"corda__h2020::8f2e61\",\"sourceType\":\"project\",\"targetId\":\"doi_dedup___::6a3b8d4e1f\",\"targetType\":\"publication\",\"targetCollectedFrom\":\"openaire\"},"
            + "{\"claimedInDashboard\":\"prod_connect_egi\",\"sourceId\":\"egi::virtual::climate\",\"sourceType\":\"context\",\"targetId\":\"10.5555/ocean.2023\",\"targetType\":\"publication\",\"targetCollectedFrom\":\"crossref\",\"targetAccessRights\":\"OPEN\"},"
            + "{\"claimedInDashboard\":\"prod_monitor_ims\",\"sourceId\":\"openorgs____::00b4c5\",\"sourceType\":\"organization\",\"targetId\":\"10.5281/zenodo.77\",\"targetType\":\"dataset\",\"targetCollectedFrom\":\"datacite\",\"targetAccessRights\":\"EMBARGO\",\"targetEmbargoEndDate\":\"2027-01-01\"},"
            + "{\"claimedInDashboard\":\"prod_explore\",\"sourceId\":\"od______1234::a7c9e2\",\"sourceType\":\"dataset\",\"sourceCollectedFrom\":\"openaire\",\"targetId\":\"0000-0002-1825-0097_4411\",\"targetType\":\"publication\",\"targetCollectedFrom\":\"orcid\",\"targetAccessRights\":\"OPEN\"}]";

    @Autowired
    MockMvc mvc;

    @Autowired
    JdbcTemplate jdbc;

    /**
     * Runs before the shared context starts, so these values replace the configured outside URLs,
     * mail port, database and record directory.
     */
    @DynamicPropertySource
    static void outsideServices(DynamicPropertyRegistry registry) {
        String base = "http://localhost:" + wireMock.port();
        registry.add("services.claims.searchAPIUrl", () -> base + "/graph/");
        registry.add("services.claims.crossrefUrl", () -> base + "/crossref/");
        registry.add("services.claims.dataciteUrl", () -> base + "/datacite/");
        registry.add("services.claims.orcidUrlPrefix", () -> base + "/orcid/");
        registry.add("services.claims.contextsAPIUrl", () -> base + "/context");
        // The {community} placeholder is passed on as written; startUpChecks sees it requested as
        // /registry/covid-19/managers.
        registry.add("services.claims.registryAPIForManagerEmails", () -> base + "/registry/{community}/managers");
        registry.add("services.claims.directClaimAPIUrl", () -> base + "/claims/direct");
        registry.add("services.claims.mail.port", () -> greenMail.getSmtp().getPort());
        registry.add("services.claims.db.url", () -> "jdbc:postgresql://localhost:5432/claims_test");
        registry.add("services.claims.results.pathToSaveRecord", () -> RECORDS);
    }

    @BeforeEach
    void cleanState() throws Exception {
        // One statement covers all linked tables, so foreign keys among them don't block it;
        // RESTART IDENTITY resets serial ids so each test's ids start afresh.
        jdbc.execute("TRUNCATE claim, result, project, organization, context, has_source_result, has_source_project, "
                + "has_source_organization, has_source_context, has_target_result, notification, metrics RESTART IDENTITY");
        // Removes earlier record files so existence checks see only this test's; a missing
        // directory is simply skipped.
        FileSystemUtils.deleteRecursively(new File(RECORDS));
        greenMail.purgeEmailFromAllMailboxes();
        // Clears only the request log and keeps the stubs, so verify counts this test's calls
        // alone.
        wireMock.resetRequests();
    }

    /** Submits a bulk job and polls its status until it is no longer pending or working. */
    String runJob(String path, String body) throws Exception {
        // The submit answer carries the new job's id at $.data.id.
        String submitted = mvc.perform(post(path).with(USER).contentType(MediaType.APPLICATION_JSON).content(body))
                .andReturn().getResponse().getContentAsString();
        String id = JsonPath.read(submitted, "$.data.id");
        // Polls every 50 ms for up to 30 seconds, about 600 polls at most.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            String status = mvc.perform(get("/claimsService/jobStatus/" + id).with(USER)).andReturn().getResponse().getContentAsString();
            String state = JsonPath.read(status, "$.data.status");
            // Any state other than PENDING or WORKING ends the wait, failed ones included, and the
            // last status JSON is returned.
            if (!state.equals("PENDING") && !state.equals("WORKING")) {
                return status;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("job " + id + " did not finish");
    }

    List<Integer> submitFourClaims() throws Exception {
        // insertedIds come back as strings and are turned into Integers, in the order the claims
        // were sent.
        return ((List<String>) JsonPath.read(runJob("/claimsService/claims/bulk", FOUR_CLAIMS), "$.data.insertedIds"))
                .stream().map(Integer::valueOf).toList();
    }

    /**
     * args fill the ? placeholders in order; the query must return exactly one row.
     */
    int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }
}
