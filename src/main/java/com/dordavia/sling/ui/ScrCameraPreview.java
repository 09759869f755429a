/*
 * Reuses the caption screen but fills it from the camera. The parent's onCreate calls showPreview,
 * so this override starts the camera app, which writes into imagePath. Only a RESULT_OK return
 * runs the parent's decode and preview; any other result cancels the screen.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Takes a photo with the camera app into EXTRA_IMAGE_PATH, then shows it with a caption field
 * (as ScrAddCaption) before it is sent.
 */
public class ScrCameraPreview extends ScrAddCaption {

    @Override
    protected void showPreview() {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // imagePath is passed as a FileProvider content URI, and the flag grants the camera app
        // write access to it.
        camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.dordavia.sling.bd.fileprovider", new File(imagePath)));
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(camera, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The parent's version, which decodes and shows the photo just taken.
            super.showPreview();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
