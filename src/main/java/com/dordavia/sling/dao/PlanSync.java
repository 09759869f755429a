/*
 * A null where clause deletes every row of plan and product_plan_mapping; nothing here fetches
 * them again.
 */
package com.dordavia.sling.dao;

import com.dordavia.sling.database.MasterDatabase;

/**
 * Plan data after a schema change: the cached plan rows are cleared so that the next plan refresh
 * stores them again in the current schema.
 */
public class PlanSync {

    public static void syncPlans() {
        MasterDatabase db = MasterDatabase.getInstance();
        db.delete("plan", null, null);
        db.delete("product_plan_mapping", null, null);
    }
}
