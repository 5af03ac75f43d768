/*
 * Persistent record of one claim linking a source item to a target item, each given by an id and a
 * type string, with the semantics of the link, who made it, in which dashboard, and its curation
 * state. JPA maps it to a table with an identity-generated id. Several Java field names differ
 * from their columns, so queries written against the table must use the column names in the
 * annotations. Getters and setters expose every field with no checks, so any value, including
 * null, is stored as given.
 */
package eu.bratavex.claims.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.util.Date;

@Entity
public class Claim {

    /**
     * A new claim keeps id null until the database assigns it on insert through its identity
     * column.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @Column(name = "claimed_in_dashboard")
    private String claimedInDashboard;

    /**
     * Holds the claiming user's mail, stored in column claimedby rather than a column named after
     * the field.
     */
    @Column(name = "claimedby")
    private String userMail;

    @Column(name = "claim_date")
    private Date date;

    @Column(name = "source_type")
    private String sourceType;

    @Column(name = "target_type")
    private String targetType;

    private String semantics;

    @Column(name = "curation_date")
    private Date curationDate;

    @Column(name = "curated_by")
    private String curatedBy;

    /**
     * Starts true on every new instance, so a claim counts as approved unless setApproved(false)
     * is called before saving.
     */
    private boolean approved = true;

    @Column(name = "source_id")
    private String sourceId;

    @Column(name = "target_id")
    private String targetId;

    public Integer getId() {
        return id;
    }

    public String getClaimedInDashboard() {
        return claimedInDashboard;
    }

    public String getUserMail() {
        return userMail;
    }

    public Date getDate() {
        return date;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getTargetType() {
        return targetType;
    }

    public String getSemantics() {
        return semantics;
    }

    public Date getCurationDate() {
        return curationDate;
    }

    public String getCuratedBy() {
        return curatedBy;
    }

    public boolean isApproved() {
        return approved;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public void setClaimedInDashboard(final String claimedInDashboard) {
        this.claimedInDashboard = claimedInDashboard;
    }

    public void setUserMail(final String userMail) {
        this.userMail = userMail;
    }

    public void setDate(final Date date) {
        this.date = date;
    }

    public void setSourceType(final String sourceType) {
        this.sourceType = sourceType;
    }

    public void setTargetType(final String targetType) {
        this.targetType = targetType;
    }

    public void setSemantics(final String semantics) {
        this.semantics = semantics;
    }

    public void setCurationDate(final Date curationDate) {
        this.curationDate = curationDate;
    }

    public void setCuratedBy(final String curatedBy) {
        this.curatedBy = curatedBy;
    }

    public void setApproved(final boolean approved) {
        this.approved = approved;
    }

    public void setSourceId(final String sourceId) {
        this.sourceId = sourceId;
    }

    public void setTargetId(final String targetId) {
        this.targetId = targetId;
    }

    /**
     * Lists all twelve fields by their Java names, with the Date values printed through their own
     * toString.
     */
    @Override
    public String toString() {
        return "Claim(id=" + this.getId() + ", claimedInDashboard=" + this.getClaimedInDashboard() + ", userMail=" + this.getUserMail() + ", date=" + this.getDate() + ", sourceType=" + this.getSourceType() + ", targetType=" + this.getTargetType() + ", semantics=" + this.getSemantics() + ", curationDate=" + this.getCurationDate() + ", curatedBy=" + this.getCuratedBy() + ", approved=" + this.isApproved() + ", sourceId=" + this.getSourceId() + ", targetId=" + this.getTargetId() + ")";
    }
}
