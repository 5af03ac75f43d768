/*
 * Exercises the service end to end through MockMvc, each test starting from the cleared state
 * ClaimsTestBase gives. Most tests first load the four sample claims through the bulk job, then
 * check what the endpoints, tables, record files, WireMock request log and GreenMail inbox show.
 * Access rules are checked beside each feature by repeating a call as an account that should be
 * refused. The scheduled tasks are called directly on the Application bean instead of waiting for
 * midnight.
 */
package eu.bratavex.claims;

import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.util.List;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;

import static com.github.tomakehurst.wiremock.client.WireMock.equalToJson;
import static com.github.tomakehurst.wiremock.client.WireMock.getRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.postRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItems;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * One test per job of the service, over HTTP as a client calls it.
 */
class JobsTest extends ClaimsTestBase {

    /**
     * Lets tests run the midnight tasks on demand.
     */
    @Autowired
    Application application;

    @Test
    void greeting() throws Exception {
        // The root answers without credentials.
        mvc.perform(get("/")).andExpect(status().isOk()).andExpect(content().string("Hello from Claims service!"));
    }

    @Test
    void configurationReportMasksSecretsForAdminsOnly() throws Exception {
        // ADMIN sees the database URL in clear, while the database credentials and mail password
        // come back as the literal "[unexposed value]".
        mvc.perform(get("/configuration").with(ADMIN)).andExpect(status().isOk())
                .andExpect(jsonPath("$['DB Url']").value("jdbc:postgresql://localhost:5432/claims_test"))
                .andExpect(jsonPath("$['DB Pwd']").value("[unexposed value]"))
                .andExpect(jsonPath("$['DB Username']").value("[unexposed value]"))
                .andExpect(jsonPath("$.mailPassword").value("[unexposed value]"));
        // A non-admin is refused with 401, not 403.
        mvc.perform(get("/configuration").with(USER)).andExpect(status().isUnauthorized());
    }

