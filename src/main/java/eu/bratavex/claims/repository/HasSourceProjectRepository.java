/*
 * Removes every link row joining a claim to its source project, selected by claim id, inside its
 * own transaction.
 */
package eu.bratavex.claims.repository;

import eu.bratavex.claims.model.HasSourceProject;

import jakarta.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface HasSourceProjectRepository extends JpaRepository<HasSourceProject, String> {

    @Transactional
    void deleteByClaimId(Integer claimId);
}
