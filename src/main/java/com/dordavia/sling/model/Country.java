/*
 * Holds a country's codes, number format and currency symbol as stored, and looks up its flag
 * drawable by name.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.bd.R;

/**
 * A row of the country table.
 */
public class Country {

    private String isoCode;
    private String name;
    private String callingCode;
    private String mobileNumberFormat;
    private String currencySymbol;

    /**
     * All arguments are strings, so their order must be kept: ISO code, name, calling code, number
     * format, currency symbol.
     */
    public Country(String isoCode, String name, String callingCode, String mobileNumberFormat, String currencySymbol) {
        this.isoCode = isoCode;
        this.name = name;
        this.callingCode = callingCode;
        this.mobileNumberFormat = mobileNumberFormat;
        this.currencySymbol = currencySymbol;
    }

    public String getISOCode() {
        return isoCode;
    }

    public String getName() {
        return name;
    }

    public String getCallingCode() {
        return callingCode;
    }

    /** A regular expression that a valid national number matches; blank accepts any. */
    public String getMobileNumberFormat() {
        return mobileNumberFormat;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /** The drawable flag_<iso in lower case>, or flag_default when the app has none for it. */
    public int getFlagResId() {
        // Example: isoCode "BD" looks up flag_bd. getIdentifier returns 0 when no such drawable
        // exists, which selects flag_default. isoCode must be non-null, since toLowerCase is
        // called on it.
        int resId = UtterApp.appContext.getResources().getIdentifier("flag_" + isoCode.toLowerCase(),
                "drawable", UtterApp.appContext.getPackageName());
        return resId != 0 ? resId : R.drawable.flag_default;
    }
}