    @Test
    void startUpChecks() throws Exception {
        // Extra application starts outside the test context: server.port=0 picks a free port, and
        // the database, registry and mail settings point at the test services.
        String[] test = {"--services.claims.db.url=jdbc:postgresql://localhost:5432/claims_test", "--server.port=0",
                "--services.claims.registryAPIForManagerEmails=http://localhost:" + wireMock.port() + "/registry/{community}/managers",
                "--services.claims.mail.port=" + greenMail.getSmtp().getPort()};
        // A blank username stops the start with a message naming the property; PostgresConfig
        // builds its data source only after that check.
        assertThatThrownBy(() -> new SpringApplicationBuilder(Application.class).run(append(test, "--services.claims.db.username=")))
                .hasStackTraceContaining("services.claims.db.username is missing!");
        // The request log was cleared before this test, so this call came from the failed start,
        // before the missing username stopped it.
        wireMock.verify(getRequestedFor(urlEqualTo("/registry/covid-19/managers")));

        // A successful start sends one mail, to the special recipient given here;
        // try-with-resources closes this extra context again.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Application.class)
                .run(append(test, "--services.claims.mail.specialRecipients=special@mail.example"))) {
            MimeMessage[] mails = greenMail.getReceivedMessages();
            // The failed start sent no mail, since exactly one message is in the inbox.
            assertThat(mails).hasSize(1);
            assertThat(mails[0].getAllRecipients()[0].toString()).isEqualTo("special@mail.example");
        }
    }

    /**
     * Copies the base arguments, so each run gets them plus one extra, and test stays unchanged.
     */
    private static String[] append(String[] args, String arg) {
        String[] all = java.util.Arrays.copyOf(args, args.length + 1);
        all[args.length] = arg;
        return all;
    }

    @Test
    void bulkClaimsJobStoresClaimsEntitiesLinksAndRecords() throws Exception {
        assertThat(submitFourClaims()).hasSize(4);
        assertThat(count("SELECT count(*) FROM claim WHERE claimedby = 'user@mail.example'")).isEqualTo(4);
        // Every claim has a result as target, so there are four target links.
        assertThat(count("SELECT count(*) FROM has_target_result")).isEqualTo(4);
        // The four claims have a project, context, organization and dataset as sources, one of
        // each.
        for (String table : List.of("has_source_project", "has_source_context", "has_source_organization", "has_source_result", "project", "organization")) {
            assertThat(count("SELECT count(*) FROM " + table)).as(table).isEqualTo(1);
        }
        // The context is stored under its full label path, each level joined by "> ".
        assertThat(jdbc.queryForObject("SELECT name FROM context", String.class))
                .isEqualTo("EGI Federation> Virtual Organizations> Climate VO");
        // Five results: the four targets plus the dataset source of the last claim. The two
        // collected from the graph carry access rights the claims didn't supply; the others keep
        // the rights sent with the claim.
        assertThat(jdbc.queryForList("SELECT collected_from || ' ' || access_rights FROM result", String.class)).containsExactlyInAnyOrder(
                "infrastruct_::openaire OPEN", "openaire____::crossref OPEN", "openaire____::datacite EMBARGO",
                "openaire____::orcid OPEN", "infrastruct_::openaire EMBARGO");
        // The graph target keeps its id exactly as submitted.
        assertThat(count("SELECT count(*) FROM claim WHERE target_id = 'doi_dedup___::6a3b8d4e1f'")).isEqualTo(1);
        // Every result has its record saved as a file under the record directory.
        for (String path : jdbc.queryForList("SELECT record_path FROM result", String.class)) {
            assertThat(new File(RECORDS + path)).exists();
        }
    }

    @Test
    void jobStatusAndJobsList() throws Exception {
        // An empty bulk still creates a job, which completes.
        String status = runJob("/claimsService/claims/bulk", "[]");
        String id = JsonPath.read(status, "$.data.id");
        mvc.perform(get("/claimsService/jobStatus/" + id).with(USER))
                .andExpect(jsonPath("$.message").value(containsString("Job status is COMPLETE")));
        // The 404 appears in the response text, so the check is on content rather than the HTTP
        // status.
        mvc.perform(get("/claimsService/jobStatus/unknown").with(USER))
                .andExpect(content().string(containsString("404 NOT_FOUND \"Job not found\"")));
        // CURATOR may list all jobs, each shown as its id followed by "Job status:" and its state.
        mvc.perform(get("/claimsService/jobsStatus").with(CURATOR))
                .andExpect(content().string(containsString(id + " Job status: COMPLETE")));
        mvc.perform(get("/claimsService/jobsStatus").with(USER)).andExpect(status().isUnauthorized());
    }

    @Test
    void bulkFeedJobSendsEachRecord() throws Exception {
        // Each item gives an id and a record object; the id is reported in insertedIds once fed.
        String status = runJob("/claimsService/feed/bulk", "[{\"id\":\"r1\",\"record\":{\"title\":\"Fed\"}}]");
        assertThat((List<String>) JsonPath.read(status, "$.data.insertedIds")).containsExactly("r1");
        // equalToJson compares structure, so only the record object itself, not its id, reaches
        // the direct-claim endpoint.
        wireMock.verify(postRequestedFor(urlEqualTo("/claims/direct")).withRequestBody(equalToJson("{\"title\":\"Fed\"}")));
    }

    @Test
    void listingFiltersOrdersAndResolvesEachSourceKind() throws Exception {
        submitFourClaims();
        // Each source is resolved to its entity: projects and organizations show a name, contexts
        // and results a title, and the project its funder's short name.
        mvc.perform(get("/claimsService/claims").with(CURATOR)).andExpect(jsonPath("$.totalElements").value(4))
                .andExpect(jsonPath("$.data[*].source.name", hasItems("Coastal Observation Network", "Institute of Marine Studies")))
                .andExpect(jsonPath("$.data[*].source.title", hasItems("EGI Federation> Virtual Organizations> Climate VO", "Baltic tide gauge readings")))
                .andExpect(jsonPath("$.data[?(@.sourceType == 'project')].source.funderShortName").value("EC"));
        // BALTIC matches "Baltic", so the keyword ignores case; the second target title lacks the
        // word, so other fields such as the source title are searched too, and orderby=title sorts
        // the targets ascending.
        mvc.perform(get("/claimsService/claims?keyword=BALTIC&orderby=title&descending=false").with(ADMIN))
                .andExpect(jsonPath("$.data[*].target.title").value(org.hamcrest.Matchers.contains("Sea level rise in the Baltic", "Wave energy in enclosed seas")));
        // Two of the four claims involve a dataset; limit is the page size, so 2 matches at 1 per
        // page give 2 pages.
        mvc.perform(get("/claimsService/claims?types=dataset&limit=1").with(ADMIN))
                .andExpect(jsonPath("$.totalElements").value(2)).andExpect(jsonPath("$.totalPages").value(2));
        // mine=true keeps only the caller's claims, and ADMIN submitted none.
        mvc.perform(get("/claimsService/claims?mine=true").with(ADMIN)).andExpect(jsonPath("$.totalElements").value(0));
        mvc.perform(get("/claimsService/claims").with(USER)).andExpect(status().isUnauthorized());
    }

    @Test
    void ownClaims() throws Exception {
        submitFourClaims();
        // USER submitted all four, MANAGER none.
        mvc.perform(get("/claimsService/users/claims").with(USER)).andExpect(jsonPath("$.totalElements").value(4));
        mvc.perform(get("/claimsService/users/claims").with(MANAGER)).andExpect(jsonPath("$.totalElements").value(0));
    }

    @Test
    void organizationClaimsForItsManager() throws Exception {
        submitFourClaims();
        // The INSTITUTION_ims_MANAGER authority grants the ims claims of this organization, here
        // the one claim with it as source.
        mvc.perform(get("/claimsService/organizations/openorgs____::00b4c5/claims/ims").with(user("head@mail.example").authorities(() -> "INSTITUTION_ims_MANAGER")))
                .andExpect(jsonPath("$.totalElements").value(1)).andExpect(jsonPath("$.data[0].source.shortName").value("Institute of Marine Studies"));
        // MANAGER lacks that authority and is refused.
        mvc.perform(get("/claimsService/organizations/openorgs____::00b4c5/claims/ims").with(MANAGER)).andExpect(status().isUnauthorized());
    }

    @Test
    void contextClaimsIncludeSubContexts() throws Exception {
        submitFourClaims();
        // The claim's source is a sub-context of egi, yet it is listed under egi; the keyword then
        // narrows the result.
        mvc.perform(get("/claimsService/contexts/egi/claims?keyword=ocean").with(MANAGER))
                .andExpect(jsonPath("$.totalElements").value(1)).andExpect(jsonPath("$.data[0].sourceId").value("egi::virtual::climate"));
        mvc.perform(get("/claimsService/contexts/egi/claims?keyword=nothing").with(MANAGER)).andExpect(jsonPath("$.totalElements").value(0));
        // MANAGER has no rights on the other community.
        mvc.perform(get("/claimsService/contexts/other/claims").with(MANAGER)).andExpect(status().isUnauthorized());
    }

    @Test
    void oneClaim() throws Exception {
        // Index 1 is the second claim sent, the context claim.
        int id = submitFourClaims().get(1);
        // Context claims carry the semantics isRelevantTo.
        mvc.perform(get("/claimsService/" + id).with(MANAGER)).andExpect(jsonPath("$.sourceId").value("egi::virtual::climate"))
                .andExpect(jsonPath("$.semantics").value("isRelevantTo"));
    }

    @Test
    void bulkDeleteRemovesClaimLinksUnusedEntitiesAndRecordFiles() throws Exception {
        List<Integer> ids = submitFourClaims();
        List<String> paths = jdbc.queryForList("SELECT record_path FROM result", String.class);
        // MANAGER didn't submit the claim: the answer holds code 404 and all four claims remain.
        mvc.perform(delete("/claimsService/claims/bulk?claimId=" + ids.get(0)).with(MANAGER))
                .andExpect(jsonPath("$.code").value("404"));
        assertThat(count("SELECT count(*) FROM claim")).isEqualTo(4);

        // Builds one claimId parameter per id, e.g. ids 1 to 4 give
        // "claimId=1&claimId=2&claimId=3&claimId=4".
        String query = ids.stream().map(id -> "claimId=" + id).reduce((a, b) -> a + "&" + b).get();
        // The owner deletes all four; the unknown 999 is reported in notFoundIds instead of
        // failing the call.
        mvc.perform(delete("/claimsService/claims/bulk?" + query + "&claimId=999").with(USER))
                .andExpect(jsonPath("$.deletedIds.length()").value(4)).andExpect(jsonPath("$.notFoundIds[0]").value(999));
        // Removing the last claims also removes every entity and link no longer used.
        for (String table : List.of("claim", "result", "project", "organization", "context", "has_target_result", "has_source_result",
                "has_source_project", "has_source_organization", "has_source_context")) {
            assertThat(count("SELECT count(*) FROM " + table)).as(table).isZero();
        }
        // The saved record files go as well.
        for (String path : paths) {
            assertThat(new File(RECORDS + path)).doesNotExist();
        }
    }

    @Test
    void notificationPreferenceReadAndSave() throws Exception {
        // No preference stored yet answers 404.
        mvc.perform(get("/claimsService/users/notification?communityId=egi").with(MANAGER)).andExpect(status().isNotFound());
        // The second save for the same community overwrites the first, since saveNotification
        // reuses the existing row's id.
        for (String body : List.of("{\"openaireId\":\"egi\",\"frequency\":24,\"notify\":true}", "{\"openaireId\":\"egi\",\"frequency\":2,\"notify\":false}")) {
            mvc.perform(post("/claimsService/users/notification/save").with(MANAGER).contentType(MediaType.APPLICATION_JSON).content(body))
                    .andExpect(content().string("true"));
        }
        // The stored mail is the logged-in user's, as the body gives none.
        mvc.perform(get("/claimsService/users/notification?communityId=egi").with(MANAGER))
                .andExpect(jsonPath("$.data[0].frequency").value(2)).andExpect(jsonPath("$.data[0].userMail").value("manager@mail.example"));
        // Two saves, one row.
        assertThat(count("SELECT count(*) FROM notification")).isEqualTo(1);
    }

    @Test
    void metricsComputedStoredAndCurrent() throws Exception {
        submitFourClaims();
        mvc.perform(get("/report/calc").with(USER)).andExpect(status().isUnauthorized());
        mvc.perform(get("/report/calc").with(ADMIN)).andExpect(content().string("metrics calculated!"));
        // The metrics endpoint needs no login and prints one line per metric and portal, with the
        // dashboard name split into environment and portal, e.g. "prod_explore" becomes prod and
        // explore; two of the four claims came from it.
        mvc.perform(get("/report/metrics")).andExpect(content().string(org.hamcrest.Matchers.allOf(
                containsString("claims_recorded{environment=\"prod\", portal=\"explore\"} 2\n"),
                containsString("claims_projects{environment=\"prod\", portal=\"explore\"} 1\n"),
                containsString("claims_eu_projects{environment=\"prod\", portal=\"explore\"} 1\n"),
                containsString("claims_unique_research_results{environment=\"prod\", portal=\"explore\"} 1\n"),
                containsString("claims_countries{environment=\"prod\", portal=\"connect_egi\"} 1\n"),
                containsString("claims_users{environment=\"prod\", portal=\"monitor_ims\"} 1\n"))));

        // Cuts the array after the first claim's closing brace, so only that claim is sent again.
        runJob("/claimsService/claims/bulk", FOUR_CLAIMS.substring(0, FOUR_CLAIMS.indexOf("},") + 1) + "]");
        // Stored metrics don't change until recalculated, so explore still shows 2.
        mvc.perform(get("/report/metrics")).andExpect(content().string(containsString("portal=\"explore\"} 2\n")));
        // The now variant computes from the current claims: 3 for explore.
        mvc.perform(get("/report/metrics/now").with(ADMIN)).andExpect(content().string(containsString("claims_recorded{environment=\"prod\", portal=\"explore\"} 3\n")));
        // The midnight task recalculates and stores, so the stored value becomes 3 too.
        application.calculateMetricsAtMidnight();
        mvc.perform(get("/report/metrics")).andExpect(content().string(containsString("claims_recorded{environment=\"prod\", portal=\"explore\"} 3\n")));
    }

    @Test
    void midnightMailToCommunityManagers() throws Exception {
        submitFourClaims();
        // Only the context claim belongs to a community, so its manager gets one mail naming EGI
        // Federation.
        application.runEmailsAtMidnight();
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertThat(mails).hasSize(1);
        assertThat(mails[0].getAllRecipients()[0].toString()).isEqualTo("manager@mail.example");
        assertThat(mails[0].getSubject()).contains("EGI Federation");

        greenMail.purgeEmailFromAllMailboxes();
        // With a preference stored for egi, notify on and a last interaction two hours back, the
        // run still sends one mail.
        jdbc.update("INSERT INTO notification (openaire_id, user_email, frequency, notify, last_interaction_date) VALUES ('egi', 'manager@mail.example', 1, true, now() - interval '2 hours')");
        application.runEmailsAtMidnight();
        assertThat(greenMail.getReceivedMessages()).hasSize(1);
        assertThat(greenMail.getReceivedMessages()[0].getSubject()).contains("EGI Federation");
    }

    @Test
    void errorsAnswerTheirStatus() throws Exception {
        // An unauthenticated call gets a JSON error body with status 401.
        mvc.perform(get("/configuration")).andExpect(status().isUnauthorized()).andExpect(jsonPath("$.status").value(401));
        // An unknown community answers 404 with a message naming it.
        mvc.perform(get("/claimsService/users/notification?communityId=none").with(USER))
                .andExpect(status().isNotFound()).andExpect(jsonPath("$.message").value(containsString("community none")));
        // A non-numeric id fails parsing and answers 500 with the parser's message as plain text.
        mvc.perform(delete("/claimsService/claims/bulk?claimId=abc").with(USER))
                .andExpect(status().isInternalServerError()).andExpect(content().string("An error occurred: For input string: \"abc\""));
    }
}
