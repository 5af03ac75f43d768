/*
 * Persisted entity for a user's notification settings on one openaire id, with a frequency, an
 * on/off flag and the date of the last interaction.
 */
package eu.bratavex.claims.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.Date;

@Entity
@ToString
public class Notification implements Serializable {
	/**
	 * IDENTITY generation leaves the id null until the database assigns it on insert.
	 */
	@Getter
	@Setter
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	@Getter
	@Setter
	@Column(name = "openaire_id")
	private String openaireId;

	@Getter
	@Setter
	@Column(name = "user_email")
	private String userMail;

	/**
	 * A primitive int, so an unset frequency reads as 0, not null.
	 */
	@Getter
	@Setter
	private int frequency;

	@Getter
	@Setter
	private boolean notify;

	/**
	 * Mapped to the last_interaction_date column.
	 */
	@Getter
	@Setter
	@Column(name = "last_interaction_date")
	private Date lastInteractionDate;

}
