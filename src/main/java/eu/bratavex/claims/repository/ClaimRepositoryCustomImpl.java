/*
 * Builds and runs the JPQL behind the claim search. A row query joins each claim to its target
 * result and to every kind of source entity, a count query applies the same filters, and both
 * results are wrapped in a Page. The optional filters arrive as text fragments from
 * QueryGenerator, and their named parameters are bound under matching null and empty checks, so
 * the two queries must make the same checks in the same way.
 */
package eu.bratavex.claims.repository;

import eu.bratavex.claims.controller.ClaimController;
import eu.bratavex.claims.utils.QueryGenerator;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.query.Param;

public class ClaimRepositoryCustomImpl implements  ClaimRepositoryCustom{

    /**
     * Injected by the container; the row query and the count query both run through it.
     */
    @PersistenceContext
    private EntityManager entityManager;

    private static final Logger logger = LogManager.getLogger(ClaimController.class);

    @Override
    public Page<Object[]> findByCriteriaJoin(Pageable pageable,
                                             @Param("targetTypes") List<String> targetTypes,
                                             @Param("sourceTypes") List<String> sourceTypes,
                                             @Param("userMailPrefix") String userMailPrefix,
                                             @Param("sourceType") String sourceType,
                                             @Param("sourceId") String sourceId,
                                             @Param("dateFrom") Date dateFrom,
                                             @Param("dateTo") Date dateTo,
                                             String orderBy,
                                             Boolean desc,@Param("keyword") String keyword) {

        // The select order fixes the Object[] indexes callers read, from 0 for id to 17 for
        // organizationTitle. The inner join keeps only claims whose targetId matches a stored
        // Result, and the left joins leave a source column null when no stored entity of that kind
        // has the sourceId. An empty userMailPrefix matches every non-null mail. Paging is written
        // into the text from the offset cast to int, so page 2 at size 20 gives offset 40.
        String queryStr = "SELECT c.id AS id, c.userMail as userMail, c.date as date, c.sourceType as sourceType, c.targetType as targetType, c.sourceId as sourceId, c.targetId as targetId, c.semantics as semantics, target.title as targetTitle, target.collectedFrom as targetCollectedFrom, sourceResult.title as sourceResultTitle, sourceProject.name as projectTitle, sourceProject.acronym as projectAcronym, sourceProject.funderName as projectFunderName, sourceProject.funderShortName as projectFunderShortName, sourceProject.funderId as projectFunderId, sourceContext.title as contextTitle, sourceOrganization.name as organizationTitle " +
                "FROM Claim c  JOIN Result target on  c.targetId = target.openaireId   LEFT OUTER JOIN Project sourceProject on  c.sourceId = sourceProject.openaireId  " +
                "LEFT OUTER JOIN Result sourceResult on  c.sourceId = sourceResult.openaireId  LEFT OUTER JOIN Context sourceContext on  c.sourceId = sourceContext.openaireId  LEFT OUTER JOIN Organization sourceOrganization on  c.sourceId = sourceOrganization.openaireId  " +
                "WHERE (c.targetType IN :targetTypes OR c.sourceType IN :sourceTypes) AND c.userMail LIKE CONCAT(:userMailPrefix, '%') " + QueryGenerator.getSourceClause(sourceType, sourceId) + QueryGenerator.getDateClause(dateFrom, dateTo)  + QueryGenerator.getWhereClause(keyword) + QueryGenerator.getOrderByClause(orderBy, desc) + QueryGenerator.getPagingClause((int) pageable.getOffset(), pageable.getPageSize());
        Query query = entityManager.createQuery(queryStr);
        query.setParameter("targetTypes", targetTypes);
        query.setParameter("sourceTypes", sourceTypes);
        query.setParameter("userMailPrefix", userMailPrefix);

        // Binds keyword only when it is non-empty, the case in which the where clause refers to
        // it. Binding a name that is absent from the query makes JPA throw
        // IllegalArgumentException.
        if (keyword.length() != 0){
            query.setParameter("keyword", keyword);
        }
        if (sourceId != null && sourceType != null){
            query.setParameter("sourceType", sourceType);
            query.setParameter("sourceId", sourceId);
        }
        if (dateFrom != null && dateTo != null){
            query.setParameter("dateFrom",dateFrom);
            query.setParameter("dateTo", dateTo);
        }
        // Each element is one Object[] in the select order above.
        List<Object[]> results = query.getResultList();

        //Count
        String countQueryStr = "select count(c) " +
                "   FROM Claim c  JOIN Result target on  c.targetId = target.openaireId   LEFT OUTER JOIN Project sourceProject on  c.sourceId = sourceProject.openaireId  LEFT OUTER JOIN Result sourceResult on  c.sourceId = sourceResult.openaireId  LEFT OUTER JOIN Context sourceContext on  c.sourceId = sourceContext.openaireId  LEFT OUTER JOIN Organization sourceOrganization on  c.sourceId = sourceOrganization.openaireId  WHERE (c.targetType IN :targetTypes OR c.sourceType IN :sourceTypes) AND c.userMail LIKE CONCAT(:userMailPrefix, '%') " + QueryGenerator.getSourceClause(sourceType, sourceId)+ QueryGenerator.getDateClause(dateFrom, dateTo) + QueryGenerator.getWhereClause(keyword);
        // Repeats the joins and filters but leaves out ordering and paging, so it counts every
        // match. Its joins must stay identical to the row query's, or the total will not match the
        // rows.
        Query countQuery = entityManager.createQuery(countQueryStr, Long.class);
        countQuery.setParameter("targetTypes", targetTypes);
        countQuery.setParameter("sourceTypes", sourceTypes);
        countQuery.setParameter("userMailPrefix", userMailPrefix);

        if (keyword.length() != 0){
            countQuery.setParameter("keyword", keyword);
        }
        if (sourceId != null && sourceType != null){
            countQuery.setParameter("sourceType", sourceType);
            countQuery.setParameter("sourceId", sourceId);
        }
        if (dateFrom != null && dateTo != null){
            countQuery.setParameter("dateFrom",dateFrom);
            countQuery.setParameter("dateTo", dateTo);
        }

        // PageImpl derives the page count from this total: 45 matches at size 20 give 3 pages.
        return new PageImpl(results, pageable, (Long) countQuery.getSingleResult());
    }
}
