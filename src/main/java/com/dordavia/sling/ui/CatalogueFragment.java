/*
 * Builds and maintains the catalogue screen's list: a background task assembles typed rows from
 * the catalogue, course and plan singletons and hands them to the adapter on the main thread. Row
 * positions worked out during that build are kept in fields, so later events and resume checks can
 * replace single rows in place instead of rebuilding everything. Event bus notifications,
 * swipe-to-refresh and onResume each choose between such an in-place update and a full rebuild
 * through startLoadTask. A first-session flow walks the first catalogue, category, product,
 * chapter and trend to open a chat or the plan screen, and waits for a chapter update event when
 * no chapters are loaded yet.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.common.framework.logging.Logger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent.AnalyticsEventBuilder;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.config.ConfigManager;
import com.dordavia.sling.dao.BotStats;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.livechat.CatalogueManager;
import com.dordavia.sling.livechat.ChapterManager;
import com.dordavia.sling.livechat.CourseManager;
import com.dordavia.sling.livechat.LanguageSettings;
import com.dordavia.sling.livechat.PlanRepository;
import com.dordavia.sling.livechat.SessionManager;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.Category;
import com.dordavia.sling.model.catalogue.Chapter;
import com.dordavia.sling.model.catalogue.HelpItem;
import com.dordavia.sling.model.catalogue.PaymentReminderItem;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.catalogue.SecondWalkthroughItem;
import com.dordavia.sling.model.viewmodel.ActiveCourseViewModel;
import com.dordavia.sling.model.viewmodel.CatalogueListItem;
import com.dordavia.sling.model.viewmodel.CatalogueViewModel;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.model.viewmodel.CourseViewModel;
import com.dordavia.sling.model.viewmodel.PremiumCataloguesViewModel;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.util.HelpShiftHelper;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.helpshift.campaigns.Campaigns;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Fragment showing the catalogue list.
 */
public class CatalogueFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, EventListener, CatalogueEventListener {

    /**
     * Used both as the logging tag and as the analytics screen key that onResume opens and onPause
     * closes.
     */
    private final static String TAG = "FrgCatalogue";

    CatalogueAdapter adapter;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayoutManager layoutManager;
    LinearLayout loadingLayout;
    private LoadingDialog loadingDialog;
    private LoadingDialog startingSessionDialog;

    /**
     * Set in onAttach; the scroll listener uses it to resolve the image tag string, so scrolling
     * relies on the fragment being attached.
     */
    private BaseActivity hostCallback;
    View rootView;
    /**
     * Holds only the most recently started task, which is the one onDestroyView cancels if it has
     * not finished.
     */
    private CatalogueLoadTask loadTask;

    /**
     * Stays null until onCreateOptionsMenu binds it, which is why updateHelpshiftBadge checks it
     * before use.
     */
    private ImageView helpshiftBadge;

    /**
     * Written by loadCatalogues on every build; the load task shows the list only when this is at
     * least one.
     */
    private int catalogueCount;

    private ShareAppDialog shareAppDialog;
    /**
     * Set after a first-session request, so a later chapter-update event can finish opening the
     * chat; onPause clears it.
     */
    private boolean sessionStartPending = false;
    /**
     * -1 until a help row has been built, then 0 if the help item was locked at that build and 1
     * if it was unlocked; refreshOnResume compares it with the current state.
     */
    private int helpItemUnlocked = -1;
    private String chatUserName;
    /**
     * Number of walkthrough items seen at the last build or resume check; a different count on
     * resume makes refreshOnResume update, insert or remove the walkthrough row.
     */
    private int walkthroughCount = 2;
    /**
     * 0 while a walkthrough row sits at the top of the list, -1 when there is none; the active
     * courses row is placed right after it.
     */
    private int walkthroughIndex = -1;
    /**
     * Adapter index of the help row, -1 when absent; it must move down by one whenever a row above
     * it is removed.
     */
    private int helpItemPosition = -1;
    /**
     * Adapter index of the active courses row, -1 when absent; kept in step with removals above
     * it, like the help row index.
     */
    private int activeCoursePosition = -1;

