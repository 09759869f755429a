/*
 * Looks up rows of the country table through the inherited db and maps them to Country objects.
 * getCountries binds the same ISO codes to two name-ordered queries: the first returns the
 * supported countries and the second returns all others. Both results go into one list, so
 * supported countries come first.
 */
package com.dordavia.sling.dao;

import android.database.Cursor;

import com.dordavia.sling.model.Country;
import com.dordavia.sling.model.SupportedCountry;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;

public class CountryDao extends BaseDao {

    /**
     * Created once when the class loads; getInstance always returns this same object.
     */
    private static CountryDao instance = new CountryDao();

    public static CountryDao getInstance() {
        return instance;
    }

    private static Country fromCursor(Cursor cursor){
        return new Country(
                cursor.getString(cursor.getColumnIndex("isoCode")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("callingCode")),
                cursor.getString(cursor.getColumnIndex("mobileNumberFormat")),
                cursor.getString(cursor.getColumnIndex("currencySymbol"))
        );
    }
    
    /**
     * Returns the first country whose isoCode equals the bound code, or null when none matches or
     * the cursor is null.
     */
    public Country getCountryByCode(String code){
        
        Cursor cursor = db.query(true, "country",
                null, "? = isoCode",
                new String[]{code}, null, null, null, null);
        
        Country country = null;
        if(cursor != null){
            if(cursor.moveToFirst())
                country = fromCursor(cursor);

            cursor.close();
        }
        
            return country;
    }
    
    public ArrayList<Country> getCountries(ArrayList<SupportedCountry> supportedCountries){

        ArrayList<Country> countryArrayList = new ArrayList<Country>();

        // For three supported countries, the loop builds "?, ?, ?, " and three arguments. The trim
        // then removes the trailing comma and space, leaving "?, ?, ?".
        String placeholders = "";
        ArrayList<String> codeArgs = new ArrayList<String>();
        if(supportedCountries != null && !supportedCountries.isEmpty()){

            int numberOfSupportedCountries = supportedCountries.size();
            for(int i=0; i<numberOfSupportedCountries; i++) {
                placeholders += "?, ";
                codeArgs.add(String.valueOf(supportedCountries.get(i).getCountryCode()));
            }

            if(placeholders.length() >= 2)
                placeholders = placeholders.substring(0, placeholders.length() - 2);

        }
        String[] selectionArgs = codeArgs.isEmpty() ? null : codeArgs.toArray(new String[codeArgs.size()]);

        String selectionCodes = "";
        if(!StringUtils.isEmpty(placeholders))
            selectionCodes = " where isoCode in ( " + placeholders + " )";

        /*Query for supported countries*/
        if(!StringUtils.isEmpty(selectionCodes)){
            String countriesQuery = "select * from country" +
                    selectionCodes + " order by name ;";

            Cursor cursor = db.rawQuery(countriesQuery, selectionArgs);

            if(cursor != null){
                if(cursor.moveToFirst()){
                    do{
                        Country country = fromCursor(cursor);
                        countryArrayList.add(country);
                    }while(cursor.moveToNext()) ;
                }
                cursor.close();
            }
        }


        // With a null or empty supported list, the first query is skipped, selectionCodes stays
        // empty and selectionArgs is null. This second query then returns every country ordered by
        // name.
        if(!StringUtils.isEmpty(placeholders))
            selectionCodes = " where isoCode not in ( " + placeholders + " )";

        /*Query for other countries*/
        String countriesQuery = "select * from country" +
                selectionCodes + " order by name ;";

        Cursor cursor = db.rawQuery(countriesQuery, selectionArgs);

        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    countryArrayList.add(fromCursor(cursor));
                }while(cursor.moveToNext()) ;
            }
            cursor.close();
        }

        return countryArrayList;
    }

}
