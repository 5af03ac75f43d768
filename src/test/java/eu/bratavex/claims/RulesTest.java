/*
 * Runs the rules behind the jobs through the application's own beans, using jdbc, greenMail,
 * RECORDS, runJob and submitFourClaims from ClaimsTestBase. Deletion rights are checked by putting
 * a token with chosen authorities into the security context. The record-file test changes files
 * step by step: it writes a file, sees a second write refused, then deletes. The mail tests
 * rewrite claim dates and notification rows with SQL, call EmailService.run directly and read what
 * GreenMail received, so each mail assert depends on the rows set just before it.
 */
package eu.bratavex.claims;

import eu.bratavex.claims.model.Claim;
import eu.bratavex.claims.model.Context;
import eu.bratavex.claims.model.Result;
import eu.bratavex.claims.service.ClaimService;
import eu.bratavex.claims.service.EmailService;
import eu.bratavex.claims.service.FetchContextService;
import eu.bratavex.claims.service.HandleRecordFileService;

import java.io.File;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The rules the jobs rest on, through the application's own beans.
 */
class RulesTest extends ClaimsTestBase {

    @Autowired
    ClaimService claimService;

    @Autowired
    HandleRecordFileService handleRecordFileService;

    @Autowired
    FetchContextService fetchContextService;

    @Autowired
    EmailService emailService;

    @AfterEach
    void signOut() {
        // SecurityContextHolder keeps the authentication per thread. Without clearing it, the
        // token set by mayDelete would carry over to later tests on the same thread.
        SecurityContextHolder.clearContext();
    }

