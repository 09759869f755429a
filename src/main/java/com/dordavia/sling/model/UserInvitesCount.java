/*
 * Holds a single invite count, which is zero unless set by reflection, with one getter.
 */
package com.dordavia.sling.model;

public class UserInvitesCount {

    private int userInvitesCount;

    public int getUserInvitesCount() {
        return userInvitesCount;
    }
}
