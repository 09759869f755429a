/*
 * Reads a coupon code, builds a PaymentProcessor from it and the plan id in the fragment's
 * arguments, and starts a coupon payment through ChatClient. Only a refusal to start the payment
 * is reported here.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.livechat.ChatClient;
import com.dordavia.sling.payment.PaymentProcessor;
import com.dordavia.sling.util.UiUtils;

/**
 * Pays for the plan (EXTRA_PLAN_ID) with a coupon code; the result comes as for any payment.
 */
public class CouponCodeFragment extends Fragment implements View.OnClickListener {

    /**
     * The arguments key for the plan id; the fragment must have arguments by the time Apply is
     * tapped, because onClick reads them directly.
     */
    public static String EXTRA_PLAN_ID = "EXTRA_PLAN_ID";

    private EditText codeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_coupon_code, container, false);
        codeView = (EditText) view.findViewById(R.id.etCouponCode);
        view.findViewById(R.id.btnApplyCoupon).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Surrounding spaces are dropped, so a code made only of spaces counts as empty.
        String code = codeView.getText().toString().trim();
        if (code.isEmpty()) {
            codeView.setError(getString(R.string.err_enter_code));
            return;
        }
        PaymentProcessor coupon = new PaymentProcessor(code, getArguments().getString(EXTRA_PLAN_ID));
        // A false return shows a generic error toast; the payment's own result is delivered
        // elsewhere.
        if (!ChatClient.getInstance().startPayment(ChatClient.PAYMENT_METHOD_COUPON, coupon, getActivity())) {
            UiUtils.showToastById(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
        }
    }
}
