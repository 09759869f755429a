/*
 * Binds payment options to rows that each show a title, a payment icon and the same offer text,
 * and all rows share one click listener. The listener tells rows apart by view id, since each bind
 * sets the row's id to its item's payment method id. The items list is kept by reference, so the
 * owner must call a notify method after changing it.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.model.payment.PaymentItem;
import com.dordavia.sling.util.UiUtils;

import java.util.ArrayList;

/**
 * The payment options; each row carries its payment method id as view id for the click listener.
 */
public class PaymentItemsAdapter extends RecyclerView.Adapter<PaymentItemsAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<PaymentItem> items;
    private final String offer;
    private final View.OnClickListener listener;

    public PaymentItemsAdapter(Context context, ArrayList<PaymentItem> items, String offer, View.OnClickListener listener) {
        this.context = context;
        this.items = items;
        this.offer = offer;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_payment_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PaymentItem item = items.get(position);
        // The id is set on every bind because holders are recycled, so a reused row takes the id
        // of its new item.
        holder.itemView.setId(item.getPaymentMethodId());
        holder.itemView.setOnClickListener(listener);
        holder.titleView.setText(item.getTitle());
        holder.titleView.setCompoundDrawablesWithIntrinsicBounds(UiUtils.getPaymentIcon(item.getPaymentMethod()), 0, 0, 0);
        // One offer string is passed to every row rather than one per item.
        UiUtils.setTextOrHide(offer, holder.offerView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;
        final TextView offerView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvPaymentTitle);
            offerView = (TextView) itemView.findViewById(R.id.tvPaymentOffer);
        }
    }
}
