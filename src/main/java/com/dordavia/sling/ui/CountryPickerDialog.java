/*
 * Shows LoginController's countries as "name (calling code)" rows and stores the tapped row's
 * index as the selected country before closing. Row positions match the country list because the
 * labels are built in list order.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.model.Country;

import java.util.ArrayList;

/**
 * Lists the countries of LoginController; picking one makes it the selected country and closes
 * the dialog.
 */
public class CountryPickerDialog extends Dialog {

    public CountryPickerDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_country_picker);
        ArrayList<String> names = new ArrayList<>();
        for (Country country : LoginController.getInstance().getCountries()) {
            // Each label is the country name followed by its calling code in brackets.
            names.add(country.getName() + " (" + country.getCallingCode() + ")");
        }
        ListView countryList = (ListView) findViewById(R.id.lvCountries);
        countryList.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored unchanged, so it points to the right country only while
                // LoginController's list keeps the order it had when the dialog was built.
                LoginController.getInstance().setSelectedCountryIndex(position);
                dismiss();
            }
        });
    }
}
