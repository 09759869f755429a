package com.dordavia.sling.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrCollectionTest {

    @Test
    public void anImageOpensThePreview() throws Exception {
        String path = StoragePaths.getFilePath(StoragePaths.Direction.RECEIVED, StoragePaths.MediaType.IMAGE, "photo.png");
        FileOutputStream out = new FileOutputStream(path);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ScrCollection screen = Robolectric.buildActivity(ScrCollection.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ((GridView) screen.findViewById(R.id.gvImages)).performItemClick(null, 0, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ScrImagePreview.class.getName(), next.getComponent().getClassName());
        assertEquals(path, next.getStringArrayListExtra("EXTRA_IMAGES_PATHS_LIST").get(0));
    }
}
