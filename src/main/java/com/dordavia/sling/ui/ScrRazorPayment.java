/*
 * Runs a Razorpay checkout for an order passed in the launch extras and hands the outcome back to
 * the caller through setResult. onCreate builds the checkout options and opens the checkout. The
 * options are an INR amount, a product or premium-upgrade description, prefilled email and
 * contact, order and user notes, and a theme colour. Razorpay then calls onPaymentSuccess or
 * onPaymentError. Each of these returns the stored amount and order id with a PaymentStatus
 * ordinal and then finishes.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.os.Bundle;

import com.common.framework.logging.Logger;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.livechat.CatalogueManager;
import com.dordavia.sling.controller.PaymentManager;
import com.dordavia.sling.livechat.PlanRepository;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import org.json.JSONObject;

public class ScrRazorPayment extends BaseActivity implements PaymentResultListener {

	public static String LOG_TAG = "ScrRazorPayment";
	private String amount;
	private String orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Checkout co = new Checkout();
		co.setImage(R.mipmap.ic_launcher);

		Bundle bundle = getIntent().getExtras();

		orderId = bundle.getString("EXTRA_ORDER_ID");
		amount = bundle.getString("EXTRA_AMOUNT");
		String email = bundle.getString("EXTRA_EMAIL_ID");
		String contact = bundle.getString("EXTRA_CONTACT");
		bundle.getInt("EXTRA_PAYMENT_METHOD");

		try {
			JSONObject options = new JSONObject();

			options.put("name", getString(com.razorpay.R.string.app_name));
			options.put("description", orderId);
			options.put("currency", "INR");
			// The amount string is passed through exactly as it was received in EXTRA_AMOUNT.
			options.put("amount", amount);

			// The description comes from the premium-upgrade label if that applies. Otherwise it
			// comes from the product whose id is saved under CURRENT_PRODUCT_ID, and failing that
			// it is an empty string.
			if (PlanRepository.getInstance().isPremiumUpgrade()) {
				options.put("description", getString(R.string.lbl_upgrade_to_premium_sentence_case));
			} else {
				Product product = CatalogueManager.getInstance().getProduct(Preferences.getInstance().getInt("CURRENT_PRODUCT_ID", -1));
				if (product != null) {
					options.put("description", product.getProductName());
				} else {
					options.put("description", "");
				}
			}

			JSONObject preFill = new JSONObject();
			// A null or empty email or contact is sent as an empty string.
			preFill.put("email" , !StringUtils.isNotEmpty(email)?"":email);
			preFill.put("contact" , !StringUtils.isNotEmpty(contact)?"":contact);

			options.put("prefill" , preFill);


			JSONObject notes = new JSONObject();
			notes.put("utterOrderId" , orderId);
			String userId = UserManager.getInstance().getSelfUserName();
			if(StringUtils.isNotEmpty(userId)){
				notes.put("utterUserId" , userId);
			}

			options.put("notes", notes);

			// Set theme color
			JSONObject theme = new JSONObject();
			// Masking with 0xffffff drops the alpha byte, so for example 0xFF3F51B5 gives
			// "#3f51b5".
			theme.put("color","#" + Integer.toHexString(getResources().getColor(R.color.primary) & 0xffffff));
			options.put("theme", theme);
			co.open(this, options);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(3, LOG_TAG, e.getMessage());
			UiUtils.showToastById(R.string.error_occurred, 0);
			finish();
		}
	}

	@Override
	public void onPaymentSuccess(String s) {
		Intent intent = new Intent();
		intent.putExtra("EXTRA_AMOUNT", amount);
		intent.putExtra("EXTRA_ORDER_ID", orderId);
		// The transaction id from Razorpay goes back to the caller as EXTRA_TXN_ID.
		intent.putExtra("EXTRA_PAYMENT_STATUS", PaymentManager.PaymentStatus.SUCCESS.ordinal());
		intent.putExtra("EXTRA_TXN_ID", s);
		setResult(RESULT_OK, intent);
		finish();

	}

	@Override
	public void onPaymentError(int i, String s) {
		Intent intent = new Intent();
		intent.putExtra("EXTRA_AMOUNT", amount);
		intent.putExtra("EXTRA_ORDER_ID", orderId);
		// Error code 0 is reported as PENDING and every other code as FAILED. The result code is
		// RESULT_OK either way, so callers must read EXTRA_PAYMENT_STATUS.
		intent.putExtra("EXTRA_PAYMENT_STATUS", i==0?PaymentManager.PaymentStatus.PENDING.ordinal():PaymentManager.PaymentStatus.FAILED.ordinal());
		setResult(RESULT_OK, intent);
		finish();
	}
}
