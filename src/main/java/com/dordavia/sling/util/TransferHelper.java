/*
 * Looks up a storage transfer by its numeric id through the TransferUtility that FileUploader
 * holds, and returns its TransferObserver for progress and state.
 */
package com.dordavia.sling.util;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.dordavia.sling.network.FileUploader;

/**
 * Access to the storage transfers by id.
 */
public class TransferHelper {

    public static TransferObserver getTransferObserver(int id) {
        return FileUploader.getInstance().getTransferUtility().getTransferById(id);
    }
}
