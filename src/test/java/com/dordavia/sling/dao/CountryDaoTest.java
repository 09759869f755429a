/*
 * Checks that the country list puts the supported codes first, BD before IN even though the input
 * lists IN first, and sorts the remaining countries by name. It also checks the flag lookup: a
 * country without its own drawable falls back to flag_default.
 */
package com.dordavia.sling.dao;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.model.Country;
import com.dordavia.sling.model.SupportedCountries;
import com.dordavia.sling.util.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CountryDaoTest {

    @Test
    public void supportedCountriesComeFirstThenTheRestByName() {
        SupportedCountries supported = JsonUtils.fromJson(
                "{\"supportedCountryList\":[{\"countryCode\":\"IN\"},{\"countryCode\":\"BD\"}]}", SupportedCountries.class);

        // With the parsed list, getCountries must return every country, as many as
        // getCountries(null) returns, only reordered.
        ArrayList<Country> countries = CountryDao.getInstance().getCountries(supported.getSupportedCountryList());

        assertEquals(CountryDao.getInstance().getCountries(null).size(), countries.size());
        assertEquals("BD", countries.get(0).getISOCode());
        assertEquals("IN", countries.get(1).getISOCode());
        // Starting at 3 compares entries from index 2 onward, so the step from the supported
        // entries to the name-sorted rest is not checked.
        for (int i = 3; i < countries.size(); i++) {
            assertTrue(countries.get(i - 1).getName().compareTo(countries.get(i).getName()) < 0);
        }
        assertEquals(R.drawable.flag_bd, countries.get(0).getFlagResId());
        assertEquals(R.drawable.flag_default, CountryDao.getInstance().getCountryByCode("US").getFlagResId());
    }
}
