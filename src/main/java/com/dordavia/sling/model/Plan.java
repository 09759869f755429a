/*
 * Holds the plan fields the app reads, with getters only. PlanRepository.getPlanById fills it from
 * a plan row and nests the matching fortumo_config row as fortumoConfig.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.model.payment.FortumoConfig;

/**
 * A plan on sale (a row of the plan table, with its Fortumo configuration if any).
 */
public class Plan {

    private int planId;
    private String planDescription;
    /**
     * PlanRepository counts a subscription as paid when this value is above 0.
     */
    private double planAmount;
    private int noOfLiveSessions;
    /**
     * The value 1 marks the premium plan in PlanRepository.
     */
    private int planTypeId;
    private String skuId;
    private double promotionalPlanAmount;
    private String offer;
    private String summary;
    private FortumoConfig fortumoConfig;

    public int getPlanId() {
        return planId;
    }

    public String getPlanDescription() {
        return planDescription;
    }

    public double getPlanAmount() {
        return planAmount;
    }

    public int getNoOfLiveSessions() {
        return noOfLiveSessions;
    }

    public int getPlanTypeId() {
        return planTypeId;
    }

    public String getSkuId() {
        return skuId;
    }

    public double getPromotionalPlanAmount() {
        return promotionalPlanAmount;
    }

    public String getOffer() {
        return offer;
    }

    /** The summary points as JSON text: [{"point": ..., "highlightColor": "#rrggbb"}]. */
    public String getSummary() {
        return summary;
    }

    public FortumoConfig getFortumoConfig() {
        return fortumoConfig;
    }
}
