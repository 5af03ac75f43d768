/*
 * Shared constants for the claims code: entity-type names, two enrichment flags, collected-from
 * and datasource identifiers, format names and a DOI link prefix. getSemantics turns a claim's
 * source type string into the relation semantics string stored with it.
 */
package eu.bratavex.claims.utils;

public class ClaimUtils {
	/**
	 * Entity types
	 */
	public static final String PUBLICATION = "publication";
	public static final String DATASET = "dataset";
	public static final String SOFTWARE = "software";
	public static final String OTHER = "other";
	public static final String PROJECT = "project";
	public static final String ORGANIZATION = "organization";
	public static final String CONTEXT = "context";


    /**
     * Enrichment Policies
     */
    public static final boolean USEAPIRESULTS = true;
    public static final boolean USEAPIPROJECTS = false;


    /**
     * Collected-from identifiers
     */
    public static final String COLLECTED_FROM_OPENAIRE = "infrastruct_::openaire";
    public static final String COLLECTED_FROM_CROSSREF = "openaire____::crossref";
    public static final String COLLECTED_FROM_DATACITE = "openaire____::datacite";
    public static final String COLLECTED_FROM_ORCID = "openaire____::orcid";

    public static final String OPENAIRE = "openaire";
    public static final String CROSSREF = "crossref";
    public static final String DATACITE = "datacite";
    public static final String ORCID = "orcid";

    /**
     * Datasource identifiers that pair with the crossref, datacite and orcid collected-from names
     * above.
     */
    public static final String DATASOURCE_ID_CROSSREF = "openaire____::081b82f96300b6a6e3d282bad31cb6e2";
    public static final String DATASOURCE_ID_DATACITE = "openaire____::9e3be59865b2c1c335d32dae2fe7b254";
    public static final String DATASOURCE_ID_ORCID = "openaire____::806360c771262b4d6770e7cdf04b5c5a";

    /**
     * Prepending this to a bare DOI gives a dx.doi.org link.
     */
    public static final String PREFIX_URL_FOR_DOI = "https://dx.doi.org/";
    public static final String FORMAT_XML = "xml";
    public static final String FORMAT_JSON = "json";

    public enum Type {
        PUBLICATION, DATASET, PROJECT, ORGANIZATION, CONTEXT
    }
    public enum CollectedFrom {
        OPENAIRE, CROSSREF, DATACITE, ORCID
    }

	/**
	 * Any result type (publication, dataset, software or other) maps to the same result-to-result
	 * relation, while project, context and organization each get their own string. sourceType must
	 * be non-null because equals is called on it.
	 */
	public static String getSemantics(String sourceType) {
		if (sourceType.equals(PUBLICATION) || sourceType.equals(DATASET) || sourceType.equals(SOFTWARE) || sourceType.equals(OTHER))
			return "resultResult_relationship_isRelatedTo";
		else if (sourceType.equals(PROJECT))
			return "resultProject_outcome_produces";
		else if (sourceType.equals(CONTEXT))
			return "isRelevantTo";
		else if (sourceType.equals(ORGANIZATION))
			return "resultOrganization_affiliation_isAuthorInstitutionOf";
		// Any other value, including one that differs only in case, yields null, so callers must
		// handle a missing semantics string.
		return null;
	}

}
