/*
 * Standard create, read, update and delete access to Metrics rows keyed by String.
 */
package eu.bratavex.claims.repository;

import eu.bratavex.claims.model.Metrics;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MetricsRepository extends JpaRepository<Metrics, String> {
}
