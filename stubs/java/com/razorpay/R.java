// Stand-in for the Razorpay SDK's resource class: the checkout takes the app's own name.
package com.razorpay;

public final class R {

    public static final class string {
        public static final int app_name = com.dordavia.sling.bd.R.string.app_name;
    }
}
