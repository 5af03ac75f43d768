/*
 * In-memory record of a batch job, not a persisted entity. It holds a status, a type, the claims
 * to process, and lists of the ids inserted and the claims that failed. A new job starts PENDING
 * with a random id and the current time; isOld compares that time with a one-day cutoff.
 */
package eu.bratavex.claims.model;

import com.google.gson.JsonArray;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@ToString
public class Job {

	public enum STATUS {
		PENDING,
		COMPLETE,
		FAILED,
		WORKING
	}

	public enum TYPE {
		CLAIM,
		FEED
	}

	@Getter
	@Setter
	private String id;

	@Getter
	@Setter
	private STATUS status;

	@Getter
	@Setter
	private Date createdAt;

	@Getter
	@Setter
	TYPE type;

	@Getter
	@Setter
	ArrayList<String> insertedIds = new ArrayList<>(); // ids that are inserted into the db

	@Getter
	@Setter
	List<ClaimToSave> errorInClaims = new ArrayList<>(); // claims that have error in the insertion

	@Getter
	@Setter
	List<ClaimToSave> claimsToSave; // claims that have to be processed

	@Getter
	@Setter
	JsonArray inputArray;

	@Getter
	@Setter
	private Integer code;

	@Getter
	@Setter
	String message;

	@Getter
	@Setter
	String user;

	/**
	 * Every job gets a random UUID string as its id and starts PENDING, stamped with the time it
	 * was created.
	 */
	public Job () {
		this.id = UUID.randomUUID().toString();
		this.status = STATUS.PENDING;
		this.createdAt = new Date();
	}

	/**
	 * Subtracts one calendar day from the current time and returns true unless that point is
	 * strictly before createdAt. For example, a job created at 10:00 and checked at exactly 10:00
	 * the next day counts as old.
	 */
	public boolean isOld() {
		Date date = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, -1);
		Date yesterday = cal.getTime();

		return !yesterday.before(this.createdAt);
	}

}
