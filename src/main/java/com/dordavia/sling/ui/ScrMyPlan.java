/*
 * Opens plan purchase. It picks one plan from PlanRepository, passes that plan's amounts and id to
 * UpgradePlanFragment as arguments, and hosts the fragment. Payment results that come back to this
 * activity go to ChatClient, and the nested ToolbarHelper restores the up arrow.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.livechat.ChatClient;
import com.dordavia.sling.livechat.PlanRepository;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.UiUtils;

/**
 * The plans screen: the plan to buy (the premium plan for a catalogue subscription, else the plan
 * of the current course) in UpgradePlanFragment, and the payment result after it.
 */
public class ScrMyPlan extends BaseNavigationActivity {

    /**
     * Inner, non-static class, so its methods act on this activity's action bar.
     */
    private ToolbarHelper toolbarHelper = new ToolbarHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_my_plan);
        // The extra name is spelled as the senders spell it; any other spelling would always read
        // false.
        boolean catalogueSubscription = getIntent().getBooleanExtra("EXTRA_IS_CATALAGUE_SUBSCRIPTION", false);
        // A catalogue subscription asks for the plan with -1 instead of the stored product id;
        // CURRENT_PRODUCT_ID also falls back to -1 when unset.
        Plan plan = PlanRepository.getInstance().getPlanToBuy(catalogueSubscription
                ? -1 : Preferences.getInstance().getInt("CURRENT_PRODUCT_ID", -1));
        if (plan == null) {
            // No plans stored yet: fetch them for the next visit.
            PlanRepository.getInstance().syncPlans(true);
            UiUtils.showToastById(R.string.msg_plans_not_available, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // Amounts and the plan id go in as String.valueOf text, not as numbers.
            args.putString("EXTRA_PAYMENT_AMOUNT", String.valueOf(plan.getPlanAmount()));
            args.putString("EXTRA_PAYMENT_PROMOTIONAL_AMOUNT", String.valueOf(plan.getPromotionalPlanAmount()));
            args.putString("EXTRA_PLAN_ID", String.valueOf(plan.getPlanId()));
            args.putBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION", catalogueSubscription);
            Fragment fragment = new UpgradePlanFragment();
            fragment.setArguments(args);
            addFragment(fragment, R.id.flContainer);
        }
    }

    public ToolbarHelper getToolbarHelper() {
        return toolbarHelper;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded with its request code, whichever screen it came from.
        ChatClient.getInstance().onPaymentResult(requestCode, data);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** The toolbar of this screen. */
    public class ToolbarHelper {

        /** Back to the plain toolbar: an up arrow that closes the screen. */
        public void reset() {
            // A theme without an action bar makes this null, hence the check.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }
}
