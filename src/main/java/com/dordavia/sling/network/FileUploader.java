/*
 * Keeps one lazily built S3 TransferUtility in a process-wide singleton and reads the bucket from
 * AppConfigurationController on every call, so a configuration that arrives later takes effect
 * without rebuilding anything. An upload either starts and returns the observer's id, or is parked
 * in pendingUploads; the no-argument upload() must be called once the configuration exists to
 * start the parked ones. Downloads are never parked. The transfers map is shared state that
 * callers fill and read; this class only holds it.
 */
package com.dordavia.sling.network;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.livechat.AppConfigurationController;
import com.dordavia.sling.model.UtterStorageConfiguration;
import com.dordavia.sling.util.TransferInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Uploads and downloads media to the storage bucket of the remote storage configuration (S3
 * TransferUtility). Uploads asked for before that configuration arrives wait until upload().
 */
public class FileUploader {

    private static FileUploader instance;

    private TransferUtility transferUtility;
    private final HashMap<Integer, TransferInfo> transfers = new HashMap<>();
    private final ArrayList<PendingUpload> pendingUploads = new ArrayList<>();

    public static synchronized FileUploader getInstance() {
        if (instance == null) {
            instance = new FileUploader();
        }
        return instance;
    }

    /**
     * Built on first use with the application context, and kept in the singleton for every later
     * transfer.
     */
    public TransferUtility getTransferUtility() {
        if (transferUtility == null) {
            transferUtility = new TransferUtility(UtterApp.appContext);
        }
        return transferUtility;
    }

    /** Transfers of chat media in progress by transfer id (uploads and downloads). */
    public HashMap<Integer, TransferInfo> getTransfers() {
        // The live map is returned, not a copy, so one caller's puts and removes are seen by every
        // other caller.
        return transfers;
    }

    /** The key prefix of chat media in the bucket. */
    public String getBaseUrl() {
        UtterStorageConfiguration configuration = AppConfigurationController.getInstance().getStorageConfiguration();
        // Without a configuration the prefix is the empty string, so a key built as prefix plus
        // name is just the name.
        return configuration == null ? "" : configuration.getMediaFolder();
    }

    public String getProfilePictureFolder() {
        UtterStorageConfiguration configuration = AppConfigurationController.getInstance().getStorageConfiguration();
        return configuration == null ? "" : configuration.getProfilePictureFolder();
    }

    /** Starts the upload; returns its transfer id, or -1 when it waits for the storage configuration. */
    public int upload(String localPath, String remoteKey, TransferListener listener, Object metadata) {
        UtterStorageConfiguration configuration = AppConfigurationController.getInstance().getStorageConfiguration();
        if (configuration == null) {
            // The listener is kept and attached only when the parked upload starts later; the
            // caller gets -1 now and has no transfer id yet.
            pendingUploads.add(new PendingUpload(localPath, remoteKey, listener));
            return -1;
        }
        TransferObserver observer = getTransferUtility().upload(configuration.getStorageBucket(), remoteKey, new File(localPath));
        observer.setTransferListener(listener);
        return observer.getId();
    }

    /** Starts the uploads that waited for the storage configuration. */
    public void upload() {
        // The list is copied and cleared before the loop because an upload that still finds no
        // configuration adds itself to pendingUploads again; adding to the list being iterated
        // would throw ConcurrentModificationException.
        ArrayList<PendingUpload> waiting = new ArrayList<>(pendingUploads);
        pendingUploads.clear();
        for (PendingUpload pending : waiting) {
            upload(pending.localPath, pending.remoteKey, pending.listener, null);
        }
    }

    /** Starts the download; returns its transfer id, or -1 without a storage configuration. */
    public int download(String remoteKey, String localPath, TransferListener listener) {
        UtterStorageConfiguration configuration = AppConfigurationController.getInstance().getStorageConfiguration();
        if (configuration == null) {
            // Unlike upload, nothing is queued here; the caller must try again once the
            // configuration has arrived.
            return -1;
        }
        TransferObserver observer = getTransferUtility().download(configuration.getStorageBucket(), remoteKey, new File(localPath));
        observer.setTransferListener(listener);
        return observer.getId();
    }

    private static class PendingUpload {
        final String localPath;
        final String remoteKey;
        final TransferListener listener;

        PendingUpload(String localPath, String remoteKey, TransferListener listener) {
            this.localPath = localPath;
            this.remoteKey = remoteKey;
            this.listener = listener;
        }
    }
}
