/*
 * Finds and deletes stored contexts by their openaireId string.
 */
package eu.bratavex.claims.repository;

import eu.bratavex.claims.model.Context;

import jakarta.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ContextRepository extends JpaRepository<Context, String> {

    /**
     * Returns null when no context has that id.
     */
    Context findByOpenaireId(String openaireId);

    /**
     * A derived delete loads the matches and then removes them, which needs this transaction.
     */
    @Transactional
    void deleteByOpenaireId(String openaireId);
}
