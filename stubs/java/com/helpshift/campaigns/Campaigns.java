// Stand-in for Helpshift Campaigns (com.helpshift.campaigns.Campaigns).
// No Helpshift service here: zero unread.
package com.helpshift.campaigns;

public final class Campaigns {

    private Campaigns() {
    }

    public static int getCountOfUnreadMessages() {
        return 0;
    }
}
