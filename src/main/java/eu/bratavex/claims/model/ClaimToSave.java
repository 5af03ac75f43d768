/*
 * Mutable holder for one claim to be stored, with matching collected-from, access-rights and
 * embargo-end-date text for each side. Lombok generates its getters and setters.
 */
package eu.bratavex.claims.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ClaimToSave {
    private String claimedInDashboard;
    private String sourceId;
    private String sourceType;
    private String sourceCollectedFrom;
    private String sourceAccessRights;
    private String sourceEmbargoEndDate;
    private String targetId;
    private String targetType;
    private String targetCollectedFrom;
    private String targetAccessRights;
    private String targetEmbargoEndDate;
    private String idSuffix;

    /**
     * Lists every field in declaration order, each in single quotes. A null field prints as the
     * word null inside the quotes, for example sourceId='null', so null and a missing value look
     * the same in logs.
     */
    @Override
    public String toString() {
        return "ClaimToSave{" +
                "claimedInDashboard='" + claimedInDashboard + '\'' +
                ", sourceId='" + sourceId + '\'' +
                ", sourceType='" + sourceType + '\'' +
                ", sourceCollectedFrom='" + sourceCollectedFrom + '\'' +
                ", sourceAccessRights='" + sourceAccessRights + '\'' +
                ", sourceEmbargoEndDate='" + sourceEmbargoEndDate + '\'' +
                ", targetId='" + targetId + '\'' +
                ", targetType='" + targetType + '\'' +
                ", targetCollectedFrom='" + targetCollectedFrom + '\'' +
                ", targetAccessRights='" + targetAccessRights + '\'' +
                ", targetEmbargoEndDate='" + targetEmbargoEndDate + '\'' +
                ", idSuffix='" + idSuffix + '\'' +
                '}';
    }
}
