/*
 * Finds and deletes stored projects by their openaireId string.
 */
package eu.bratavex.claims.repository;

import eu.bratavex.claims.model.Project;

import jakarta.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectRepository extends JpaRepository<Project, String> {

    /**
     * Returns null when no project has that id.
     */
    Project findByOpenaireId(String openaireId);

    /**
     * A derived delete loads the matches before removing them, so it runs in a transaction.
     */
    @Transactional
    void deleteByOpenaireId(String openaireId);
}
