/*
 * Stores three catalogues, one free, one premium and one all-paid, each with one category and one
 * product. It then reads the product's lock state for different pairs of flags. The free product
 * stays open, the premium one stays locked while the last flag is false, and the all-paid one
 * opens once both flags are true.
 */
package com.dordavia.sling.livechat;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CatalogueManagerTest {

    @Test
    public void paidAndPremiumCataloguesAreLockedUntilSubscribed() {
        // The lenient parse accepts the unquoted keys; the two trailing nulls are passed straight
        // to store.
        CatalogueManager.store("catalogue", JsonParser.parseString("["
                + "{catalogueId:1, isPremiumCatalogue:0, isAllPaid:0, categories:[{categoryId:11, products:[{productId:101}]}]},"
                + "{catalogueId:2, isPremiumCatalogue:1, isAllPaid:0, categories:[{categoryId:21, products:[{productId:201}]}]},"
                + "{catalogueId:3, isPremiumCatalogue:0, isAllPaid:1, categories:[{categoryId:31, products:[{productId:301}]}]}]").getAsJsonArray(), null, null);
        CatalogueManager manager = CatalogueManager.getInstance();

        assertFalse(manager.getProductViewModels(1, 11, true, false).get(0).isLocked());
        assertTrue(manager.getProductViewModels(2, 21, true, false).get(0).isLocked());
        assertTrue(manager.getProductViewModels(3, 31, false, false).get(0).isLocked());
        assertFalse(manager.getProductViewModels(2, 21, true, true).get(0).isLocked());
        assertFalse(manager.getProductViewModels(3, 31, true, true).get(0).isLocked());
        // the list shows premium catalogues first
        assertEquals(2, manager.getCatalogueViewModels().get(0).getCatalogueId());
    }
}
