/*
 * Persisted entity for a dated report, keyed by a string id. A nested plain class holds a count
 * for an environment and dashboard pair.
 */
package eu.bratavex.claims.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Entity
@ToString
public class Metrics {
	@Getter
	@Setter
	@Id
	private String id;
	@Getter
	@Setter
    private Date date;
	@Getter
	@Setter
    private String report;

	/**
	 * Not an entity; Lombok generates only the setters, and the getters are written by hand.
	 */
	@ToString
    public static class MetricDetails{

		@Setter
        private String environment;
		@Setter
        private String dashboard;
		@Setter
        private long number;

		public String getEnvironment() { return this.environment;}
		public String getDashboard() { return this.dashboard;}
		public long getNumber() { return this.number;}
    }

}
