/*
 * Binds a catalogue list of mixed rows to a RecyclerView. Each CatalogueListItem gives a view type
 * and a view model; the type picks one of two row layouts, and binding fills that layout. Section
 * rows (walkthrough, premium catalogues, category, courses) get a title and a stack of lines
 * rebuilt on every bind, while text rows (header, help, payment reminder) are a single TextView
 * with an optional click. Product and See All clicks store a selection in CatalogueManager before
 * starting ScrHome or ScrSeeAll.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.livechat.CatalogueManager;
import com.dordavia.sling.livechat.LiveChatController;
import com.dordavia.sling.model.catalogue.HelpItem;
import com.dordavia.sling.model.catalogue.PaymentReminderItem;
import com.dordavia.sling.model.catalogue.SecondWalkthroughItem;
import com.dordavia.sling.model.viewmodel.ActiveCourseViewModel;
import com.dordavia.sling.model.viewmodel.CatalogueListItem;
import com.dordavia.sling.model.viewmodel.CatalogueViewModel;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.model.viewmodel.CourseViewModel;
import com.dordavia.sling.model.viewmodel.PremiumCataloguesViewModel;
import com.dordavia.sling.model.viewmodel.ProductViewModel;

import java.util.ArrayList;

/**
 * The catalogue list. View types: 0 walkthrough, 1 header, 2 premium catalogues, 3 category,
 * 4 help (expert chat), 5 payment reminder, 7 active courses.
 */
