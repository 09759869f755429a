// Stand-in for the AWS Mobile SDK (aws-android-sdk-s3, not served): the states of a transfer.
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    /**
     * Only four states here; the SDK's TransferState also has others, such as WAITING and PAUSED.
     */
    IN_PROGRESS, COMPLETED, CANCELED, FAILED
}
