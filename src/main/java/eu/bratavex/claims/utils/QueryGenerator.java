/*
 * Builds the query text for listing claims. SelectFieldsPart plus BaseQuery give the projection
 * and joins. Each filter helper returns either an empty string or a fragment starting with AND, so
 * the filters can follow BaseQuery's WHERE in any order, and ordering and paging go last. The
 * caller must bind every named parameter used by the fragments it includes.
 */
package eu.bratavex.claims.utils;

import java.util.Date;

public class QueryGenerator {

	/**
	 * The aliases target, sourceResult, sourceProject, sourceContext and sourceOrganization are
	 * defined by the joins in BaseQuery, so this part only works in front of that query.
	 */
	public static final String SelectFieldsPart = "SELECT c.id AS id, c.userMail as userMail, c.date as date, c.sourceType as sourceType, c.targetType as targetType, c.sourceId as sourceId, c.targetId as targetId,"
			+ " c.semantics as semantics,"
			+ " target.title as targetTitle, target.collectedFrom as targetCollectedFrom, sourceResult.title as sourceResultTitle, sourceProject.name as projectTitle, sourceProject.acronym as projectAcronym, sourceProject.funderName as projectFunderName, sourceProject.funderShortName as projectFunderShortName, sourceProject.funderId as projectFunderId,"
			+ " sourceContext.title as contextTitle, sourceOrganization.name as organizationTitle";
	/**
	 * The target is inner-joined, so a claim with no matching Result row is dropped. The source
	 * joins are outer because only the table for the claim's source type has a row, which leaves
	 * the other source columns null.
	 */
	public static final String BaseQuery = " FROM Claim c "
			+ " JOIN Result target on  c.targetId = target.openaireId  "
			+ " LEFT OUTER JOIN Project sourceProject on  c.sourceId = sourceProject.openaireId "
			+ " LEFT OUTER JOIN Result sourceResult on  c.sourceId = sourceResult.openaireId "
			+ " LEFT OUTER JOIN Context sourceContext on  c.sourceId = sourceContext.openaireId "
			+ " LEFT OUTER JOIN Organization sourceOrganization on  c.sourceId = sourceOrganization.openaireId "
			+ " WHERE (c.targetType IN :targetTypes OR c.sourceType IN :sourceTypes) AND c.userMail LIKE CONCAT(:userMailPrefix, '%') ";

	
	 private static final String SelectClaimFields =
			"c.id AS id, c.userMail as userMail, c.date as date, c.sourceType as sourceType, c.targetType as targetType, c.sourceId as sourceId, c.targetId as targetId," +
					" c.semantics as semantics";

	/**
	 * keyword must be non-null, and an empty one adds no filter. The columns are lowercased but
	 * :keyword is not, so matching ignores case only when the bound keyword is lowercase.
	 */
	public static String getWhereClause(String keyword) {
		if (keyword.length() == 0)
			return "";
		return "AND (" +
				"lower(target.title) LIKE CONCAT('%', :keyword , '%') "+
				" OR lower(sourceResult.title) LIKE CONCAT('%', :keyword , '%') " +
				"OR lower(sourceProject.name) LIKE CONCAT('%', :keyword , '%') " +
				"OR lower(sourceProject.acronym) LIKE CONCAT('%', :keyword , '%') " +
				"OR lower(sourceProject.funderName) LIKE CONCAT('%', :keyword , '%') " +
				"OR lower(sourceProject.funderShortName) LIKE CONCAT('%', :keyword , '%') " +
				"OR lower(sourceContext.title) LIKE CONCAT('%', :keyword , '%') " +
				"OR lower(c.userMail) LIKE CONCAT('%', :keyword , '%') " +
				"OR lower(sourceOrganization.name) LIKE CONCAT('%', :keyword , '%')" +
				")";
	}

	public static String getSourceClause(String type, String id) {
		if(type==null||id==null)
			return "";

		String q="AND (c.sourceType = :sourceType  AND c.sourceId = :sourceId)";
		//handle context id
		if(ClaimUtils.CONTEXT.equals(type))
			q="AND (c.sourceType = :sourceType  AND c.sourceId LIKE CONCAT(:sourceId, '%') )";
		return q;
	}

	public static String getDateClause(Date from, Date to) {

		// Both bounds are needed. If only one is given, no date filter is added. When the filter
		// applies, both bounds are inclusive.
		if(from==null ||to==null)
			return "";
		return "AND (c.date >= :dateFrom  AND c.date <= :dateTo)";
	}
	public static String getOrderByClause(String sortBy, Boolean DESC)
	{
		String orderBy=" ORDER BY ";
		// sortBy must be non-null, because a switch on a null String throws. Any value other than
		// user or title sorts by date.
		switch (sortBy){
			case "user" :
				orderBy+=" c.userMail ";
				break;
			case "title" :
				orderBy+=" target.title ";
				break;
				default :
					orderBy+=" c.date ";
		}
		// DESC is unboxed, so null throws. For example, ("user", true) gives " ORDER BY
		// c.userMail  DESC ".
		orderBy+=DESC ?" DESC ":" ASC " ;

		return orderBy;
	}
	public static String getPagingClause(Integer offset, Integer first)
	{
		// The values are joined into the text as they are. Offset 20 with first 10 gives " offset
		// 20 rows fetch first 10 rows only", which skips 20 rows and returns the next 10.
		return " offset "+offset+" rows fetch first "+first+" rows only";
	}
}
