/*
 * Starts with only the partner id, which is fixed at construction. The verification data and the
 * operator code are filled in later through setters and stay null until then.
 */
package com.dordavia.sling.model;

/**
 * A number verified by a telco partner (1 = Robi): the number without 880 and its operator code.
 */
public class VerifiedPartnerData {

    private int partnerID;
    /**
     * Held as a plain String, so any structured data must be serialized before it is set.
     */
    private String partnerVerificationDataObj;
    private String operatorCode;

    public VerifiedPartnerData(int partnerID) {
        this.partnerID = partnerID;
    }

    public int getPartnerID() {
        return partnerID;
    }

    public String getPartnerVerificationDataObj() {
        return partnerVerificationDataObj;
    }

    public void setPartnerVerificationDataObj(String partnerVerificationDataObj) {
        this.partnerVerificationDataObj = partnerVerificationDataObj;
    }

    public String getOperatorCode() {
        return operatorCode;
    }

    public void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }
}
