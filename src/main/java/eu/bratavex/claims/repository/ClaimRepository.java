/*
 * Read-only counting queries over claims for statistics: totals across all claims, and the same
 * totals split by the dashboard each claim was made in. The paged criteria search comes in through
 * ClaimRepositoryCustom.
 */
package eu.bratavex.claims.repository;

import eu.bratavex.claims.model.Claim;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ClaimRepository extends JpaRepository<Claim, Integer>, ClaimRepositoryCustom {

    /**
     * Derived count of the claims whose sourceId equals the argument; the next method does the
     * same for targetId.
     */
    Integer countClaimBySourceId(String sourceId);
    Integer countClaimByTargetId(String targetId);

    @Query("SELECT COUNT(DISTINCT c.userMail) FROM Claim c")
    Integer countUserMails();

    /**
     * Counts distinct source ids, so a project claimed several times counts once.
     */
    @Query("SELECT COUNT(DISTINCT c.sourceId) FROM Claim c where c.sourceType = 'project'")
    Integer countProjects();

    /**
     * Results are exactly these four source types; countResultsByDashboard repeats the same list
     * and must be kept in step with it.
     */
    @Query("SELECT COUNT(DISTINCT c.sourceId) FROM Claim c where c.sourceType = 'publication' or c.sourceType = 'dataset'  or c.sourceType = 'software'  or c.sourceType = 'other' ")
    Integer countResults();

   @Query("SELECT COUNT(DISTINCT regexp_replace(c.userMail,'^.*\\.', '')) FROM Claim c")
   Integer countCountries();

    /**
     * Counts claim rows, not distinct projects, whose source project has funder 'EC'. The inner
     * join leaves out claims whose project has no stored row.
     */
    @Query("SELECT   COUNT(c) FROM Claim c  JOIN Project sourceProject on  c.sourceId = sourceProject.openaireId where c.sourceType = 'project'  AND sourceProject.funderShortName = 'EC'")
    Integer countEUProjects();

    /**
     * Each row is [claimedInDashboard, count], and the ByDashboard queries below return rows of
     * the same shape.
     */
    @Query("SELECT c.claimedInDashboard, COUNT(c) FROM Claim c GROUP BY c.claimedInDashboard")
    List<Object[]> countGroupByDashboard();

    @Query("SELECT  c.claimedInDashboard, COUNT(DISTINCT c.userMail) FROM Claim c GROUP BY c.claimedInDashboard")
    List<Object[]> countUserMailsByDashboard();

    @Query("SELECT  c.claimedInDashboard, COUNT(DISTINCT c.sourceId) FROM Claim c where c.sourceType = 'project' GROUP BY c.claimedInDashboard")
    List<Object[]> countProjectsByDashboard();

    @Query("SELECT  c.claimedInDashboard, COUNT(DISTINCT c.sourceId) FROM Claim c where c.sourceType = 'publication' or c.sourceType = 'dataset'  or c.sourceType = 'software'  or c.sourceType = 'other' GROUP BY c.claimedInDashboard")
    List<Object[]> countResultsByDashboard();

    @Query("SELECT  c.claimedInDashboard, COUNT(DISTINCT regexp_replace(c.userMail,'^.*\\.', '')) FROM Claim c GROUP BY c.claimedInDashboard")
    List<Object[]> countCountriesByDashboard();

    /**
     * Unlike countEUProjects, this counts distinct projects; each row has a third element, the
     * funder short name, which the filter fixes to 'EC'.
     */
    @Query("SELECT  c.claimedInDashboard,  COUNT(DISTINCT c.sourceId), sourceProject.funderShortName FROM Claim c  JOIN Project sourceProject on  c.sourceId = sourceProject.openaireId where c.sourceType = 'project'  AND sourceProject.funderShortName = 'EC' GROUP BY c.claimedInDashboard,sourceProject.funderShortName")
    List<Object[]> countEUProjectsByDashboard();
}
