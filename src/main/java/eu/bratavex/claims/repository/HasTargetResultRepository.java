/*
 * Removes every link row joining a claim to its target result, selected by claim id; these rows
 * have Integer keys.
 */
package eu.bratavex.claims.repository;

import eu.bratavex.claims.model.HasTargetResult;

import jakarta.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface HasTargetResultRepository extends JpaRepository<HasTargetResult, Integer> {

    @Transactional
    void deleteByClaimId(Integer claimId);
}
