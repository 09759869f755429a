/*
 * Shows the purchase options for one plan and starts a payment for whichever option the user taps.
 * onCreate reads the plan id and amounts from the arguments and looks the plan up in
 * PlanRepository. onCreateView inflates the layout, fills one of three price sections (catalogue
 * status, product or top-up) and the payment-item list, builds the progress dialog and then
 * registers on event channel 8. onClick builds a PaymentProcessor for the tapped option and hands
 * it to ChatClient.startPayment, while eventNotify reacts to payment events by toggling the
 * progress dialog, opening PaymentResultFragment or showing a toast, until onDestroyView
 * unregisters.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent.AnalyticsEventBuilder;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.controller.PaymentManager;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.enums.CarrierType;
import com.dordavia.sling.livechat.CatalogueManager;
import com.dordavia.sling.livechat.ChatClient;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.livechat.EventTracker;
import com.dordavia.sling.livechat.PlanRepository;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.payment.CarrierBillingConfig;
import com.dordavia.sling.model.payment.FortumoConfig;
import com.dordavia.sling.model.payment.PaymentItem;
import com.dordavia.sling.model.payment.PurchaseRequest;
import com.dordavia.sling.model.payment.PurchaseRequestBuilder;
import com.dordavia.sling.model.viewmodel.PlanItemViewModel;
import com.dordavia.sling.payment.PaymentCodeProvider;
import com.dordavia.sling.payment.PaymentProcessor;
import com.dordavia.sling.ui.utils.TextHighlighter;
import com.dordavia.sling.ui.utils.views.SummaryPointView;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen for Android Purchase Screen
 */
public class UpgradePlanFragment extends BaseFragment implements View.OnClickListener, EventListener {

    /**
     * Kept as a string because it is passed to payment requests and analytics as-is, but it must
     * hold an integer, since onCreate parses it to look the plan up.
     */
    private String planId;
    private String skuId;
    /**
     * Decimal amount string from the arguments, parsed with Double and Float in the price and
     * payment paths.
     */
    private String paymentAmount;
    /**
     * Defaults to "0" when the argument key is absent, so Double.parseDouble in updatePriceDisplay
     * has a number to parse; any value above zero replaces paymentAmount as the price charged and
     * shown.
     */
    private String promotionalAmount;
    private Plan plan;
    private PlanItemViewModel planItemViewModel;
    /**
     * Copied from the plan in onCreate; the Fortumo option in onClick stops with an error toast
     * while this is null.
     */
    private FortumoConfig fortumoConfig;

    private LoadingDialog progressDialog;
    private RecyclerView paymentItemsView;

    /**
     * Held after inflation so the show*Price methods and showSecurityContainer can look up child
     * views later.
     */
    View rootView;
    private PaymentItemsAdapter paymentItemsAdapter;
    RelativeLayout planDetailsLayout;
    LinearLayout priceLayout;
    LinearLayout catalogueStatusLayout;
    LinearLayout summaryLayout;
    boolean isMultiPlan, isCatalogueSubscription = false;

    /**
     * Created by the Robi option in onClick with this fragment as its listener, so its Ok and
     * Cancel buttons come back into onClick as btnPositive and btnNegative.
     */
    ConfirmDialog confirmDialog;

