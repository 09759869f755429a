// Stand-in for the AWS Mobile SDK S3 TransferUtility (aws-android-sdk-s3, not served): a local
// folder <app files>/s3/<bucket> plays each bucket. Uploads and downloads copy the file on a
// background thread and report IN_PROGRESS, then COMPLETED or FAILED, on the main thread.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.dordavia.sling.UtterApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransferUtility {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static int nextId = 1;

    private final HashMap<Integer, TransferObserver> observers = new HashMap<>();

    /**
     * The context is ignored in this stub; the SDK's TransferUtility is also built with an S3
     * client.
     */
    public TransferUtility(Context context) {
    }

    /** <app files>/s3 of the running app (each Robolectric test starts a new app, so not cached). */
    private static File bucketsFolder() {
        return new File(UtterApp.appContext.getFilesDir(), "s3");
    }

    public TransferObserver upload(String bucket, String key, File file) {
        return start(file, new File(new File(bucketsFolder(), bucket), key), file);
    }

    public TransferObserver download(String bucket, String key, File file) {
        return start(new File(new File(bucketsFolder(), bucket), key), file, file);
    }

    public synchronized TransferObserver getTransferById(int id) {
        return observers.get(id);
    }

    private synchronized TransferObserver start(final File from, final File to, File localFile) {
        final TransferObserver observer = new TransferObserver(nextId++, localFile.getAbsolutePath());
        observers.put(observer.getId(), observer);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                observer.changeState(TransferState.IN_PROGRESS, 0);
                try {
                    copy(from, to);
                    observer.changeState(TransferState.COMPLETED, to.length());
                } catch (IOException e) {
                    observer.changeState(TransferState.FAILED, 0);
                }
            }
        });
        return observer;
    }

    private static void copy(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
