/*
 * Shows the live-sessions list by putting a ChatListFragment in the container under the
 * live-sessions title.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.sling.bd.R;

public class ScrChats extends BaseNavigationActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_chats);
        setTitle(getString(R.string.live_sessions));
        replaceFragment(new ChatListFragment(), R.id.flContainer);
    }

}