    /**
     * Reads all plan and payment values from the arguments; with no arguments every field stays
     * null, and the price and title code then falls back on its plan null checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Retrieve the plan and payment amounts from the arguments
         */
        Bundle bundle = getArguments();
        if (bundle != null) {
            paymentAmount = bundle.getString("EXTRA_PAYMENT_AMOUNT");
            promotionalAmount = bundle.getString(
                    "EXTRA_PAYMENT_PROMOTIONAL_AMOUNT", "0");
            planId = bundle.getString("EXTRA_PLAN_ID");
            isCatalogueSubscription = bundle.getBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION");
            // Integer.parseInt throws if the plan id argument is missing or not numeric, so
            // callers must always supply it.
            plan = PlanRepository.getInstance().getPlanById(Integer.parseInt(planId));
            planItemViewModel = new PlanItemViewModel(plan);
            skuId = plan.getSkuId();
            fortumoConfig = plan.getFortumoConfig();
            isMultiPlan = bundle.getBoolean("EXTRA_IS_MULTIPLAN", false);
        }

    }


    /**
     * Resets the host toolbar and starts screen tracking; the host must be a ScrMyPlan for the
     * cast to succeed, and endScreen in onPause closes this tracking.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((ScrMyPlan) getActivity()).getToolbarHelper().reset();

        Analytics.getInstance().trackScreen(getActivity(),"FrgUpgradePlan",new AnalyticsEventBuilder()
                .setScreenName(getString(R.string.anl_scr_payment_options)).build());

    }

    /**
     * The layouts must be looked up before updatePriceDisplay, which toggles them, and the
     * progress dialog must exist before subscribeEvents, because events 206, 207, 225 and later
     * ones show or dismiss it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frg_upgrade_plan, container, false);
        updateTitle();


        paymentItemsView = (RecyclerView) rootView.findViewById(R.id.rvPaymentItems);
        // Stops the payment list from handling nested scrolling itself, so it scrolls along with
        // the rest of the page instead of separately.
        android.support.v4.view.ViewCompat.setNestedScrollingEnabled(paymentItemsView, false);
        planDetailsLayout = (RelativeLayout) rootView.findViewById(R.id.rlPlanDetails);
        priceLayout = (LinearLayout) rootView.findViewById(R.id.llPlanDetails);
        catalogueStatusLayout = (LinearLayout) rootView.findViewById(R.id.llCatalogueSubscriptionStatus);
        summaryLayout = (LinearLayout) rootView.findViewById(R.id.llSummaryContainer);

        updatePriceDisplay(PlanRepository.getInstance().isCatalogueMode());

        setupPaymentItems();
        /*
         * Create a progress dialog for progress display
         */
        progressDialog = new LoadingDialog(getActivity());
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        subscribeEvents();
        return rootView;
    }


    /**
     * A catalogue subscription takes precedence, shows the shadow view and returns early;
     * otherwise plan type 3 gets the sessions title and every other case, including a null plan,
     * gets the course title.
     */
    private void updateTitle(){

        if(isCatalogueSubscription){
            getActivity().findViewById(R.id.vShadow).setVisibility(View.VISIBLE);
            getActivity().setTitle(getString(R.string.lbl_upgrade_to_premium));
            return;
        }
        if ((plan != null) && plan.getPlanTypeId() == 3){
            getActivity().setTitle(getString(R.string.title_buy_sessions));
        }else{
            getActivity().setTitle(getString(R.string.title_buy_course));
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.getInstance().endScreen(getActivity(),"FrgUpgradePlan");

    }

    /**
     * Works out two strings: the price to charge and, only when a promotion exists, the original
     * price to show beside it. Example: promotionalAmount "30" and paymentAmount "50" give
     * amountDisplay from 30 and promotionalAmountDisplay from 50; with "0" the second stays empty.
     * Catalogue mode then wins over plan type, type 2 shows product pricing and every other type
     * shows top-up pricing.
     */
    private void updatePriceDisplay(boolean isCatalogueMode){
        if (plan != null) {
            // The currency symbol comes from the stored user country, with an empty country key
            // when none was saved.
            String currencySymbol = LoginController
                    .getInstance()
                    .getCurrencySymbolForCountry(
                            Preferences.getInstance().getString(
                                    "USER_COUNTRY", ""));

            String amountDisplay;
            String promotionalAmountDisplay = "";

            // Amount to display is the promotion amount if configured.
            if (Double.parseDouble(promotionalAmount) > 0) {

                amountDisplay = currencySymbol
                        + StringUtils
                        .formatPrice(promotionalAmount);

                promotionalAmountDisplay = currencySymbol + StringUtils
                        .formatPrice(paymentAmount);
            } else {
                amountDisplay = currencySymbol
                        + StringUtils.formatPrice(paymentAmount);
            }

            if(isCatalogueMode) {
                showCatalogueSubscription();
            }else if (plan.getPlanTypeId() == 2) {
                showProductPrice(amountDisplay, promotionalAmountDisplay);
            } else {
                showTopUpPrice(amountDisplay, promotionalAmountDisplay);
            }
        }
    }
    /**
     * Shows the top-up section and hides the other two; the secondary amount view gets
     * highlighting over its whole text when a promotion exists and is hidden when that string is
     * empty.
     */
    private void showTopUpPrice(String amountDisplay, String promotionalAmountDisplay) {

        priceLayout.setVisibility(View.GONE);
        planDetailsLayout.setVisibility(View.VISIBLE);
        catalogueStatusLayout.setVisibility(View.GONE);

        TextView tvNoOfSessions = (TextView) rootView
                .findViewById(R.id.tvNoOfLiveSessions);
        tvNoOfSessions
                .setText(String.format(getString(R.string.top_up_option_text),
                        plan.getNoOfLiveSessions() + ""));

        TextView tvTopUpAmount = (TextView) rootView
                .findViewById(R.id.tvTopUpAmount);
        TextView tvTopUpActualAmount = (TextView) rootView
                .findViewById(R.id.tvTopUpActualAmount);

        tvTopUpAmount.setText(amountDisplay);
        tvTopUpActualAmount.setText(promotionalAmountDisplay);
        if (!StringUtils.isEmpty(promotionalAmountDisplay)) {
            TextHighlighter highlighter = new TextHighlighter(getActivity());
            // The range covers the text from its first character to its length, so the whole
            // amount is highlighted.
            SelectedTextIndices indices = new SelectedTextIndices(0,
                    tvTopUpActualAmount.getText().length());
            ArrayList<SelectedTextIndices> indiceList = new ArrayList<SelectedTextIndices>();
            indiceList.add(indices);
            highlighter.highlightText(tvTopUpActualAmount, indiceList,
                    R.color.black);
        } else {
            tvTopUpActualAmount.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the product section with the product chosen earlier, found by the stored
     * CURRENT_PRODUCT_ID; when no product matches, the name and icon are left as inflated and only
     * the prices are set.
     */
    private void showProductPrice(String amountDisplay,String promotionalAmountDisplay) {
        planDetailsLayout.setVisibility(View.GONE);
        priceLayout.setVisibility(View.VISIBLE);
        catalogueStatusLayout.setVisibility(View.GONE);
        TextView tvPrice = (TextView) rootView.findViewById(R.id.tvAmount);
        TextView tvActualPrice = (TextView) rootView.findViewById(R.id.tvActualAmount);
        TextView tvProductName = (TextView) rootView.findViewById(R.id.tvProductName);
        ImageView ivProductIcon = (ImageView) rootView.findViewById(R.id.ivProductIcon);
        priceLayout.setBackgroundColor(getResources().getColor(R.color.primary));
        int productId = Preferences.getInstance().getInt("CURRENT_PRODUCT_ID", -1);
        Product product = CatalogueManager.getInstance().getProduct(productId);
        if (product != null) {
            int pixels = (int) getResources().getDimension(R.dimen.product_icon);
            tvProductName.setText(product.getProductName());
            // A blank or whitespace-only image URL becomes null, so Picasso shows the placeholder
            // instead of trying a request.
            String url = (!StringUtils.isEmpty(product.getImageURL())
                    && product.getImageURL().trim().length() > 0)
                    ? product.getImageURL() : null;
            // onlyScaleDown with resize shrinks larger images to the product_icon size but never
            // enlarges smaller ones.
            Picasso.with(getActivity())
                    .load(url)
                    .onlyScaleDown()
                    .resize(pixels, pixels).config(Bitmap.Config.ARGB_8888)
                    .centerCrop()
                    .placeholder(R.drawable.product_image_placeholder)
                    .into(ivProductIcon);
        }
        tvPrice.setText(amountDisplay);
        tvActualPrice.setText(promotionalAmountDisplay);
        // Same rule as the top-up view, but highlighted in white to match the primary-coloured
        // background set above.
        if (!StringUtils.isEmpty(promotionalAmountDisplay)) {
            TextHighlighter highlighter = new TextHighlighter(getActivity());
            SelectedTextIndices indices = new SelectedTextIndices(0,
                    tvActualPrice.getText().length());
            ArrayList<SelectedTextIndices> indiceList = new ArrayList<SelectedTextIndices>();
            indiceList.add(indices);
            highlighter.highlightText(tvActualPrice, indiceList,
                    R.color.white);
        } else {
            tvActualPrice.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the catalogue status section; the plan description is filled in only when
     * CatalogueManager has at least one catalogue, and prints "-" when there is no plan.
     */
    private void showCatalogueSubscription(){
        priceLayout.setVisibility(View.GONE);
        planDetailsLayout.setVisibility(View.GONE);
        catalogueStatusLayout.setVisibility(View.VISIBLE);
        ArrayList<Catalogue> subscribedCatalogues = CatalogueManager.getInstance().getCatalogues();
        if(subscribedCatalogues != null && !subscribedCatalogues.isEmpty()) {
            TextView tvPlanDescription = (TextView) catalogueStatusLayout.findViewById(R.id.tvCatalogueSubscriptionStatus);
            tvPlanDescription.setText(plan != null ? plan.getPlanDescription() + "" : "-");
        }
        // Summary points are added only while the container is still empty, so a later call does
        // not append a second copy; points with empty text are skipped.
        if(planItemViewModel.getSummaryPoints().size() > 0 && summaryLayout.getChildCount() < 1){
            summaryLayout.setVisibility(View.VISIBLE);
            ArrayList<PlanItemViewModel.SummaryPoint> points = planItemViewModel.getSummaryPoints();
            for (int i = 0; i < points.size(); i++) {
                SummaryPointView pointView = new SummaryPointView(getActivity());

                PlanItemViewModel.SummaryPoint point = points.get(i);

                if(StringUtils.isNotEmpty(point.getPoint())) {
                    pointView.setPointText(point.getPoint());
                    pointView.setColor(point.getHighlightColor());
                    summaryLayout.addView(pointView);
                }

            }
        }else{
            summaryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Unregisters from the event channel before the view is torn down, so later payment events no
     * longer reach dialogs and views of a dead layout.
     */
    @Override
    public void onDestroyView() {
        unsubscribeEvents();
        super.onDestroyView();
    }

    /**
     * With a null or empty payment-item list the method returns before creating the adapter, so
     * the list stays empty and the security container keeps its layout visibility.
     */
    private void setupPaymentItems() {
        ArrayList<PaymentItem> paymentItemsList = ChatClient.getInstance().getPaymentItems();

        if(paymentItemsList  == null || paymentItemsList.isEmpty())
           return;

        showSecurityContainer(paymentItemsList);
        // The adapter receives the plan's offer text (empty without a plan) and this fragment as
        // click listener, so item taps are delivered to onClick.
        paymentItemsAdapter = new PaymentItemsAdapter(getActivity(), paymentItemsList, plan != null ? plan.getOffer() : "", this);
        paymentItemsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        paymentItemsView.setAdapter(paymentItemsAdapter);
    }

    /**
     * The security container is shown as soon as one item has method id 1, 2, 6, 7, 8 or 9; the
     * loop stops at the first match, and with no match the container is left unchanged.
     */
    private void showSecurityContainer(ArrayList<PaymentItem> paymentItemsList){
        for( PaymentItem pItem : paymentItemsList){
            if(pItem.getPaymentMethodId() == 6
                    || pItem.getPaymentMethodId() == 8 || pItem.getPaymentMethodId() == 9
                    || pItem.getPaymentMethodId() == 7 || pItem.getPaymentMethodId() == 2
                    || pItem.getPaymentMethodId() == 1){
                rootView.findViewById(R.id.rlPaymentSecuityContainer).setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Handles both the Robi confirm dialog buttons and payment option taps. The dialog branches do
     * not return, so after them the network check and the switch still run on the same view;
     * payment options are chosen by matching the view id against 1 to 9.
     */
    @Override
    public void onClick(View v) {

        if(v.getId()== R.id.btnPositive){
            dismissDialog(confirmDialog);

            // Product and category stay -1 in catalogue mode, so the purchase request carries them
            // only for a single-product purchase.
            int productId =-1;
            int categoryId =-1;
            if(!PlanRepository.getInstance().isCatalogueMode()){
                productId = Preferences.getInstance().getInt("CURRENT_PRODUCT_ID", -1);
                categoryId = Preferences.getInstance().getInt("CURRENT_CATEGORY_ID",-1);
            }

            // The request starts as pending with a status code of -1 and no order, timestamp or
            // transaction; the gateway type is the Integer stored as the clicked button's tag.
            PurchaseRequestBuilder builder = new PurchaseRequestBuilder();
            builder.setUserName(UserManager.getInstance().getSelfUserName())
                    .setPlanId(planId)
                    .setPaymentMode(null)
                    .setPaymentStatus(PaymentManager.PaymentStatus.PENDING.ordinal())
                    .setPaymentStatusCode(-1)
                    .setOrderId(null)
                    .setPaymentTS(null)
                    .setTransactionId(null)
                    .setInAppPaymentGatewayType((Integer) v.getTag())
                    .setCatalogueId(Preferences.getInstance().getInt("CURRENT_CATALOGUE_ID",-1))
                    .setCategoryId(categoryId)
                    .setProductId(productId);

            PurchaseRequest purchaseRequest = builder.build();
            purchaseRequest.setmOrderId(null);

            PaymentProcessor processPaymentRequest = new PaymentProcessor(new CarrierBillingConfig(purchaseRequest), planId);

            // Only the Robi carrier value selects the Robi payment method; any other tag passes a
            // null method to startPayment.
            String paymentMethod = (Integer)v.getTag() == CarrierType.Robi.getValue() ? ChatClient.PAYMENT_METHOD_ROBI : null;
            if(! ChatClient.getInstance().startPayment(paymentMethod,processPaymentRequest,getActivity())) {
                UiUtils.showToastById(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
            }

        }else if(v.getId() == R.id.btnNegative){
            // Cancelling is reported through this fragment's own eventNotify with event 231, so it
            // follows the same path as a failure: the progress dialog closes and the message is
            // toasted after a short delay.
            dismissDialog(confirmDialog);
            eventNotify(231,getResources().getString(R.string.err_paytm_back_or_cancel));
        }

        // Every payment option below needs a connection, so without one a toast is shown and
        // nothing else runs.
        if (!NetworkUtils.isNetworkConnected()) {
            UiUtils.showToastById(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
            return;
        }

        switch (v.getId()) {
            // Paytm option: logs the click to both trackers and then pays with the user's stored
            // email and phone.
            case 1:
                /*
                 * Trigger payment processing in case of Paytm payment.
                 */
                Analytics.getInstance().trackEvent(new AnalyticsEventBuilder("PaymentOptions",
                        "ITEM_CLICKED",String.format(getString(R.string.anl_payment_option_clicked),
                        planId,"PAYMENT_OPTION_PAYTM"
                )).setCustomDimension(4,planId)
                        .setCustomDimension(5,"PAYMENT_OPTION_PAYTM").build());
                HashMap<String,Object> attributes = new HashMap<>();
                attributes.put(EventTracker.KEY_PAYMENT_METHOD,ChatClient.PAYMENT_METHOD_PAYTM);
                EventTracker.getInstance().trackEvent(EventTracker.EVENT_PAYMENT_OPTION_CLICKED,attributes);

                UserManager userManager = UserManager.getInstance();
                UtterUser currentUser = userManager.getOrCreateUser(userManager.getSelfUserName());
                String email = currentUser.getUserEmail();
                // When the user has no email or phone on record, fixed fallback values are sent in
                // their place.
                if(StringUtils.isEmpty(email)){
                    email = "abc@gmail.com";
                }

                String phone = currentUser.getContactNo();
                if (StringUtils.isEmpty(phone)) {
                    phone = "917777777777";
                }

                double promotionalAmountNum = 0;
                if (!StringUtils.isEmpty(promotionalAmount)) {
                    promotionalAmountNum = Double
                            .parseDouble(promotionalAmount);
                }

                // Unlike buildPaymentRequest, the amount is passed as the original decimal string,
                // with the promotional amount used whenever it parses to a non-zero value.
                PaymentProcessor processPaymentRequest = new PaymentProcessor(
                        ChatClient.getPaymentCode(planId)
                        , currentUser.getId(), promotionalAmountNum == 0 ? paymentAmount : promotionalAmount, email,
                        phone, planId);


                if(! ChatClient.getInstance().startPayment(ChatClient.PAYMENT_METHOD_PAYTM,processPaymentRequest,getActivity())){
                    UiUtils.showToastById(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;

            // Coupon option: opens CouponCodeFragment in the same container, passing "-1" when
            // there is no plan id.
            case 3:
                /*
                 * Open the coupon code fragment for applying the code
                 */
                Analytics.getInstance().trackEvent(new AnalyticsEventBuilder("PaymentOptions",
                        "ITEM_CLICKED",String.format(getString(R.string.anl_payment_option_clicked),
                        planId, "PAYMENT_OPTION_COUPON_CODE"
                )).setCustomDimension(4,planId)
                        .setCustomDimension(5,"PAYMENT_OPTION_COUPON_CODE").build());
                HashMap<String,Object> attributes1 = new HashMap<>();
                attributes1.put(EventTracker.KEY_PAYMENT_METHOD,ChatClient.PAYMENT_METHOD_COUPON);
                EventTracker.getInstance().trackEvent(EventTracker.EVENT_PAYMENT_OPTION_CLICKED,attributes1);

                Bundle bundle = new Bundle();
                bundle.putString(CouponCodeFragment.EXTRA_PLAN_ID,
                        StringUtils.isNotEmpty(planId) ? planId : "-1");
                Fragment fragment = new CouponCodeFragment();
                fragment.setArguments(bundle);
                ((ScrMyPlan) getActivity()).addFragment(fragment, R.id.flContainer);
                break;

            // In-app option: the payment is identified by the plan's SKU id from onCreate instead
            // of an amount.
            case 2:

                Analytics.getInstance().trackEvent(new AnalyticsEventBuilder("PaymentOptions",
                        "ITEM_CLICKED",String.format(getString(R.string.anl_payment_option_clicked),
                        planId, "PAYMENT_OPTION_IN_APP"
                )).setCustomDimension(4,planId)
                        .setCustomDimension(5,"PAYMENT_OPTION_IN_APP").build());
                HashMap<String,Object> attributes2 = new HashMap<>();
                attributes2.put(EventTracker.KEY_PAYMENT_METHOD,ChatClient.PAYMENT_METHOD_IN_APP);
                EventTracker.getInstance().trackEvent(EventTracker.EVENT_PAYMENT_OPTION_CLICKED,attributes2);

                processPaymentRequest = new PaymentProcessor(skuId, planId);

                if(! ChatClient.getInstance().startPayment(ChatClient.PAYMENT_METHOD_IN_APP,processPaymentRequest,getActivity())){
                    UiUtils.showToastById(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            // Fortumo option: needs the plan's Fortumo config and stops with an error toast
            // without it.
            case 4:
                Analytics.getInstance().trackEvent(new AnalyticsEventBuilder("PaymentOptions",
                        "ITEM_CLICKED",String.format(getString(R.string.anl_payment_option_clicked),
                        planId, "PAYMENT_OPTION_FORTUMO"
                )).setCustomDimension(4,planId)
                        .setCustomDimension(5,"PAYMENT_OPTION_FORTUMO").build());

                HashMap<String,Object> attributes3 = new HashMap<>();
                attributes3.put(EventTracker.KEY_PAYMENT_METHOD,ChatClient.PAYMENT_METHOD_FORTUMO);
                EventTracker.getInstance().trackEvent(EventTracker.EVENT_PAYMENT_OPTION_CLICKED,attributes3);

                if(fortumoConfig  == null){
                    UiUtils.showToastById(R.string.error_occurred,Toast.LENGTH_SHORT);
                    return;
                }

                processPaymentRequest = new PaymentProcessor(fortumoConfig,planId);

                if(!ChatClient.getInstance().startPayment(ChatClient.PAYMENT_METHOD_FORTUMO,processPaymentRequest,getActivity())) {
                    UiUtils.showToastById(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }

                break;

            // Robi option: asks for confirmation first; the payment itself starts from the
            // btnPositive branch when the user confirms. The amount shown is the plan's
            // promotional amount when non-zero, else its normal amount.
            case 5:
                Analytics.getInstance().trackEvent(new AnalyticsEventBuilder("PaymentOptions",
                        "ITEM_CLICKED",String.format(getString(R.string.anl_payment_option_clicked),
                        planId, "PAYMENT_OPTION_ROBI"
                )).setCustomDimension(4,planId)
                        .setCustomDimension(5,"PAYMENT_OPTION_ROBI").build());

                HashMap<String,Object> attributes4 = new HashMap<>();
                attributes4.put(EventTracker.KEY_PAYMENT_METHOD,ChatClient.PAYMENT_METHOD_ROBI);
                EventTracker.getInstance().trackEvent(EventTracker.EVENT_PAYMENT_OPTION_CLICKED,attributes4);

                if(!StringUtils.isEmpty(planId)) {
                    String amountToBePaid = plan.getPromotionalPlanAmount() != 0 ? StringUtils
                            .formatPrice(plan.getPromotionalPlanAmount()): StringUtils.formatPrice(plan.getPlanAmount());
                    confirmDialog = new ConfirmDialog(getActivity(),CarrierType.Robi.getValue(),
                            String.format(getString(R.string.dlg_payment_robi_confirm_carrier),amountToBePaid),"Ok","Cancel",true,this);
                    showDialog(confirmDialog);
                }

                break;

                // Cases 6 to 9 all start a web payment and differ only in the method number passed
                // to buildPaymentRequest: 6 uses 0, 7 uses 2, 8 uses 1 and 9 uses 3.
                case 6:
                processPaymentRequest = buildPaymentRequest(0, PaymentCodeProvider.getInstance().getPaymentCode(0));

                if(!ChatClient.getInstance().startPayment(ChatClient.PAYMENT_METHOD_METHOD_WEB,processPaymentRequest,getActivity())) {
                    UiUtils.showToastById(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }

                    break;

                case 7:
                    processPaymentRequest = buildPaymentRequest(2, PaymentCodeProvider.getInstance().getPaymentCode(2));

                    if(!ChatClient.getInstance().startPayment(ChatClient.PAYMENT_METHOD_METHOD_WEB,processPaymentRequest,getActivity())) {
                        UiUtils.showToastById(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                    }

                    break;
                case 8:
                    processPaymentRequest = buildPaymentRequest(1, PaymentCodeProvider.getInstance().getPaymentCode(1));

                    if(!ChatClient.getInstance().startPayment(ChatClient.PAYMENT_METHOD_METHOD_WEB,processPaymentRequest,getActivity())) {
                        UiUtils.showToastById(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                    }

                    break;

                case 9:
                    processPaymentRequest = buildPaymentRequest(3, PaymentCodeProvider.getInstance().getPaymentCode(3));

                    if(!ChatClient.getInstance().startPayment(ChatClient.PAYMENT_METHOD_METHOD_WEB,processPaymentRequest,getActivity())) {
                        UiUtils.showToastById(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                    }

                    break;



            default:
                break;

        }
    }

    /**
     * Logs the click with the given payment code, then builds a web PaymentProcessor for the
     * current user. The email and phone are sent as stored, with no fallback, and the amount is
     * converted to hundredths of the currency unit.
     */
    private PaymentProcessor buildPaymentRequest(int paymentMethod, String paymentCode){


        HashMap<String,Object> attributes = new HashMap<>();
        attributes.put(EventTracker.KEY_PAYMENT_METHOD,paymentCode);
        EventTracker.getInstance().trackEvent(EventTracker.EVENT_PAYMENT_OPTION_CLICKED,attributes);

        UserManager userManager = UserManager.getInstance();
        UtterUser currentUser = userManager.getOrCreateUser(userManager.getSelfUserName());

        String email = currentUser.getUserEmail();
        String phone = currentUser.getContactNo();

        double promotionalAmountNum = 0;

        if (!StringUtils.isEmpty(promotionalAmount)) {
            promotionalAmountNum = Double
                    .parseDouble(promotionalAmount);
        }

        // The amount is sent in the lowest currency unit.
        String paymentAmountStr = String.valueOf(Math.round(promotionalAmountNum == 0 ? (Float.valueOf(paymentAmount)*100) : (Float.valueOf(promotionalAmount)*100) ));

        PaymentProcessor processPaymentRequest = new PaymentProcessor(
                ChatClient.getPaymentCode(planId)
                , currentUser.getId(), paymentAmountStr, email,
                phone, planId,paymentMethod);


        return processPaymentRequest;
    }

    /**
     * Called from onCreateView and paired with unsubscribeEvents in onDestroyView, so this
     * fragment receives channel 8 events only while its view exists.
     */
    private void subscribeEvents() {
        EventBus.getInstance().getChannel(8).register(this, 1000);
    }

    private void unsubscribeEvents() {
        EventBus.getInstance().getChannel(8).unregister(this);
    }

    /**
     * Events 206 and 207 show and hide the progress dialog on the calling thread, while 225 posts
     * the show to the UI thread. Every event type, handled or not, returns 2.
     */
    @Override
    public int eventNotify(int eventType, final Object object) {
        switch (eventType) {

            case 206:
                showDialog(progressDialog);
                break;

            case 207:
                dismissDialog(progressDialog);
                break;

            case 225:

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(progressDialog);
                    }
                });
                break;

            // Both result events close the progress dialog and then, if the fragment is still
            // attached and visible, replace it with PaymentResultFragment, which receives the
            // event object as its Bundle of arguments.
            case 229:
            case 230:
                /* Stop the dialog */
                dismissDialog(progressDialog);
                final Activity activity = getActivity();

                if (activity == null || !isVisible())
                    break;

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Fragment paymentResultFragment = new PaymentResultFragment();
                        paymentResultFragment.setArguments((Bundle)object);
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                                .beginTransaction();
                        fragmentTransaction.replace(R.id.flContainer, paymentResultFragment);
                        // commitAllowingStateLoss lets the swap go through even if the activity
                        // has already saved its state, where a plain commit would throw.
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                });

                break;
            // The message toast is delayed by 500 ms and shown only if the fragment is still
            // attached and visible with a non-null message, so a screen that has already left
            // shows nothing.
            case 231:
                dismissDialog(progressDialog);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() != null && isVisible()){
                            if (object != null) {
                                UiUtils.showToast(((String)object),Toast.LENGTH_SHORT);

                            }
                        }
                    }
                },500);
                break;
            default:
                break;
        }

        return 2;
    }

}
