/*
 * Shows a certificate in a CertificateFragment built from the intent extras. loadCertificateState
 * reads the lock flag from the extras and the current product id from Preferences, then looks up
 * that product in CatalogueManager so getProduct can return it. The save menu appears only when
 * the certificate is unlocked; choosing it asks the fragment to save and logs an analytics event.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent.AnalyticsEventBuilder;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.livechat.CatalogueManager;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.UiUtils;

public class ScrCertificate extends BaseNavigationActivity {

    /**
     * Intent extra key for the lock flag; a missing value counts as locked.
     */
    public static String LOCKED_EXTRA_KEY = "IS_LOCKED";
    public boolean locked = true;
    Fragment fragment;
    int productId = -1;
    Product product = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_certificate);

        loadCertificateState();

        setTitle(getString(R.string.lbl_certificate_of_completion));
        fragment = new CertificateFragment();
        fragment.setArguments(getIntent().getExtras());
        replaceFragment(fragment, R.id.flContainer);
    }

    /**
     * Finishes with an error toast when there are no extras; the product lookup runs in both
     * branches, with -1 when no extras were given.
     */
    public void loadCertificateState() {
        if (getIntent().getExtras() != null) {
            locked = getIntent().getBooleanExtra(LOCKED_EXTRA_KEY, true);
            productId = Preferences.getInstance().getInt("CURRENT_PRODUCT_ID", -1);
        } else {
            finish();
            UiUtils.showToastById(R.string.error_occurred, Toast.LENGTH_SHORT);
        }
        product = CatalogueManager.getInstance().getProduct(productId);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // locked is set in onCreate before the menu is built, so a locked certificate gets no save
        // item.
        if(!locked) {
            getMenuInflater().inflate(R.menu.save_certificate_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save_certificate:
                ((CertificateFragment)fragment).saveCertificate();
                Analytics.getInstance().trackEvent(new AnalyticsEventBuilder("Certificate",
                        "BTN_CLICKED",
                        getResources().getString(R.string.anl_certificate_download_btn_clicked))
                        .build());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public Product getProduct() {
        return product;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
