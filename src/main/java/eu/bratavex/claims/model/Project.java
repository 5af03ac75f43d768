/*
 * Maps a project row keyed by openaire_id, with its name, acronym and its funder's id and names;
 * Lombok supplies accessors and toString.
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
public class Project implements OpenaireEntity {

	@Id
	@Column(name = "openaire_id")
	private String openaireId;

	private String name;

	private String acronym;

	@Column(name = "funder_id")
	private String funderId;

	@Column(name = "funder_name")
	private String funderName;

	@Column(name = "funder_short_name")
	private String funderShortName;
}
