/*
 * getValue returns the number given to each constant, not its ordinal.
 */
package com.dordavia.sling.enums;

/**
 * Telco partners that bill through the carrier; the value tags the confirm dialog.
 */
public enum CarrierType {
    Robi(1);

    private final int value;

    CarrierType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