    private boolean mayDelete(String sourceType, String sourceId, String dashboard, String mail, String... authorities) {
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(mail, "", AuthorityUtils.createAuthorityList(authorities)));
        Claim claim = new Claim();
        claim.setUserMail("owner@mail.example");
        claim.setSourceType(sourceType);
        claim.setSourceId(sourceId);
        claim.setClaimedInDashboard(dashboard);
        return claimService.canUserDeleteClaim(claim);
    }

    @Test
    void whoMayDeleteAClaim() {
        // The owner may delete with no authorities, and CURATOR_CLAIM or PORTAL_ADMINISTRATOR may
        // delete a plain project claim. CURATOR_RI covers a context claim and CURATOR_COMMUNITY a
        // claim made in prod_connect_egi. COMMUNITY_egi_MANAGER covers a context id under egi or a
        // claim in egi's connect dashboard. CURATOR_INSTITUTION covers an organization claim, and
        // INSTITUTION_ims_MANAGER a claim made in prod_monitor_ims.
        assertThat(mayDelete("project", "p", "prod_explore", "owner@mail.example")).isTrue();
        assertThat(mayDelete("project", "p", "prod_explore", "x@mail.example", "CURATOR_CLAIM")).isTrue();
        assertThat(mayDelete("project", "p", "prod_explore", "x@mail.example", "PORTAL_ADMINISTRATOR")).isTrue();
        assertThat(mayDelete("context", "egi::a", "prod_explore", "x@mail.example", "CURATOR_RI")).isTrue();
        assertThat(mayDelete("project", "p", "prod_connect_egi", "x@mail.example", "CURATOR_COMMUNITY")).isTrue();
        assertThat(mayDelete("context", "egi::a::b", "prod_explore", "x@mail.example", "COMMUNITY_egi_MANAGER")).isTrue();
        assertThat(mayDelete("project", "p", "prod_connect_egi", "x@mail.example", "COMMUNITY_egi_MANAGER")).isTrue();
        assertThat(mayDelete("organization", "o", "prod_explore", "x@mail.example", "CURATOR_INSTITUTION")).isTrue();
        assertThat(mayDelete("dataset", "d", "prod_monitor_ims", "x@mail.example", "INSTITUTION_ims_MANAGER")).isTrue();

        // Refused cases: another community's manager plus an institution curator on a project
        // claim in egi's dashboard, egi's manager on the context "other::a", and ims's manager
        // where the dashboard is plain prod_monitor.
        assertThat(mayDelete("project", "p", "prod_connect_egi", "x@mail.example", "COMMUNITY_other_MANAGER", "CURATOR_INSTITUTION")).isFalse();
        assertThat(mayDelete("context", "other::a", "prod_explore", "x@mail.example", "COMMUNITY_egi_MANAGER")).isFalse();
        assertThat(mayDelete("organization", "o", "prod_monitor", "x@mail.example", "INSTITUTION_ims_MANAGER")).isFalse();
    }

    private Result result(String id, String type, String collectedFrom) {
        Result result = new Result();
        result.setOpenaireId(id);
        result.setResultType(type);
        result.setCollectedFrom(collectedFrom);
        result.setMetadataRecord("{}");
        return result;
    }

    @Test
    void recordFilesPathsAndRefusals() {
        // The path is result type, then the part of collectedFrom after "::", then the id with "/"
        // replaced by "*". So "a/b::c" becomes publication/openaire/a*b::c.json. The openaire
        // publication gets ".json" appended and the datacite dataset does not.
        assertThat(handleRecordFileService.exportMetadataFileForResult(result("a/b::c", "publication", "infrastruct_::openaire")))
                .isEqualTo("publication/openaire/a*b::c.json");
        assertThat(handleRecordFileService.exportMetadataFileForResult(result("x", "dataset", "openaire____::datacite")))
                .isEqualTo("dataset/datacite/x");
        assertThat(new File(RECORDS + "dataset/datacite/x")).exists();
        // A second export of the same record gives null because the file already exists. The types
        // ".." and "a/b" are refused with null, and nothing is created under RECORDS.
        assertThat(handleRecordFileService.exportMetadataFileForResult(result("x", "dataset", "openaire____::datacite"))).isNull();
        assertThat(handleRecordFileService.exportMetadataFileForResult(result("y", "..", "openaire____::datacite"))).isNull();
        assertThat(handleRecordFileService.exportMetadataFileForResult(result("y", "a/b", "openaire____::datacite"))).isNull();
        assertThat(new File(RECORDS + "a")).doesNotExist();

        // A null collectedFrom and an id containing "../" are refused. The last call passes the
        // stored file name "a*b::c.json" as returned by the export, not the original id.
        assertThat(handleRecordFileService.deleteRecordFile("dataset", null, "x")).isFalse();
        assertThat(handleRecordFileService.deleteRecordFile("dataset", "openaire____::datacite", "../x")).isFalse();
        assertThat(handleRecordFileService.deleteRecordFile("dataset", "openaire____::datacite", "x")).isTrue();
        assertThat(new File(RECORDS + "dataset/datacite/x")).doesNotExist();
        assertThat(handleRecordFileService.deleteRecordFile("publication", "infrastruct_::openaire", "a*b::c.json")).isTrue();
    }

    /**
     * getTitle is called without a null check, so a null Context would throw here.
     */
    private String label(String id) {
        Context context = fetchContextService.fetchContextById(id);
        return context.getTitle();
    }

    @Test
    void contextLabelsByLevel() {
        // Levels are joined with "> ", and the root "ec" has an empty title. Past the third level
        // only the root, the second level and the deepest known label remain, so "...::ocean"
        // gives Ocean in place of Climate VO. An unknown last level ("none") falls back to the
        // nearest known label, Climate VO.
        assertThat(label("egi")).isEqualTo("EGI Federation");
        assertThat(label("ec")).isEmpty();
        assertThat(label("egi::projects")).isEqualTo("EGI Federation> Projects");
        assertThat(label("egi::virtual::climate")).isEqualTo("EGI Federation> Virtual Organizations> Climate VO");
        assertThat(label("egi::virtual::climate::ocean")).isEqualTo("EGI Federation> Virtual Organizations> Ocean");
        assertThat(label("egi::virtual::climate::ocean::waves")).isEqualTo("EGI Federation> Virtual Organizations> Waves");
        assertThat(label("egi::virtual::climate::ocean::none")).isEqualTo("EGI Federation> Virtual Organizations> Climate VO");
        // An unknown root still gives a Context, with a null title, since label would throw on
        // null. Only a null id gives a null Context.
        assertThat(label("unknown::virtual")).isNull();
        assertThat(fetchContextService.fetchContextById(null)).isNull();
    }

    @Test
    void defaultMailPassWindowAndSkips() throws Exception {
        submitFourClaims();
        // With context claims dated two days back and no notification rows, run sends nothing.
        jdbc.update("UPDATE claim SET claim_date = now() - interval '2 days' WHERE source_type = 'context'");
        emailService.run();
        assertThat(greenMail.getReceivedMessages()).isEmpty();

        jdbc.update("UPDATE claim SET claim_date = now() WHERE source_type = 'context'");
        // The claims are recent again, but the manager's row has notify false, so no mail goes
        // out.
        jdbc.update("INSERT INTO notification (openaire_id, user_email, frequency, notify, last_interaction_date) VALUES ('egi', 'manager@mail.example', 24, false, now())");
        emailService.run();
        assertThat(greenMail.getReceivedMessages()).isEmpty();
    }

    @Test
    void customMailPassFrequencyAndManagers() throws Exception {
        runJob("/claimsService/claims/bulk", "[{\"claimedInDashboard\":\"prod_connect_egi\",\"sourceId\":\"egi\",\"sourceType\":\"context\","
                + "\"targetId\":\"10.5555/ocean.2023\",\"targetType\":\"publication\",\"targetCollectedFrom\":\"crossref\",\"targetAccessRights\":\"OPEN\"}]");
        // Both rows are for egi with frequency 24 and a last interaction one hour ago. The claims
        // are 30 minutes old, so the 24 hours have not passed and nothing is sent.
        String insert = "INSERT INTO notification (openaire_id, user_email, frequency, notify, last_interaction_date) VALUES ('egi', ?, 24, true, now() - interval '1 hour')";
        jdbc.update(insert, "manager@mail.example");
        jdbc.update(insert, "user@mail.example");
        jdbc.update("UPDATE claim SET claim_date = now() - interval '30 minutes'");
        emailService.run();
        assertThat(greenMail.getReceivedMessages()).isEmpty();

        jdbc.update("UPDATE notification SET last_interaction_date = now() - interval '25 hours'");
        emailService.run();
        assertThat(greenMail.getReceivedMessages()).hasSize(1);
        assertThat(greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString()).isEqualTo("manager@mail.example");
        // Sending resets the manager's last_interaction_date to within the last minute, which
        // restarts its 24-hour wait. The other row keeps its date, still more than a day old.
        assertThat(jdbc.queryForObject("SELECT last_interaction_date FROM notification WHERE user_email = 'manager@mail.example'", Date.class))
                .isAfter(new Date(System.currentTimeMillis() - 60000));
        assertThat(jdbc.queryForObject("SELECT last_interaction_date FROM notification WHERE user_email = 'user@mail.example'", Date.class))
                .isBefore(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
    }
}
