/*
 * Maps an organization row keyed by openaire_id, with its registry identifiers, URL and country;
 * Lombok generates getters, setters and a toString over every field.
 */
package eu.bratavex.claims.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Getter
@Setter
@ToString
public class Organization implements OpenaireEntity {

	@Id
	@Column(name = "openaire_id")
	private String openaireId;

	private String name;

	@Column(name = "short_name")
	private String shortName;

	@Column(name = "original_id")
	private String originalId;

	@Column(name = "ror_id")
	private String RORId;

	@Column(name = "grid_id")
	private String GRIDId;

	private String url;

	private String country;
}
