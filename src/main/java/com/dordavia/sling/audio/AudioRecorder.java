/*
 * Drives one MediaRecorder at a time through the singleton. startRecording picks a new file in the
 * sent audio folder, configures the recorder and starts it. stopRecording stops and releases it
 * and hands back the file path. recorder doubles as the recording flag, because both a failed
 * start and a finished stop leave it null. getPathFromUri does not touch that state.
 */
package com.dordavia.sling.audio;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;

import com.common.framework.logging.Logger;
import com.dordavia.sling.util.StoragePaths;

import java.io.IOException;

/**
 * Records voice notes from the microphone (AAC in an .m4a file of the sent audio folder).
 */
public class AudioRecorder {

    private static final String TAG = "AudioRecorder";

    private static AudioRecorder instance;

    private MediaRecorder recorder;
    private String filePath;

    public static synchronized AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    /** highQuality: 44.1 kHz at 128 kbit/s, else 16 kHz at 32 kbit/s. */
    public void startRecording(boolean highQuality) {
        filePath = StoragePaths.getMediaFilePath(StoragePaths.Direction.SENT, StoragePaths.MediaType.AUDIO);
        recorder = new MediaRecorder();
        // MediaRecorder needs this order: source, then output format, then encoder and its
        // settings, with prepare before start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(highQuality ? 44100 : 16000);
        recorder.setAudioEncodingBitRate(highQuality ? 128000 : 32000);
        recorder.setOutputFile(filePath);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Logger.log(6, TAG, "startRecording: " + e);
            // Releasing and clearing the recorder on failure makes a later stopRecording return
            // null rather than a path.
            recorder.release();
            recorder = null;
        }
    }

    /** Stops the recording; returns its file, or null when nothing was recorded. */
    public String stopRecording() {
        // No recording is in progress: either none was started or its start failed.
        if (recorder == null) {
            return null;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() right after start() has no data: the file is unusable.
            Logger.log(5, TAG, "stopRecording: " + e);
            filePath = null;
        }
        recorder.release();
        recorder = null;
        return filePath;
    }

    /** The file path of a picked content or file Uri, "" when it has none. */
    public static String getPathFromUri(Context context, Uri uri) {
        // A file Uri carries its path directly; other Uris go through the content resolver.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Reads the DATA column of the first row. A null cursor, no row or a null value all end in
        // the empty string.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } finally {
                // Closing in finally releases the cursor on the early return as well.
                cursor.close();
            }
        }
        return "";
    }
}
