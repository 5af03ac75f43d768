/*
 * Persisted entity that implements the marker interface, holding a title and an id.
 */
package eu.bratavex.claims.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@ToString
public class Context implements OpenaireEntity {
	/**
	 * The title is stored in the name column.
	 */
	@Getter
	@Setter
	@Column(name = "name")
	private String title;

	/**
	 * The string id in the openaire_id column is the primary key.
	 */
	@Id
	@Getter
	@Setter
	@Column(name = "openaire_id")
	private String openaireId;
}
