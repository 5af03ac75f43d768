/*
 * Creates, lists and deletes claims that link a target result to a source project, context,
 * organization or other result. Listing runs one repository join query and maps each returned row
 * to a ClaimDTO through mapToDTO. Creation fetches target and source metadata from the graph or
 * from Crossref, DataCite or ORCID, stores each entity only if absent, then saves the claim and
 * finally its relation rows, which need the generated claim id. Deletion removes the relation rows
 * and the claim first, then drops the target and source entities once no remaining claim refers to
 * them. canUserDeleteClaim grants deletion from the current user's email and roles together with
 * the claim's dashboard string.
 */
package eu.bratavex.claims.service;

import eu.bratavex.claims.model.Claim;
import eu.bratavex.claims.model.ClaimDTO;
import eu.bratavex.claims.model.ClaimToSave;
import eu.bratavex.claims.model.Context;
import eu.bratavex.claims.model.HasSourceContext;
import eu.bratavex.claims.model.HasSourceOrganization;
import eu.bratavex.claims.model.HasSourceProject;
import eu.bratavex.claims.model.HasSourceResult;
import eu.bratavex.claims.model.HasTargetResult;
import eu.bratavex.claims.model.OpenaireEntity;
import eu.bratavex.claims.model.Organization;
import eu.bratavex.claims.model.PageDTO;
import eu.bratavex.claims.model.Project;
import eu.bratavex.claims.model.Result;
import eu.bratavex.claims.repository.ClaimRepository;
import eu.bratavex.claims.repository.ContextRepository;
import eu.bratavex.claims.repository.HasSourceContextRepository;
import eu.bratavex.claims.repository.HasSourceOrganizationRepository;
import eu.bratavex.claims.repository.HasSourceProjectRepository;
import eu.bratavex.claims.repository.HasSourceResultRepository;
import eu.bratavex.claims.repository.HasTargetResultRepository;
import eu.bratavex.claims.repository.OrganizationRepository;
import eu.bratavex.claims.repository.ProjectRepository;
import eu.bratavex.claims.repository.ResultRepository;
import eu.bratavex.claims.utils.ClaimUtils;
import eu.bratavex.uoaauthorizationlibrary.authorization.security.AuthorizationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class ClaimService {

	@Autowired
	private ClaimRepository claimRepository;

	@Autowired
	private ProjectRepository projectRepository;

	@Autowired
	private ContextRepository contextRepository;

	@Autowired
	private ResultRepository resultRepository;

	@Autowired
	private OrganizationRepository organizationRepository;

	@Autowired
	private HasTargetResultRepository hasTargetResultRepository;

	@Autowired
	private HasSourceResultRepository hasSourceResultRepository;

	@Autowired
	private HasSourceProjectRepository hasSourceProjectRepository;

	@Autowired
	private HasSourceOrganizationRepository hasSourceOrganizationRepository;

	@Autowired
	private HasSourceContextRepository hasSourceContextRepository;

	/**
	 * Used for results collected from "openaire" and for every project and organization source.
	 */
	@Autowired
	private FetchFromGraphService fetchFromGraphService;

	@Autowired
	private FetchContextService fetchContextService;

	@Autowired
	private FetchFromCrossrefService fetchFromCrossrefService;

	@Autowired
	private FetchFromDataciteService fetchFromDataciteService;

	@Autowired
	private FetchFromOrcidService fetchFromOrcidService;

	/**
	 * Writes the metadata file of each newly stored result and deletes it again together with the
	 * result row.
	 */
	@Autowired
	private HandleRecordFileService handleRecordFileService;

	/**
	 * Supplies the current user's email and curator, manager and portal admin roles checked in
	 * canUserDeleteClaim.
	 */
	@Autowired
	private AuthorizationService authorizationService;

	private static final Logger logger = LogManager.getLogger(ClaimService.class);

	/**
	 * An empty types list is replaced by all seven types from getAllTypes, and the same list fills
	 * both type parameters of the query. When mine is false an empty string goes in as the mail
	 * filter, and source and date filters are null. The keyword is lowercased before the query, so
	 * it must not be null.
	 */
	public PageDTO<ClaimDTO> getClaims(Pageable pageable, Boolean mine, String mail, List<String> types, String orderBy,
			Boolean desc, String keyword) {
		Page<Object[]> claimsPage = claimRepository.findByCriteriaJoin(pageable, types.size() == 0 ? getAllTypes() : types, types.size() == 0 ? getAllTypes() : types,
				mine ? mail : "", null, null, null, null, orderBy, desc, keyword.toLowerCase());

		List<ClaimDTO> claimDTOs = claimsPage.getContent().stream()
				.map(this::mapToDTO)
				.collect(Collectors.toList());

		return new PageDTO<>(claimDTOs, claimsPage.getNumber(), claimsPage.getSize(), claimsPage.getTotalElements(),
				claimsPage.getTotalPages());
	}

	/**
	 * Same query as getClaims, but it also filters by source type and id and by the from and to
	 * dates.
	 */
	public PageDTO<ClaimDTO> getClaimsFromTo(Pageable pageable, Boolean mine, String mail, List<String> types, String orderBy,
			Boolean desc, String keyword, Date from, Date to, String sourceType, String sourceId) {
		Page<Object[]> claimsPage = claimRepository.findByCriteriaJoin(pageable, types.size() == 0 ? getAllTypes() : types, types.size() == 0 ? getAllTypes() : types,
				mine ? mail : "", sourceType, sourceId, from, to, orderBy, desc, keyword.toLowerCase());

		List<ClaimDTO> claimDTOs = claimsPage.getContent().stream()
				.map(this::mapToDTO)
				.collect(Collectors.toList());

		return new PageDTO<>(claimDTOs, claimsPage.getNumber(), claimsPage.getSize(), claimsPage.getTotalElements(),
				claimsPage.getTotalPages());
	}

	/**
	 * Same as getClaimsFromTo without the date range, which is passed as null.
	 */
	public PageDTO<ClaimDTO> getClaimsBySource(Pageable pageable, Boolean mine, String mail, List<String> types, String orderBy,
											   Boolean desc, String keyword, String sourceType, String sourceId) {
		Page<Object[]> claimsPage = claimRepository.findByCriteriaJoin(pageable, types.size() == 0 ? getAllTypes() : types, types.size() == 0 ? getAllTypes() : types,
				mine ? mail : "", sourceType, sourceId, null, null, orderBy, desc, keyword.toLowerCase());

		List<ClaimDTO> claimDTOs = claimsPage.getContent().stream()
				.map(this::mapToDTO)
				.collect(Collectors.toList());

		return new PageDTO<>(claimDTOs, claimsPage.getNumber(), claimsPage.getSize(), claimsPage.getTotalElements(),
				claimsPage.getTotalPages());
	}

	/**
	 * Returns null rather than throwing when no claim has this id.
	 */
	public Claim getClaimById(Integer id) {
		return claimRepository.findById(id).orElse(null);
	}

	/**
	 * The claim row is deleted before the usage counts, so they cover only the other claims. Both
	 * counts are summed because an entity can appear as target in one claim and as source in
	 * another: if the target is still the source of one other claim, the sum is 1 and it is kept.
	 */
	public void deleteClaim(Claim claim) {

		hasTargetResultRepository.deleteByClaimId(claim.getId());
		deleteSourceRelation(claim.getSourceType(), claim.getId());
		claimRepository.deleteById(claim.getId());

		Integer countTargetUsages = claimRepository.countClaimByTargetId(claim.getTargetId()).intValue()
				+ claimRepository.countClaimBySourceId(claim.getTargetId()).intValue();
		if (countTargetUsages == 0) {
			deleteResult(claim.getTargetId());
		}

		Integer countSourceUsages = claimRepository.countClaimByTargetId(claim.getSourceId()).intValue()
				+ claimRepository.countClaimBySourceId(claim.getSourceId()).intValue();
		if (countSourceUsages == 0) {
			deleteSource(claim.getSourceType(), claim.getSourceId());
		}
	}

	/**
	 * Any type other than project, organization or context is treated as a result type.
	 */
	private void deleteSourceRelation(String type, Integer claimId) {

		if (type.equals("project")) {
			hasSourceProjectRepository.deleteByClaimId(claimId);
		} else if (type.equals("organization")) {
			hasSourceOrganizationRepository.deleteByClaimId(claimId);
		} else if (type.equals("context")) {
			hasSourceContextRepository.deleteByClaimId(claimId);
		} else {
			hasSourceResultRepository.deleteByClaimId(claimId);
		}
	}

	/**
	 * Projects are removed by primary key, the other entities by their openaireId.
	 */
	private void deleteSource(String type, String openaireId) {

		if (type.equals("project")) {
			projectRepository.deleteById(openaireId);
		} else if (type.equals("organization")) {
			organizationRepository.deleteByOpenaireId(openaireId);
		} else if (type.equals("context")) {
			contextRepository.deleteByOpenaireId(openaireId);
		} else {
			deleteResult(openaireId);
		}
	}

	private void deleteResult(String openaireId) {

		// Read before the row is deleted, because the record file is located by the type,
		// collectedFrom and record path of the stored row.
		Result result = resultRepository.findByOpenaireId(openaireId);

		resultRepository.deleteByOpenaireId(openaireId);
		// Only the file name after the last slash is passed on, so "a/b/r.xml" gives "r.xml"; a
		// path without a slash is passed whole because lastIndexOf returns -1.
		String recordPath = result.getRecordPath();
		handleRecordFileService.deleteRecordFile(result.getResultType(), result.getCollectedFrom(),
				recordPath == null ? null : recordPath.substring(recordPath.lastIndexOf("/") + 1));
	}

	/**
	 * The row must follow the query's fixed column order: indexes 0 to 7 hold the claim fields, 8
	 * and 9 the target title and collectedFrom, 10 a result source title, 11 to 15 the project
	 * columns, 16 a context title and 17 an organization name. A source block is built only when
	 * its first column is non-null, and a later non-null block replaces an earlier source.
	 */
	private ClaimDTO mapToDTO(Object[] claims) {

		int index = 0;

		ClaimDTO dto = new ClaimDTO();
		dto.setId((Integer) claims[index++]);
		dto.setUserMail((String) claims[index++]);
		dto.setDate((Date) claims[index++]);
		dto.setSourceType((String) claims[index++]);
		dto.setTargetType((String) claims[index++]);
		dto.setSourceId((String) claims[index++]);
		dto.setTargetId((String) claims[index++]);
		dto.setSemantics((String) claims[index++]);

		Result target = new Result();
		target.setOpenaireId(dto.getTargetId());
		target.setResultType(dto.getTargetType());
		target.setTitle((String) claims[index++]);
		// collectedFrom is set only when the column is non-null, otherwise the Result keeps its
		// default value.
		if (claims[index] != null) target.setCollectedFrom((String) claims[index]);
		dto.setTarget(target);
		index++;

		if (claims[index] != null) {
			Result source = new Result();
			source.setOpenaireId(dto.getSourceId());
			source.setResultType(dto.getSourceType());
			source.setTitle((String) claims[index]);
			dto.setSource(source);
		} index++;

		// Only the project name column decides; skipping five columns when it is null keeps the
		// context and organization columns at 16 and 17.
		if (claims[index] != null) {
			Project source = new Project();
			source.setOpenaireId(dto.getSourceId());
			source.setName((String) claims[index++]);
			source.setAcronym((String) claims[index++]);
			source.setFunderName((String) claims[index++]);
			source.setFunderShortName((String) claims[index++]);
			source.setFunderId((String) claims[index++]);
			dto.setSource(source);
		} else {
			index = index + 5;
		}

		if (claims[index] != null) {
			Context source = new Context();
			source.setOpenaireId(dto.getSourceId());
			source.setTitle((String) claims[index]);
			dto.setSource(source);
		} index++;

		// The one organization column fills both the short name and the name.
		if (claims[index] != null) {
			Organization source = new Organization();
			source.setOpenaireId(dto.getSourceId());
			source.setShortName((String) claims[index]);
			source.setName((String) claims[index]);
			dto.setSource(source);
		}

		return dto;
	}

	/**
	 * Builds a new mutable list on each call, so getAllTypes can append to it.
	 */
	private List<String> getResultTypes() {
		return new ArrayList<>(Arrays.asList("publication", "dataset", "software", "other"));
	}

	/**
	 * Yields the three non-result source types followed by the four result types.
	 */
	private List<String> getAllTypes() {

		ArrayList<String> types = new ArrayList<>(Arrays.asList("context", "organization", "project"));
		types.addAll(getResultTypes());

		return types;
	}

	/**
	 * Returns the new claim id, or null when a fetch throws or the source cannot be resolved. The
	 * target is stored before the source is fetched, and the claim is saved only after both
	 * entities exist.
	 */
	public Integer buildAndInsertClaim(ClaimToSave claimToSave, String user) {

		Claim claim = new Claim();
		claim.setDate(new Date());
		claim.setClaimedInDashboard(claimToSave.getClaimedInDashboard());
		claim.setSourceId(claimToSave.getSourceId());
		claim.setSourceType(claimToSave.getSourceType());
		claim.setTargetId(claimToSave.getTargetId());
		claim.setTargetType(claimToSave.getTargetType());		
		// Semantics is derived from the source type alone.
		claim.setSemantics(ClaimUtils.getSemantics(claim.getSourceType()));
		claim.setUserMail(user);

		// fetch properties of target result or insert metadata record
		Result target = null;
		try {
			// An unmatched collectedFrom leaves target null, so the isExternalRecord call below
			// throws and the catch returns null.
			if (claimToSave.getTargetCollectedFrom().equals("openaire")) {
				target = fetchFromGraphService.fetchResultById(claimToSave.getTargetId(), claim.getTargetType());
				target.updateOpenAIREIdPrefix();
			} else if (claimToSave.getTargetCollectedFrom().equals("crossref")) {
				target = fetchFromCrossrefService.fetchResultfromCrossref(claimToSave.getTargetId(), claimToSave.getIdSuffix());
			} else if (claimToSave.getTargetCollectedFrom().equals("datacite")) {
				target = fetchFromDataciteService.fetchResultfromDatacite(claimToSave.getTargetId(), claimToSave.getIdSuffix());
			} else if (claimToSave.getTargetCollectedFrom().equals("orcid")) {
				target = fetchFromOrcidService.fetchResultfromOrcid(claimToSave.getTargetId(), claimToSave.getIdSuffix());
			}

			// Results that are not external records take the access rights and result type
			// supplied by the request; the embargo end date is copied only when the rights are
			// "EMBARGO" and the date is non-empty.
			if (!target.isExternalRecord()) {
				target.setAccessRights(claimToSave.getTargetAccessRights());
				if (claimToSave.getTargetAccessRights().equals("EMBARGO") &&
						claimToSave.getTargetEmbargoEndDate() != null && !claimToSave.getTargetEmbargoEndDate().isEmpty()) {
					target.setEmbargoEndDate(claimToSave.getTargetEmbargoEndDate());
				}
				target.setResultType(claimToSave.getTargetType());
			}

			// The claim keeps the id of the fetched result, so the stored result, the claim and
			// the relation row all share one id.
			claim.setTargetId(target.getOpenaireId());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}

		if (target == null) return null;
		saveResult(target);

		// fetch or insert properties of source
		OpenaireEntity source = null;
		try {
			// Project, context and organization sources are looked up by id; all other source
			// types are results resolved through the same four collectedFrom values as the target.
			if (claim.getSourceType().equals("project")) {
				source = fetchFromGraphService.fetchProjectById(claim.getSourceId());
			} else if (claim.getSourceType().equals("context")) {
				source = fetchContextService.fetchContextById(claim.getSourceId());
			} else if (claim.getSourceType().equals("organization")) {
				source = fetchFromGraphService.fetchOrganizationById(claim.getSourceId());
			} else {
				if (claimToSave.getSourceCollectedFrom().equals("openaire")) {
					source = fetchFromGraphService.fetchResultById(claim.getSourceId(), claim.getSourceType());
					((Result) source).updateOpenAIREIdPrefix();
				} else if (claimToSave.getSourceCollectedFrom().equals("crossref")) {
					source = fetchFromCrossrefService.fetchResultfromCrossref(claimToSave.getSourceId(), claimToSave.getIdSuffix());
				} else if (claimToSave.getSourceCollectedFrom().equals("datacite")) {
					source =fetchFromDataciteService.fetchResultfromDatacite(claimToSave.getSourceId(), claimToSave.getIdSuffix());
				} else if (claimToSave.getSourceCollectedFrom().equals("orcid")) {
					source = fetchFromOrcidService.fetchResultfromOrcid(claimToSave.getSourceId(), claimToSave.getIdSuffix());
				}

				// An unmatched collectedFrom leaves source null and ends creation here.
				if (source == null) return null;

				claim.setSourceId(((Result) source).getOpenaireId());

				// Unlike the target, the request's access rights and type are applied to every
				// result source not collected from "openaire".
				if (!claimToSave.getSourceCollectedFrom().equals("openaire")) {
					((Result) source).setAccessRights(claimToSave.getSourceAccessRights());
					if (claimToSave.getSourceAccessRights().equals("EMBARGO") &&
							claimToSave.getSourceEmbargoEndDate() != null && !claimToSave.getSourceEmbargoEndDate().isEmpty()) {
						((Result) source).setEmbargoEndDate(claimToSave.getSourceEmbargoEndDate());
					}
					((Result) source).setResultType(claimToSave.getSourceType());
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}

		if (source == null) return null;
		saveSource(source, claim.getSourceType());

		// The relation rows below need the generated id, so the claim is saved first.
		Claim saved = claimRepository.save(claim);
		HasTargetResult hasTargetResult = new HasTargetResult(claim.getTargetId(), saved.getId());
		hasTargetResultRepository.save(hasTargetResult);

		saveSourceRelation(claim.getSourceType(), claim.getId(), claim.getSourceId());

		return saved.getId();
	}

	/**
	 * The type must match the runtime class of source, or the cast throws ClassCastException; any
	 * unlisted type is cast to Result.
	 */
	public void saveSource(OpenaireEntity source, String type) {

		if (type.equals("project")) {
			saveProject((Project) source);
		} else if (type.equals("context")) {
			saveContext((Context) source);
		} else if (type.equals("organization")) {
			saveOrganization((Organization) source);
		} else {
			saveResult((Result) source);
		}
	}

	/**
	 * Mirrors deleteSourceRelation: every type other than project, organization or context gets a
	 * result relation row.
	 */
	public void saveSourceRelation(String type, Integer claimId, String openaireId) {

		if (type.equals("project")) {
			hasSourceProjectRepository.save(new HasSourceProject(openaireId, claimId));
		} else if (type.equals("organization")) {
			hasSourceOrganizationRepository.save(new HasSourceOrganization(openaireId, claimId));
		} else if (type.equals("context")) {
			hasSourceContextRepository.save(new HasSourceContext(openaireId, claimId));
		} else {
			hasSourceResultRepository.save(new HasSourceResult(openaireId, claimId));
		}
	}

	/**
	 * A result already stored under this openaireId is left unchanged. A new one gets its metadata
	 * exported to a file whose path is stored, and its metadataRecord column is saved as an empty
	 * string.
	 */
	public void saveResult(Result result) {

		if (resultRepository.findByOpenaireId(result.getOpenaireId()) == null) {
			result.setRecordPath(handleRecordFileService.exportMetadataFileForResult(result));
			result.setMetadataRecord("");
			resultRepository.save(result);
		}
	}

	/**
	 * Insert only if absent, so several claims can share one project row.
	 */
	private void saveProject(Project project) {

		if (!projectRepository.findById(project.getOpenaireId()).isPresent()) {
			projectRepository.save(project);
		}
	}

	/**
	 * Insert only if absent, checked by openaireId.
	 */
	private void saveContext(Context context) {

		if (contextRepository.findByOpenaireId(context.getOpenaireId()) == null) {
			contextRepository.save(context);
		}
	}

	/**
	 * Insert only if absent, checked by openaireId.
	 */
	private void saveOrganization(Organization organization) {

		if (organizationRepository.findByOpenaireId(organization.getOpenaireId()) == null) {
			organizationRepository.save(organization);
		}
	}

	/**
	 * claimedInDashboard must split on "_" into exactly three parts, and the third is returned, so
	 * "x_connect_abc" gives "abc".
	 */
	private String getDashboardPID(Claim claim) {
		if (claim.getClaimedInDashboard() != null && claim.getClaimedInDashboard().split("_").length == 3) {
			return claim.getClaimedInDashboard().split("_")[2];
		}
		return null;
	}

	/**
	 * Needs more than two parts and maps the second one: "connect" gives "COMMUNITY", "monitor"
	 * gives "INSTITUTION", anything else null. With "a_connect_b_c" the type is COMMUNITY while
	 * getDashboardPID returns null, because it requires exactly three parts.
	 */
	private String getDashboardType(Claim claim) {
		if (claim.getClaimedInDashboard() != null && claim.getClaimedInDashboard().split("_").length > 2) {
			String type = claim.getClaimedInDashboard().split("_")[1];
			if (type.equals("connect")) {
				return "COMMUNITY";
			} else if (type.equals("monitor")) {
				return "INSTITUTION";
			}
		}
		return null;
	}

	/**
	 * Checks run in order and the first match grants deletion: the claim's owner, CLAIM curators
	 * and portal admins first, then community, RI and institution roles tied to the claim's source
	 * type or dashboard.
	 */
	public Boolean canUserDeleteClaim(Claim claim) {

		if (claim.getUserMail().equals(authorizationService.getEmail())) {
			return true;
		}
		if (authorizationService.isCurator("CLAIM")) {
			return true;
		}
		if (authorizationService.isPortalAdmin()) {
			return true;
		}

		if ((claim.getSourceType().equals("context") || "COMMUNITY".equals(getDashboardType(claim)))
				&& (authorizationService.isCurator("COMMUNITY") || authorizationService.isCurator("RI"))) {
			return true;
		}
		// The community id is the source id's part before "::", so "abc::sub" checks the manager
		// role of "abc".
		if (claim.getSourceType().equals("context") &&
				authorizationService.isManager("COMMUNITY", claim.getSourceId().split("::")[0])) {
			return true;
		}
		if ("COMMUNITY".equals(getDashboardType(claim)) &&
				authorizationService.isManager("COMMUNITY", getDashboardPID(claim))) {
			return true;
		}

		// Organization sources and institution dashboard claims allow institution curators, or
		// managers of the institution named by the dashboard PID.
		if ((claim.getSourceType().equals("organization") || "INSTITUTION".equals(getDashboardType(claim)))
				&& (authorizationService.isCurator("INSTITUTION") || authorizationService.isManager("INSTITUTION", getDashboardPID(claim)))) {
			return true;
		}

		return false;
	}
}
