/*
 * The locked count is fixed in the constructor and never checked, so zero or negative values pass
 * through unchanged.
 */
package com.dordavia.sling.model.catalogue;

/**
 * The payment reminder row: the number of courses that stay locked until the user pays.
 */
public class PaymentReminderItem {
    private final int lockedCount;

    public PaymentReminderItem(int lockedCount) {
        this.lockedCount = lockedCount;
    }

    public int getLockedCount() {
        return lockedCount;
    }
}