    /**
     * The cast throws ClassCastException if the host activity is not a BaseActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostCallback = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_catalogue, null);
        setHasOptionsMenu(true);
        setupViews();
        // Both branches hide the SMS verification group; only subscription builds also create the
        // non-cancelable loading dialog.
        if (UtterApp.isSubscriptionApp) {
            loadingDialog = new LoadingDialog(rootView.getContext());
            loadingDialog.setCancelable(false);
            ViewGroup vGroup = (ViewGroup) rootView.findViewById(R.id.rlSmsVerification);
            vGroup.setVisibility(View.GONE);
        } else {
            ViewGroup vGroup = (ViewGroup) rootView.findViewById(R.id.rlSmsVerification);
            vGroup.setVisibility(View.GONE);
        }
        // Events are registered before the first load so updates that arrive during loading still
        // reach this fragment; onDestroyView unregisters them.
        registerEvents();

        // When arriving from login no task is started here, so the loading view stays until
        // another path calls startLoadTask, such as a plan event or a pending refresh found on
        // resume.
        if (getArguments() != null && getArguments().getBoolean("EXTRA_ARRIVING_FROM_LOGIN")) {
            showLoading();
        } else {
            startLoadTask();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.helpshift_inbox_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        final MenuItem menuItem = menu.findItem(R.id.menu_helpshift_inbox);
        // Clicks on a custom action view do not select the menu item by themselves, so the click
        // is forwarded to onOptionsItemSelected by hand.
        View menuNotificationsRedDot = menuItem.getActionView();
        helpshiftBadge = (ImageView) menuNotificationsRedDot.findViewById(R.id.ivCampaignBellBadge);

        // The badge is refreshed right after binding because earlier calls found it null and
        // changed nothing.
        updateHelpshiftBadge();
        menuNotificationsRedDot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CatalogueFragment.this.onOptionsItemSelected(menuItem);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The method returns true for every item id, including ones it does not handle.
        switch (item.getItemId()) {
            case R.id.menu_helpshift_inbox:
                HelpShiftHelper.getInstance().showCampaigns(getActivity());
                break;

            default:
                break;
        }

        return true;
    }

    private void setupViews() {
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.layoutGettingCatalogue);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvCatalogue);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        // One Picasso instance is captured for the listener; loads are paused and resumed as a
        // group by the catalogue images tag.
        final Picasso picasso = Picasso.with(getActivity());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // catalogue images are paused only while the list is being dragged
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    picasso.resumeTag(hostCallback.getString(R.string.tag_catalogue_images));
                } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    picasso.resumeTag(hostCallback.getString(R.string.tag_catalogue_images));
                } else {
                    picasso.pauseTag(hostCallback.getString(R.string.tag_catalogue_images));
                }
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srlCatalogue);
        swipeRefreshLayout.setOnRefreshListener(this);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts empty; each completed load task swaps in a freshly built list.
        adapter = new CatalogueAdapter(getActivity(), new ArrayList<CatalogueListItem>());
        Drawable divider = ContextCompat.getDrawable(getActivity(), R.drawable.non_premium_catalogue_decoration);
        recyclerView.addItemDecoration(new DividerDecoration(divider));
        recyclerView.setAdapter(adapter);
    }

    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    public void showList() {
        loadingLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the load task's worker thread and returns an empty list when detached. Rows are
     * built in order: premium group, category rows, a top row (type 1, or the walkthrough), active
     * courses, help item, then payment reminder. The reminder always lands after the help and
     * courses rows, so the indexes stored for those rows stay valid.
     */
    private ArrayList<CatalogueListItem> buildCatalogueItems() {
        ArrayList<CatalogueListItem> catalogueItems = new ArrayList<CatalogueListItem>();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return catalogueItems;
        }

        ArrayList<SecondWalkthroughItem> secondWalkthroughItems = CatalogueManager.getInstance().getSecondWalkthroughItems(activity);
        // Recorded here so refreshOnResume compares the current walkthrough size against what this
        // build used.
        walkthroughCount = secondWalkthroughItems.size();


        ArrayList<CatalogueViewModel> catalagues = loadCatalogues();

        int premiumCatalagueCount = 0;
        ArrayList<CatalogueViewModel> premiumCatalagues = new ArrayList<CatalogueViewModel>();
        // handle premium catalogues
        for (CatalogueViewModel catalogueViewModel : catalagues) {
            if (catalogueViewModel.isPremium()) {
                premiumCatalagues.add(catalogueViewModel);
            }
        }

        // All premium catalogues are collapsed into a single row rather than one row each.
        if (!premiumCatalagues.isEmpty()) {
            premiumCatalagueCount = premiumCatalagues.size();
            PremiumCataloguesViewModel premiumCataloguesViewModel = new PremiumCataloguesViewModel(
                    premiumCatalagues);
            // item type 2: premium catalogues
            catalogueItems.add(new CatalogueListItem(2,
                    premiumCataloguesViewModel));
        }

