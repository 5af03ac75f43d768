/*
 * Plain data object for one claim linking a source to a target. It holds their ids, their types,
 * the claiming user and the dashboard.
 */
package eu.bratavex.claims.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@ToString
public class ClaimDTO {
	@Getter
	@Setter
	private Integer id;

	@Getter
	@Setter
	private String claimedInDashboard;

	@Getter
	@Setter
	private String userMail;

	@Getter
	@Setter
	private Date date;

	@Getter
	@Setter
	private String sourceType;

	@Getter
	@Setter
	private String targetType;
	@Getter
	@Setter
	private String sourceId;

	@Getter
	@Setter
	private String targetId;

	@Getter
	@Setter
	private String semantics;

	/**
	 * Holds the looked-up entity for sourceId, typed only by the marker interface, so any entity
	 * class that implements it can go here.
	 */
	@Getter
	@Setter
	private OpenaireEntity source;

	@Getter
	@Setter
	private OpenaireEntity target;

}
