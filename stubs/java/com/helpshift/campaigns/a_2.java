// Stand-in for Helpshift Campaigns (com.helpshift.campaigns.Campaigns under its obfuscated name):
// d() is getCountOfUnreadMessages(). No Helpshift service here: zero unread.
package com.helpshift.campaigns;

public final class a_2 {

    private a_2() {
    }

    public static int d() {
        return 0;
    }
}
