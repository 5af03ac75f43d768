package eu.bratavex.claims.model;

import eu.bratavex.claims.utils.ClaimUtils;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A research result, keyed by openaire_id. Its metadata record is kept in a file at recordPath.
 */
@Entity
@Getter
@Setter
@ToString
public class Result implements OpenaireEntity {

	@Id
	@Column(name = "openaire_id")
	private String openaireId;

	private String title;

	@Column(name = "result_type")
	private String resultType;

	@Column(name = "access_rights")
	private String accessRights;

	@Column(name = "embargo_end_date")
	private String embargoEndDate;

	private String doi;

	@Column(name = "external_url")
	private String externalUrl;

	@Column(name = "collected_from")
	private String collectedFrom;

	@Column(name = "record_format")
	private String recordFormat;

	@Column(name = "metadata_record")
	private String metadataRecord;

	@Column(name = "record_path")
	private String recordPath;

	/**
	 * True for a record the graph already holds, false for one built from Crossref, DataCite or
	 * ORCID.
	 */
	public boolean isExternalRecord() {
		return ClaimUtils.COLLECTED_FROM_OPENAIRE.equals(collectedFrom);
	}

	/**
	 * Drops a leading entity-type prefix such as "50|", so "50|doi_dedup___::abc" becomes
	 * "doi_dedup___::abc".
	 */
	public void updateOpenAIREIdPrefix() {
		if (openaireId != null) {
			openaireId = openaireId.replaceFirst("^\\d+\\|", "");
		}
	}
}