        // handle non premium catalagues
        for (int i = premiumCatalagueCount; i < catalagues.size(); ++i) {
            CatalogueViewModel catalogueViewModel = catalagues.get(i);
            ArrayList<CategoryViewModel> categories = catalogueViewModel.getCategories();
            for (CategoryViewModel category : categories) {

                // item type 3: category
                catalogueItems.add(new CatalogueListItem(3,
                        category));
            }
        }

        // Non-subscription builds prepend a type 1 row and leave walkthroughIndex untouched, so it
        // keeps its earlier value, which starts at -1.
        if (!UtterApp.isSubscriptionApp) {
            catalogueItems.add(0, new CatalogueListItem(1,
                    null));
        } else {

            // A walkthrough row is only added for more than one item; index 0 is recorded so the
            // row can later be updated or removed in place.
            if (!secondWalkthroughItems.isEmpty() && secondWalkthroughItems.size() > 1) {
                walkthroughIndex = 0;
                CatalogueListItem item = new CatalogueListItem(0,
                        null);
                catalogueItems.add(0, item);
                adapter.setWalkthroughItems(secondWalkthroughItems);
            } else {
                walkthroughIndex = -1;
            }
        }

        ArrayList<CourseViewModel> courseViewModels = CourseManager.getInstance().getCourseViewModels(activity);
        // The courses row goes right after the walkthrough: index 1 when a walkthrough row exists,
        // index 0 when walkthroughIndex is -1.
        if (courseViewModels.size() > 0 ) {
            activeCoursePosition = walkthroughIndex+1;
            // item type 7: active courses
            catalogueItems.add(activeCoursePosition, new CatalogueListItem(7,
                    new ActiveCourseViewModel(courseViewModels)));
        } else {
            activeCoursePosition =  -1;
        }





        CatalogueListItem helpItemListItem;
        // The help row goes directly after the first category row, and only while a topic is
        // pending and a session has started; break stops the scan so the inserted row is not
        // visited. On a non-empty list with no match, helpItemPosition ends as -1.
        for (int i = 0; i < catalogueItems.size(); i++) {
            if (catalogueItems.get(i).getItemType() == 3
                    && LanguageSettings.getInstance().isTopicPending() && LanguageSettings.getInstance().isSessionStarted()) {
                HelpItem helpItem = CatalogueManager.getInstance().getHelpItem(getContext());
                helpItemUnlocked = helpItem.isLocked() ? 0 : 1;
                // item type 4: help item
                helpItemListItem = new CatalogueListItem(4,
                        helpItem);
                catalogueItems.add(i + 1, helpItemListItem);
                helpItemPosition = i + 1;
                break;
            } else {
                helpItemPosition = -1;
            }
        }

        // handle payment reminder
        int paymentReminderPos = -1;
        // The reminder's target index is fixed at the first category row when there is no help row
        // (two rows later), or at the help row (three rows later). Example: a category at 2 with
        // no help row gives 4; a help row at 3 gives 6.
        for (int i = 0; i < catalogueItems.size(); i++) {
            if (paymentReminderPos == -1) {
                if (helpItemPosition == -1 && catalogueItems.get(i).getItemType() == 3) {
                    paymentReminderPos = i + 2;
                } else if (catalogueItems.get(i).getItemType() == 4) {
                    paymentReminderPos = i + 3;
                }
            }
            // Insertion happens only once the scan reaches the target index, so a list no longer
            // than that index gets no reminder; a null reminder leaves the list unchanged.
            if (i == paymentReminderPos) {
                PaymentReminderItem paymentReminderItem = CatalogueManager.getInstance()
                        .getPaymentReminderItem(activity, catalagues);
                if (paymentReminderItem != null) {
                    // item type 5: payment reminder
                    CatalogueListItem listItem = new CatalogueListItem(5,
                            paymentReminderItem);
                    catalogueItems.add(paymentReminderPos, listItem);
                    break;
                }
            }
        }

