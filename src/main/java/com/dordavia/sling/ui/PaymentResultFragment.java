/*
 * Shows one of three result messages, chosen by the EXTRA_PAYMENT_STATUS argument, and finishes
 * the host activity when Done is tapped. The arguments must be set, since they are read without a
 * null check.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.controller.PaymentManager.PaymentStatus;

/**
 * The outcome of a payment (arguments: the Bundle of event 229 or 230); Done closes the plans screen.
 */
public class PaymentResultFragment extends Fragment implements View.OnClickListener {

    /**
     * The status argument is used as an index here, so this array must list its messages in the
     * declaration order of PaymentStatus. A missing argument falls back to the ordinal of FAILED.
     */
    private static final int[] MESSAGES = {R.string.msg_payment_success, R.string.msg_payment_pending, R.string.msg_payment_failed};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_payment_result, container, false);
        int status = getArguments().getInt("EXTRA_PAYMENT_STATUS", PaymentStatus.FAILED.ordinal());
        ((TextView) view.findViewById(R.id.tvPaymentResult)).setText(MESSAGES[status]);
        view.findViewById(R.id.btnPaymentDone).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        getActivity().finish();
    }
}
