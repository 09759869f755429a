/*
 * Round-trips one key through SettingsStore: a second putSetting on the same key replaces the
 * value and still succeeds, and after deleteSetting a lookup gives null.
 */
package com.dordavia.sling.dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void settingIsReplacedThenDeleted() {
        SettingsStore store = new SettingsStore();
        assertTrue(store.putSetting("chat_sound", "on"));
        assertTrue(store.putSetting("chat_sound", "off"));
        assertEquals("off", store.getSetting("chat_sound"));

        assertTrue(store.deleteSetting("chat_sound"));
        // Null, not an empty string, marks a missing key.
        assertNull(store.getSetting("chat_sound"));
    }
}