        return catalogueItems;
    }

    /**
     * Fills every catalogue view model with its categories and each category with its products,
     * and records the catalogue count for the load task.
     */
    private ArrayList<CatalogueViewModel> loadCatalogues() {
        ArrayList<CatalogueViewModel> catalogues = CatalogueManager.getInstance().getCatalogueViewModels
                ();

        catalogueCount = catalogues.size();
        boolean hasPremiumPlan = PlanRepository.getInstance().isPremiumPlan();
        // The subscription flag is passed together with the premium flag into each product query.
        boolean isNewUser = PlanRepository.getInstance().isSubscribed();
        if (catalogueCount > 0) {
            for (CatalogueViewModel catalogueViewModel : catalogues) {
                ArrayList<CategoryViewModel> categories = CatalogueManager.getInstance().getCategoryViewModels(catalogueViewModel.getCatalogueId());
                catalogueViewModel.setCategories(categories);
                for (CategoryViewModel category : categories) {
                    ArrayList<ProductViewModel> products = CatalogueManager.getInstance().getProductViewModels(catalogueViewModel.getCatalogueId(), category.getCategoryId(), hasPremiumPlan, isNewUser);
                    category.setProducts(products);
                }
            }
        }

        return catalogues;
    }

    /**
     * Shows the loading view first, builds the rows off the main thread, then hands them to the
     * adapter back on the main thread.
     */
    class CatalogueLoadTask extends AsyncTask<Void, ArrayList<CatalogueListItem>, ArrayList<CatalogueListItem>> {

        protected ArrayList<CatalogueListItem> loadItemsInBackground(Void... params) {
            return buildCatalogueItems();
        }

        @Override
        protected ArrayList<CatalogueListItem> doInBackground(Void... params) {
            return loadItemsInBackground(params);
        }

        /**
         * With no catalogues, the loading view stays visible and the adapter keeps its previous
         * items.
         */
        protected void showLoadedItems(ArrayList<CatalogueListItem> result) {
            super.onPostExecute(result);
            if (catalogueCount >= 1) {
                showList();
                adapter.setItems(result);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<CatalogueListItem> result) {
            showLoadedItems(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }
    }

    /**
     * An AsyncTask instance can only execute once, so every call creates a new one; execute has to
     * be called on the main thread.
     */
    private void startLoadTask() {
        loadTask = new CatalogueLoadTask();
        loadTask.execute();
    }

    @Override
    public void onClick(View v) {
        // The view's tag carries the dialog code; 23878 is the code showShareAppDialog passes when
        // it builds the share dialog.
        int dialogCode = (Integer) v.getTag();
        switch (dialogCode) {
            case 23878:
                // The dialog is dismissed for any button. Both the action and cancel buttons clear
                // the share-app visible flag, but only the action button tracks the tap and opens
                // sharing.
                dismissDialog(shareAppDialog);
                switch (v.getId()) {
                    case R.id.btnAction:
                        if (getActivity() != null) {
                            Analytics.getInstance().trackEvent(new AnalyticsEventBuilder("Catalogue", "DIALOG_TAPPED", getContext().getString(R.string.anl_share_app_dialog_tapped)).build());
                            UiUtils.shareApp(getActivity());
                            LanguageSettings.getInstance().setShareAppVisible(false);
                        }
                        break;
                    case R.id.ivCancel:
                        LanguageSettings.getInstance().setShareAppVisible(false);
                        break;
                    default:
                        break;

                }
                break;
            default:
                break;
        }
    }

    /**
     * An unfinished load is cancelled so its result is not delivered to views that are gone;
     * events are unregistered for the same reason.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadTask != null) {
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }
        }
        unregisterEvents();
    }

    private void registerEvents() {
        // The fragment listens on four channels, all registered with the same priority value;
        // unregisterEvents removes it from the same four.
        EventBus.getInstance().getChannel(6).register(this, 1000);
        EventBus.getInstance().getChannel(3).register(this, 1000);
        EventBus.getInstance().getChannel(5).register(this, 1000);
        EventBus.getInstance().getChannel(8).register(this, 1000);
    }

    private void unregisterEvents() {
        EventBus.getInstance().getChannel(3).unregister(this);
        EventBus.getInstance().getChannel(6).unregister(this);
        EventBus.getInstance().getChannel(5).unregister(this);
        EventBus.getInstance().getChannel(8).unregister(this);
    }

    /**
     * Returns 3 by default and for cases that break out of the switch, 2 for most handled events
     * and 1 for event 208; what these values mean is up to the event bus.
     */
    @Override
    public int eventNotify(int eventId, Object obj) {
        int res = 3;
        switch (eventId) {
            case 108:
                // Events 108 and 109 both rebuild the list on the main thread; 108 also handles
                // any stored plan link.
                refreshOnUiThread();
                Logger.log(6, TAG, "eventNotify: GET_PLAN_SUCCESS");
                FragmentActivity activity = getActivity();
                //retrieve intended url
                String link = CatalogueManager.getInstance().getPlanLink();
                if (activity != null && StringUtils.isNotBlank(link)) {
                    ((ScrCatalogue) activity).handleDeepLink(Uri.parse(link));
                    CatalogueManager.getInstance().clearPlanLink();
                }
                return 2;
            case 109:
                refreshOnUiThread();
                Logger.log(6, TAG, "eventNotify: GET_PLAN_FAILURE");
                return 2;
            case 168:
                adapter.notifyDataSetChanged();
                Logger.log(3, TAG, "catalogue unlock success");
                break;
            case 153:
                // Events 153 and 154 end the swipe refresh and re-enable the swipe gesture that
                // onRefresh disabled.
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setEnabled(true);
                Logger.log(4, TAG, "eventNotify CATALOGUES_UPDATED");
                return 2;
            case 154:
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setEnabled(true);
                Logger.log(4, TAG, "eventNotify CATALOGUES_UPDATE_FAILURE");
                return 2;
            case 216:
                updateHelpshiftBadge();
                break;
            case 155:
                Logger.log(3, TAG, "Chapters CHAPTERS_UPDATED_SUCCESS");
                // Closes the waiting dialog from startFirstSession; the first chat opens only when
                // the screen is resumed and a start is still pending.
                if (startingSessionDialog != null) {
                    dismissDialog(startingSessionDialog);
                }
                if (isResumed()) {
                    if (sessionStartPending) {
                        openFirstChat();
                    }
                }
                return 2;
            case 156:
                Logger.log(3, TAG, "Chapters CHAPTERS_UPDATE_FAILURE");
                if (startingSessionDialog != null) {
                    dismissDialog(startingSessionDialog);
                }
                return 2;
            case 208:
                Logger.log(3, TAG, "Chapters START_FIRST_CHAT");
                // startFirstSession either opens the chat at once or shows a waiting dialog; the
                // flag is set afterwards so a later event 155 while resumed finishes the start.
                startFirstSession();
                sessionStartPending = true;
                return 1;
            case 215:
                // Acts only when a help row exists past index 0, and the bounds check guards
                // against a list that changed since the position was stored.
                if (helpItemPosition > 0) {
                    HelpItem helpItem = CatalogueManager.getInstance().getHelpItem(getContext());
                    helpItemUnlocked = helpItem.isLocked() ? 0 : 1;
                    if (adapter.getItems() != null && adapter.getItems().size() > helpItemPosition) {
                        adapter.getItems().set(helpItemPosition, new CatalogueListItem(4,
                                helpItem));
                        adapter.notifyItemChanged(helpItemPosition);
                    }
                }
                return 2;
            case 235:
                // The payload must be an Integer; values below 1 are ignored.
                int sessionType = (int) obj;
                if (sessionType < 1) {
                    return 2;
                }
                // Replaces the courses row in place with freshly read course data instead of
                // rebuilding the list.
                if (getActivity() != null && activeCoursePosition != -1 && adapter != null && !adapter.getItems().isEmpty()) {
                    adapter.getItems().set(activeCoursePosition, new CatalogueListItem(7,
                            new ActiveCourseViewModel(CourseManager.getInstance().getCourseViewModels(getActivity()))));
                    adapter.notifyItemChanged(activeCoursePosition);
                }
                return 2;
            default:
                break;
        }

        return res;
    }

    /**
     * Posts to the main thread because starting the load task and touching the swipe layout must
     * happen there; nothing runs when detached.
     */
    private void refreshOnUiThread() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startLoadTask();
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.setEnabled(true);
                }
            });
        }
    }

    /**
     * The unread count is read and the badge toggled on the main thread; nothing changes before
     * the menu has bound the badge.
     */
    private void updateHelpshiftBadge() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int inboxUnreadCount = Campaigns.getCountOfUnreadMessages();
                    if (helpshiftBadge != null) {
                        helpshiftBadge.setVisibility(inboxUnreadCount > 0 ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().trackScreen(getActivity(), TAG, new AnalyticsEventBuilder().setScreenName(getString(R.string.anl_scr_catalogue)).build());
        // The chat user name is read from preferences only once per fragment instance, and only in
        // subscription builds.
        if (UtterApp.isSubscriptionApp && chatUserName == null) {
            chatUserName = Preferences.getInstance().getString("CHAT_SERVER_USER_NAME", null);
        }
        updateHelpshiftBadge();
        setRefreshEnabled(ConfigManager.getInstance().isRefreshEnabled());
        ((ScrCatalogue) getActivity()).setConnectionListener(this);
        CatalogueManager.getInstance().updateCatalogues();
        showShareAppDialog();
        refreshOnResume();
        checkBotsFetch();
    }

    /**
     * The dialog is created once and reused; the shown event is tracked every time it is
     * displayed.
     */
    private void showShareAppDialog() {
        if (LanguageSettings.getInstance().isShareAppEligible() && LanguageSettings.getInstance().isShareAppDialogDue() && getActivity() != null) {
            if (shareAppDialog == null) {
                shareAppDialog = new ShareAppDialog(getActivity(), 23878, R.string.dlg_share_app_message, R.string.dlg_share_app_sub_message, R.string.dlg_share_app_button_text, true, R.drawable.ic_share_app_illustration_v, false, true, this, this);
            }
            Analytics.getInstance().trackEvent(new AnalyticsEventBuilder("Catalogue", "DIALOG_SHOWN", getContext().getString(R.string.anl_share_app_dialog_shown)).build());
            showDialog(shareAppDialog);
        }
    }

    /**
     * Requests the bot list for each catalogue that flags one as required; an empty catalogue list
     * does nothing.
     */
    public void checkBotsFetch() {
        ArrayList<Catalogue> catalogues = CatalogueManager.getInstance().getCatalogues();
        if (!catalogues.isEmpty()) {
            for (Catalogue catalogue : catalogues) {
                if (catalogue.isBotsFetchListRequired()) {
                    Logger.log(3, TAG, "Bots List handleIsBotsFetchingRequired " + catalogue.getCatalogueId());
                    CatalogueManager.getInstance().fetchBotsList(catalogue.getCatalogueId());
                }
            }
        }

    }

    /**
     * Brings the existing list up to date on resume, patching rows in place where it can and
     * rebuilding where it cannot.
     */
    private void refreshOnResume() {
        ArrayList<SecondWalkthroughItem> secondWalkthroughItems;

        int botCount = BotStats.getInstance().getBotCount(UserManager.getInstance().getSelfUserName(),
                                                          -1);

        int currentHelpItemUnlock = CatalogueManager.getInstance().isHelpItemUnlocked() ? 1 : 0;
        boolean helpItemShouldBeReloaded = false;
        // Example: a help row built while locked stores 0; if the manager now reports it unlocked
        // (1), the values differ and the row is reloaded.
        if (helpItemUnlocked != -1 && helpItemUnlocked != currentHelpItemUnlock) {
            helpItemShouldBeReloaded = true;
        }

        // The help row is also reloaded whenever the bot count is at or below the help threshold;
        // this needs a help row past index 0 and a non-empty list.
        if (helpItemShouldBeReloaded || botCount <= CatalogueManager.getInstance().getHelpItemThreshold()) {
            if (helpItemPosition > 0 && !adapter.getItems().isEmpty()) {
                helpItemUnlocked = currentHelpItemUnlock;
                HelpItem item = CatalogueManager.getInstance().getHelpItem(getContext());
                adapter.getItems().set(helpItemPosition, new CatalogueListItem(4,
                                                                        item));
                adapter.notifyItemChanged(helpItemPosition);
            }
        }
        int productId = CatalogueManager.getInstance().getPendingRefreshId();
        // A pending product refresh with no courses row needs a full rebuild, because set cannot
        // add the courses row that may now be needed.
        if (productId != -1 && activeCoursePosition == -1) {
            startLoadTask();
            CatalogueManager.getInstance().setPendingRefreshId(-1);
        } else {
            // Reached when there is no pending refresh or when a courses row already exists.
            secondWalkthroughItems = CatalogueManager.getInstance().getSecondWalkthroughItems(getActivity());
            if (walkthroughCount != secondWalkthroughItems.size()) {
                walkthroughCount = secondWalkthroughItems.size();
                adapter.setWalkthroughItems(secondWalkthroughItems);
                if (secondWalkthroughItems.size() > 1) {
                    if (walkthroughIndex == -1) {
                        // There is no walkthrough row to update, so the list is rebuilt to insert it.
                        startLoadTask();
                    } else {
                        adapter.notifyItemChanged(walkthroughIndex);
                    }
                } else {
                    if( walkthroughIndex != -1) {
                        // Removing index 0 shifts every later row up by one, so a stored help
                        // or courses position must drop by one too.
                        adapter.getItems().remove(walkthroughIndex);
                        adapter.notifyItemRemoved(walkthroughIndex);
                        walkthroughIndex =-1;
                        if (helpItemPosition != -1) {
                            helpItemPosition = helpItemPosition -1;
                        }
                        if (activeCoursePosition != -1) {
                            activeCoursePosition = activeCoursePosition -1;
                        }
                    }
                }
            }

            // Here a courses row existed on entry, so replacing it with set targets an existing
            // index.
            if (productId != -1) {
                if (!adapter.getItems().isEmpty()) {
                    try {
                        // If no category holds the pending product, the position is -1 and the
                        // list lookup throws; the catch logs it and the courses update still runs.
                        int categoryPosition = findPendingRefreshCategoryPosition();
                        refreshProgressAt(categoryPosition);
                    } catch (Exception e) {
                        Logger.log(8, TAG, " handleIsToBeRefreshedOnResume " + e.getMessage());
                    }

                    ArrayList<CourseViewModel> courseViewModels = CourseManager.getInstance().getCourseViewModels(getActivity());
                    // No courses left but a courses row present means the row has to go, which is
                    // done by rebuilding.
                    if(courseViewModels.isEmpty()) {
                      if(activeCoursePosition != -1) {
                          startLoadTask();
                      }
                    } else {
                        activeCoursePosition = walkthroughIndex+1;
                       adapter.getItems().set(activeCoursePosition, new CatalogueListItem(7,
                                                                                            new ActiveCourseViewModel(courseViewModels)));
                    adapter.notifyItemChanged(activeCoursePosition);
                    }
                }
                // Cleared only after refreshProgressAt, which reads the pending id while
                // searching.
                CatalogueManager.getInstance().setPendingRefreshId(-1);

            }
        }
    }

    /**
     * Resets progress on the first product in that category row whose id equals the pending id,
     * then redraws only that row.
     */
    private void refreshProgressAt(int categoryPosition) {
        ArrayList<ProductViewModel> productViewModels = ((CategoryViewModel) adapter.getItems().get(categoryPosition).getViewModel()).getProducts();
        for (int j = 0; j < productViewModels.size(); j++) {
            ProductViewModel productViewModel = productViewModels.get(j);
            if (productViewModel.getProductId() == CatalogueManager.getInstance().getPendingRefreshId()) {
                productViewModel.initProductProgress();
                break;
            }
        }
        ((CategoryViewModel) adapter.getItems().get(categoryPosition).getViewModel()).setProducts(productViewModels);
        adapter.notifyItemChanged(categoryPosition);
    }

    /**
     * Returns the index of the first category row that contains the pending product, or -1 when
     * none does or there is no adapter.
     */
    private int findPendingRefreshCategoryPosition() {
        int position = -1;
        if (adapter != null) {
            ArrayList<CatalogueListItem> items = adapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                CatalogueListItem item = items.get(i);
                if (item.getItemType() == 3) {
                    ArrayList<ProductViewModel> products = ((CategoryViewModel) item.getViewModel()).getProducts();
                    for (ProductViewModel productViewModel : products) {
                        if (productViewModel.getProductId() == CatalogueManager.getInstance().getPendingRefreshId()) {
                            position = i;
                            return position;
                        }
                    }
                }

            }
        }
        return  position;
    }


    private void showSessionActiveDialog() {
        new ConfirmDialog(getActivity(), 0, getString(R.string.dlg_msg_session_is_active),
                          getString(R.string.dlg_btn_ok), true, null).show();
    }

    private void setRefreshEnabled(boolean refreshEnabled) {
        if (refreshEnabled) {
            swipeRefreshLayout.setEnabled(true);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    /**
     * Swipe stays disabled until event 153 or 154 re-enables it, which keeps a second refresh from
     * starting while one is running.
     */
    @Override
    public void onRefresh() {
        CatalogueManager.getInstance().resetCatalogueState();
        checkBotsFetch();
        swipeRefreshLayout.setEnabled(false);
    }

    /**
     * Type 101 carries a boolean that turns swipe-to-refresh on or off; the host sends it after
     * onResume registered this fragment.
     */
    @Override
    public void onEvent(int type, Object valueObj) {
        switch (type) {
            case 101:
                setRefreshEnabled((boolean) valueObj);
                break;

            default:
                break;
        }

    }

    /**
     * Follows the first catalogue, category and product, returning silently if any level is empty.
     * With no chapters yet, a blocking dialog waits for event 155 or 156; otherwise the chat opens
     * at once.
     */
    public void startFirstSession() {
        ArrayList<Catalogue> catalogues = CatalogueManager.getInstance().getCatalogues();
        if (catalogues == null || catalogues.isEmpty()) {
            return;
        }

        Catalogue catalogue = catalogues.get(0);
        int catalogueId = catalogue.getCatalogueId();
        ArrayList<Category> categories = CatalogueManager.getInstance().getCategories(catalogueId);
        if (categories == null || categories.isEmpty()) {
            return;
        }

        Category category = categories.get(0);
        int categoryId = category.getCategoryId();
        ArrayList<Product> products = CatalogueManager.getInstance().getProducts(categoryId);
        if (products == null || products.isEmpty()) {
            return;
        }
        Product product = products.get(0);
        int productId = product.getProductId();
        ArrayList<Chapter> chapters = ChapterManager.getInstance().getChapters(productId);
        if (chapters == null || chapters.isEmpty()) {
            startingSessionDialog = new LoadingDialog(getActivity());
            startingSessionDialog.setMessage(getString(R.string.lbl_starting_session));
            startingSessionDialog.setCanceledOnTouchOutside(false);
            startingSessionDialog.setCancelable(false);
            showDialog(startingSessionDialog);
        } else {
            openFirstChat();
        }

    }

    /**
     * Repeats the same walk down to the first chapter's trends and returns silently at any empty
     * level.
     */
    private void openFirstChat() {
        ArrayList<Catalogue> catalogues = CatalogueManager.getInstance().getCatalogues();
        if (catalogues == null || catalogues.isEmpty()) {
            return;
        }

        Catalogue catalogue = catalogues.get(0);
        int catalogueId = catalogue.getCatalogueId();
        ArrayList<Category> categories = CatalogueManager.getInstance().getCategories(catalogueId);
        if (categories == null || categories.isEmpty()) {
            return;
        }

        Category category = categories.get(0);
        int categoryId = category.getCategoryId();
        ArrayList<Product> products = CatalogueManager.getInstance().getProducts(categoryId);
        if (products == null || products.isEmpty()) {
            return;
        }
        Product product = products.get(0);
        int productId = product.getProductId();
        ArrayList<Chapter> chapters = ChapterManager.getInstance().getChapters(productId);
        if (chapters == null || chapters.isEmpty()) {
            return;
        }

        Chapter chapter = chapters.get(0);
        int chapterId = chapter.getChapterId();
        ArrayList<Trend> trends = CatalogueManager.getInstance().getTrends(chapterId);
        if (trends == null || trends.isEmpty()) {
            return;
        }
        // Counts trends that have a bot file name and are not flagged as test, learn or separator;
        // only this count is filtered, the chat still opens on the first trend.
        int liveTrendsCount = 0;
        for (Trend trend : trends) {
            if (StringUtils.isNotEmpty(trend.getBotFileName())
                    && trend.getIsTestBot() != 1
                    && trend.getIsLearnBot() != 1
                    && trend.getIsSeparator() != 1) {
                liveTrendsCount++;
            }
        }
        Trend trend = trends.get(0);
        // An active session blocks opening and shows a notice instead.
        if (SessionManager.getInstance().hasActiveSession()) {
            showSessionActiveDialog();
        } else {
            // Only premium plans continue: subscribers always chat, otherwise a locked first trend
            // opens the plan screen. Without a premium plan nothing opens.
            if (PlanRepository.getInstance().isPremiumPlan()) {
                if (PlanRepository.getInstance().isSubscribed()) {
                    startChatConversation(trend, liveTrendsCount, productId, categoryId, catalogueId);
                } else if (trends.get(0).isTrendLocked(catalogueId, categoryId, productId)) {
                    openMyPlan(productId, categoryId, catalogueId);
                } else {
                    startChatConversation(trend, liveTrendsCount, productId, categoryId, catalogueId);
                }
            }
        }
    }

    /**
     * Marks the trend selected and saves the product path before starting the chat screen for a
     * result with request code 1.
     */
    public void startChatConversation(Trend trend, int liveTopicCount, int productId, int categoryId, int catalogueId) {
        CatalogueManager.getInstance().selectTrend(trend.getTrendId());
        Intent intent = new Intent(getActivity(), ScrBotChatConversation.class);
        intent.putExtra("EXTRA_TREND", trend);
        intent.putExtra("EXTRA_IS_FROM_SECOND_WALKTHROUGH", true);
        intent.putExtra("EXTRA_LIVE_TOPIC_COUNT", liveTopicCount);
        CatalogueManager.getInstance().saveProductSelection(productId, categoryId, catalogueId);
        startActivityForResult(intent, 1);
    }

    /**
     * Saves the product path and opens the plan screen with screen type 2 and the catalogue
     * subscription extra set.
     */
    public void openMyPlan(int productId, int categoryId, int catalogueId) {
        Intent intent = new Intent(getActivity(), ScrMyPlan.class);
        Bundle extras = new Bundle();
        int screenType = 2;
        extras.putInt("screenType", screenType);
        extras.putBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION", true);
        intent.putExtras(extras);
        CatalogueManager.getInstance().saveProductSelection(productId, categoryId, catalogueId);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.getInstance().endScreen(getActivity(), TAG);
        // Clearing the flag means a chapter update that arrives while the screen is away does not
        // open the first chat.
        sessionStartPending = false;
    }
}