public class CatalogueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * The adapter keeps the caller's list itself; setItems replaces it without notifying the view,
     * so the caller has to trigger the redraw.
     */
    private ArrayList<CatalogueListItem> items;
    /**
     * Starts empty, so a walkthrough row bound before setWalkthroughItems shows only its title.
     */
    private ArrayList<SecondWalkthroughItem> walkthroughItems = new ArrayList<SecondWalkthroughItem>();

    public CatalogueAdapter(Context context, ArrayList<CatalogueListItem> items) {
        this.context = context;
        this.items = items;
    }

    public ArrayList<CatalogueListItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<CatalogueListItem> items) {
        this.items = items;
    }

    public void setWalkthroughItems(ArrayList<SecondWalkthroughItem> walkthroughItems) {
        this.walkthroughItems = walkthroughItems;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 1, 4 and 5 are plain text rows, and binding uses that layout's root directly as a
        // TextView. Every other type, including any with no binding case, gets the section layout.
        boolean text = viewType == 1 || viewType == 4 || viewType == 5;
        View view = LayoutInflater.from(context).inflate(text ? R.layout.row_catalogue_text : R.layout.row_catalogue_list, parent, false);
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract; binding works
        // on itemView directly.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        // Read once for all cases. Each case casts it to the model its type implies, so an item
        // whose type and model disagree throws ClassCastException in the switch.
        Object viewModel = items.get(position).getViewModel();
        switch (getItemViewType(position)) {
            case 0:
                // Walkthrough lines take their text from walkthroughItems, not from the item's
                // view model, and have no click action.
                LinearLayout tips = list(view, context.getString(R.string.lbl_walkthrough_title));
                for (SecondWalkthroughItem item : walkthroughItems) {
                    addItem(tips, item.getText(), "", null);
                }
                break;
            case 1:
                ((TextView) view).setText(R.string.lbl_catalogue_header);
                // The header has no click action; the null clears any listener already on the
                // view.
                view.setOnClickListener(null);
                break;
            case 2:
                LinearLayout catalogues = list(view, context.getString(R.string.lbl_premium_catalogues));
                for (final CatalogueViewModel catalogue : ((PremiumCataloguesViewModel) viewModel).getCatalogues()) {
                    addItem(catalogues, catalogue.getCatalogueName(), "", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A premium catalogue opens See All by catalogue, with category id -1
                            // and the catalogue's own id.
                            openSeeAll(context, ScrSeeAll.TYPE_CATEGORY, -1, catalogue.getCatalogueId());
                        }
                    });
                }
                break;
            case 3:
                final CategoryViewModel category = (CategoryViewModel) viewModel;
                LinearLayout products = list(view, category.getCategoryName());
                View seeAll = view.findViewById(R.id.tvSeeAll);
                // list() hides See All on every section, so only category rows show it again here.
                seeAll.setVisibility(View.VISIBLE);
                seeAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A category opens See All as a list for its category, with catalogue id
                        // -1.
                        openSeeAll(context, ScrSeeAll.TYPE_LIST, category.getCategoryId(), -1);
                    }
                });
                for (ProductViewModel product : category.getProducts()) {
                    addProduct(products, product);
                }
                break;
            case 4:
                final HelpItem helpItem = (HelpItem) viewModel;
                ((TextView) view).setText(helpItem.isLocked()
                        ? context.getString(R.string.lbl_help_locked, helpItem.getUnlockCount())
                        : context.getString(R.string.lbl_help_title));
                // A locked help row shows its unlock count and gets no listener, so tapping it
                // does nothing. An unlocked row opens the chat screen with the help title, an
                // empty second argument and the source "catalogue".
                view.setOnClickListener(helpItem.isLocked() ? null : new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LiveChatController.getInstance().openConversationScreen(context, context.getString(R.string.lbl_help_title), "", "catalogue");
                    }
                });
                break;
            case 5:
                ((TextView) view).setText(context.getString(R.string.lbl_payment_reminder, ((PaymentReminderItem) viewModel).getLockedCount()));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPlans(context);
                    }
                });
                break;
            case 7:
                LinearLayout courses = list(view, context.getString(R.string.lbl_your_courses));
                for (final CourseViewModel course : ((ActiveCourseViewModel) viewModel).getCourses()) {
                    // Each course line shows its progress and opens the course's product together
                    // with its category and catalogue ids.
                    addItem(courses, course.getProductName(), context.getString(R.string.lbl_course_progress, course.getProgress()), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openProduct(context, course.getProductId(), course.getCategoryId(), course.getCatalogueId());
                        }
                    });
                }
                break;
            // Other types are left exactly as inflated.
            default:
                break;
        }
    }

    /**
     * Resets a section row: sets its title, hides See All and empties the item container, so a
     * recycled row never keeps lines from an earlier bind.
     */
    private static LinearLayout list(View row, String title) {
        ((TextView) row.findViewById(R.id.tvRowTitle)).setText(title);
        row.findViewById(R.id.tvSeeAll).setVisibility(View.GONE);
        LinearLayout list = (LinearLayout) row.findViewById(R.id.llRowItems);
        list.removeAllViews();
        return list;
    }

    static View addItem(LinearLayout list, String name, String info, View.OnClickListener listener) {
        // Inflated with the container as parent for layout params but not attached; addView
        // attaches it.
        View item = LayoutInflater.from(list.getContext()).inflate(R.layout.row_catalogue_product, list, false);
        ((TextView) item.findViewById(R.id.tvItemName)).setText(name);
        ((TextView) item.findViewById(R.id.tvItemInfo)).setText(info);
        // A null listener leaves the line with no click action.
        item.setOnClickListener(listener);
        list.addView(item);
        return item;
    }

    /** A product line (name, then its progress or "Locked"); tapping it opens the product. */
    static void addProduct(LinearLayout list, final ProductViewModel product) {
        final Context context = list.getContext();
        // Locked products show the locked label instead of progress, but still open when tapped.
        addItem(list, product.getProductName(), product.isLocked() ? context.getString(R.string.lbl_locked)
                : context.getString(R.string.lbl_course_progress, product.getProgress()), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProduct(context, product.getProductId(), product.getCategoryId(), product.getCatalogueId());
            }
        });
    }

    static void openProduct(Context context, int productId, int categoryId, int catalogueId) {
        // The selection is stored in CatalogueManager before ScrHome starts; the intent itself
        // carries no extras.
        CatalogueManager.getInstance().saveProductSelection(productId, categoryId, catalogueId);
        context.startActivity(new Intent(context, ScrHome.class));
    }

    /** The plans screen for a catalogue subscription. */
    static void openPlans(Context context) {
        // Passes its choice only as intent extras and, unlike the other openers, saves no
        // selection.
        Intent intent = new Intent(context, ScrMyPlan.class);
        intent.putExtra("screenType", 2);
        intent.putExtra("EXTRA_IS_CATALAGUE_SUBSCRIPTION", true);
        context.startActivity(intent);
    }

    /** "See all" of the given type for the category or catalogue (the other one -1). */
    static void openSeeAll(Context context, int type, int categoryId, int catalogueId) {
        // Product id is -1 and only one of the other two is set. For example, a category row saves
        // (-1, categoryId, -1) and a premium catalogue saves (-1, -1, catalogueId).
        CatalogueManager.getInstance().saveProductSelection(-1, categoryId, catalogueId);
        // Only the type travels in the intent; the ids go through CatalogueManager.
        context.startActivity(new Intent(context, ScrSeeAll.class).putExtra(ScrSeeAll.DATA_TYPE_KEY, type));
    }
}
