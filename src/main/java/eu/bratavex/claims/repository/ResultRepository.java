/*
 * Finds and deletes stored results by openaireId, even though the primary key is an Integer.
 */
package eu.bratavex.claims.repository;

import eu.bratavex.claims.model.Result;

import jakarta.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ResultRepository extends JpaRepository<Result, Integer> {

    /**
     * Returns null when no result has that openaireId.
     */
    Result findByOpenaireId(String openaireId);

    /**
     * A derived delete needs this transaction to load the matches and remove them.
     */
    @Transactional
    void deleteByOpenaireId(String openaireId);
}
