/*
 * Holds an immutable pair set in the constructor: whether the row is locked and how many topics
 * unlock it. Nothing here computes either value.
 */
package com.dordavia.sling.model.catalogue;

/**
 * The "talk to an expert" row; locked until the user has finished enough topics.
 */
public class HelpItem {
    private final boolean locked;
    private final int unlockCount;

    public HelpItem(boolean locked, int unlockCount) {
        this.locked = locked;
        this.unlockCount = unlockCount;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getUnlockCount() {
        return unlockCount;
    }
}
