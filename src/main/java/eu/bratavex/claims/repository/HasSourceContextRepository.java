/*
 * Removes every link row joining a claim to its source context, selected by claim id, inside its
 * own transaction.
 */
package eu.bratavex.claims.repository;

import eu.bratavex.claims.model.HasSourceContext;

import jakarta.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface HasSourceContextRepository extends JpaRepository<HasSourceContext, String> {

    @Transactional
    void deleteByClaimId(Integer claimId);
}
