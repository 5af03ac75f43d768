/*
 * Finds and deletes stored organizations by their openaireId string.
 */
package eu.bratavex.claims.repository;

import eu.bratavex.claims.model.Organization;

import jakarta.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OrganizationRepository extends JpaRepository<Organization, String> {

    /**
     * Returns null when no organization has that id.
     */
    Organization findByOpenaireId(String openaireId);

    /**
     * A derived delete loads the matches before removing them, so it runs in a transaction.
     */
    @Transactional
    void deleteByOpenaireId(String openaireId);
}
