/*
 * Declares the hand-written paged claim search that ClaimRepository inherits. Spring Data supplies
 * its body from ClaimRepositoryCustomImpl, which it finds by the Impl suffix.
 */
package eu.bratavex.claims.repository;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.query.Param;

public interface  ClaimRepositoryCustom {
    /**
     * Returns one page of joined claim rows as Object[] and the total number of matches. The pairs
     * sourceType/sourceId and dateFrom/dateTo take effect only when both values of a pair are
     * non-null.
     */
    Page<Object[]> findByCriteriaJoin(Pageable pageable,
                                      @Param("targetTypes") List<String> targetTypes,
                                      @Param("sourceTypes") List<String> sourceTypes,
                                      @Param("userMailPrefix") String userMailPrefix,
                                      @Param("sourceType") String sourceType,
                                      @Param("sourceId") String sourceId,
                                      @Param("dateFrom") Date dateFrom,
                                      @Param("dateTo") Date dateTo,
                                      String orderBy,
                                      Boolean desc,
                                      String keyword);

}
