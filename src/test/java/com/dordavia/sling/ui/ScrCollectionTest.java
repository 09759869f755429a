/*
 * Writes a small PNG where received images are kept, opens the collection screen and taps the
 * first grid image. It then checks that the preview screen gets that file's path and shows a
 * decoded image. Next it deletes the file and builds a second preview from the same intent, which
 * must show no pages and the "file does not exist" toast. Controllers are destroyed in the reverse
 * order of creation.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrCollectionTest {

    @Test
    public void anImageOpensThePreview() throws Exception {
        // The file goes into the received-images location, which the collection screen lists.
        String path = StoragePaths.getFilePath(StoragePaths.Direction.RECEIVED, StoragePaths.MediaType.IMAGE, "photo.png");
        FileOutputStream out = new FileOutputStream(path);
        // A 4 by 4 ARGB bitmap compressed as a PNG gives a file that decodes into a real image.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        // The stream is closed before the screen is built, so the whole file is on disk when the
        // grid reads it.
        out.close();
        ActivityController<ScrCollection> collection = Robolectric.buildActivity(ScrCollection.class).setup();
        ScrCollection screen = collection.get();
        // Idling lets the grid load its files before the first item is tapped.
        shadowOf(Looper.getMainLooper()).idle();

        ((GridView) screen.findViewById(R.id.gvImages)).performItemClick(null, 0, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ScrImagePreview.class.getName(), next.getComponent().getClassName());
        // The preview gets the image path inside a list extra; the tapped image is the first
        // entry.
        assertEquals(path, next.getStringArrayListExtra("EXTRA_IMAGES_PATHS_LIST").get(0));

        ActivityController<ScrImagePreview> preview = Robolectric.buildActivity(ScrImagePreview.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup pager = (ViewGroup) preview.get().findViewById(R.id.vpImagePreview);
        // The pager's first page holds an ImageView with a drawable, so the file was decoded.
        assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());

        new File(path).delete();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode a missing file to null, as Android does
        // The same intent is reused, so this preview asks for the path that was just deleted.
        ActivityController<ScrImagePreview> missing = Robolectric.buildActivity(ScrImagePreview.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A file that does not decode gives no page at all in the pager.
        assertEquals(0, ((ViewGroup) missing.get().findViewById(R.id.vpImagePreview)).getChildCount());
        assertEquals(screen.getString(R.string.msg_file_does_not_exist), ShadowToast.getTextOfLatestToast());
        missing.pause().stop().destroy();
        preview.pause().stop().destroy();
        collection.pause().stop().destroy();
    }
}
