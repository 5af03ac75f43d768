/*
 * Entity that links a claim id to an openaire id. With no table annotation, its table name is the
 * entity name has_source_result.
 */
package eu.bratavex.claims.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity(name = "has_source_result")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class HasSourceResult {
	@Column(name = "openaire_id")
	public String openaireId;

	/**
	 * The claim id is the primary key, so this table holds at most one openaire id per claim.
	 */
	@Id
	@Column(name = "claim_id")
	public Integer claimId;
}
