/*
 * Shows a picked photo or video with a caption box and, on send, writes the file to be sent and
 * returns its path to the caller. onCreate reads the extras, then calls showPreview, which
 * subclasses may replace. onClick writes from imagePath to outputPath, through writeJpeg for a
 * photo or copy for a video. A failed write ends the screen with RESULT_CANCELED; a good one ends
 * it with RESULT_OK, the output path, the video flag and the trimmed caption.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shows picked media with a caption field. Send writes the copy to be sent (a photo scaled to at
 * most 1280 px as JPEG, a video as it is) to EXTRA_COMPRESSED_IMAGE_PATH and returns it in
 * EXTRA_IMAGE_PATH with EXTRA_IS_VIDEO and EXTRA_CAPTION.
 */
public class ScrAddCaption extends BaseActivity {

    /**
     * Longest side a sent photo may have after subsampling; decode keeps halving the image until
     * it fits.
     */
    private static final int MAX_SIDE_PX = 1280;

    protected String imagePath;
    private String outputPath;
    private boolean isVideo;
    private ImageView imageView;
    private EditText captionInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_add_caption);
        imageView = findViewById(R.id.ivCaptionImage);
        captionInput = findViewById(R.id.etCaption);
        findViewById(R.id.ivSendCaption).setOnClickListener(this);
        Bundle extras = getIntent().getExtras();
        imagePath = extras.getString("EXTRA_IMAGE_PATH");
        isVideo = extras.getBoolean("EXTRA_IS_VIDEO", false);
        // Without EXTRA_COMPRESSED_IMAGE_PATH the output is the source itself, so a photo is
        // rewritten in place and a video copy is skipped.
        outputPath = extras.getString("EXTRA_COMPRESSED_IMAGE_PATH", imagePath);
        showPreview();
    }

    protected void showPreview() {
        // Videos get no preview here; the image view keeps what the layout gives it.
        if (!isVideo) {
            imageView.setImageBitmap(decode(imagePath));
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() != R.id.ivSendCaption) {
            return;
        }
        try {
            if (isVideo) {
                copy(imagePath, outputPath);
            } else {
                writeJpeg(imagePath, outputPath);
            }
        } catch (IOException e) {
            UiUtils.showToastById(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        result.putExtra("EXTRA_IMAGE_PATH", outputPath);
        result.putExtra("EXTRA_IS_VIDEO", isVideo);
        // The caption is trimmed, so one made only of spaces comes back empty.
        result.putExtra("EXTRA_CAPTION", captionInput.getText().toString().trim());
        setResult(RESULT_OK, result);
        finish();
    }

    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions into options and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits. A 4000 x 3000 photo gives 4000, then
        // 2000, then 1000 ≤ 1280, so it is decoded at sample 4, about 1000 x 750. A file that is
        // not an image leaves the bounds at -1, so the loop does not run.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE_PX) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static void writeJpeg(String from, String to) throws IOException {
        Bitmap bitmap = decode(from);
        // decodeFile gives null for data it cannot read; this becomes an IOException, so onClick
        // takes its failure path.
        if (bitmap == null) {
            throw new IOException("Not an image: " + from);
        }
        // The bitmap is already in memory, so the output may be the file it was read from.
        OutputStream out = new FileOutputStream(to);
        try {
            // Always written as JPEG at quality 80, whatever the source format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            out.close();
        }
    }

    private static void copy(String from, String to) throws IOException {
        // Nothing is copied when both paths name the same file, as the default outputPath makes
        // them.
        if (!new File(from).equals(new File(to))) {
            FileUtils.copy(new FileInputStream(from), to);
        }
    }
}
