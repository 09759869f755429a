/*
 * Shows a full-screen, swipeable pager of local images, taking the file paths from
 * EXTRA_IMAGES_PATHS_LIST and the starting page from EXTRA_POSITION. Each page decodes its file
 * scaled toward the screen size into a zoomable PhotoView.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.ui.utils.CustomViewPager;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.UiUtils;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class ScrImagePreview extends BaseActivity {
    private ImagePagerAdapter imageAdapter;
    private CustomViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scr_image_preview);

        setupViewPager();
    }

    private void setupViewPager() {
        Intent intent = getIntent();

        // Without extras the start page is 0 and the path list stays null, so the pager has no
        // pages.
        int position = 0;
        ArrayList<String> imagePaths = null;

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            position = bundle.getInt("EXTRA_POSITION");
            imagePaths = bundle.getStringArrayList("EXTRA_IMAGES_PATHS_LIST");
        }

        viewPager = (CustomViewPager) findViewById(R.id.vpImagePreview);

        imageAdapter = new ImagePagerAdapter(imagePaths);

        viewPager.setAdapter(imageAdapter);

        // The page index comes from the extras and is not checked against the list size here.
        viewPager.setCurrentItem(position);
    }

    /**
     * Each page view also serves as its own page key, so destroyItem removes exactly the view that
     * instantiateItem added.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private ArrayList<String> imagePaths;

        public ImagePagerAdapter(ArrayList<String> imagePaths) {
            this.imagePaths = imagePaths;
        }

        @Override
        public int getCount() {
            // A null list means zero pages rather than an error.
            return imagePaths == null ? 0 : imagePaths.size();
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            PhotoView imageView = new PhotoView(view.getContext());

            if (imagePaths == null) {
                imageView = null;
            } else {
                String filePath = imagePaths.get(position);

                Point screenPoint = UiUtils.getScreenSize();

                // The bitmap is decoded toward the screen size instead of the file's full
                // resolution.
                Bitmap bitmap = ImageUtils.decodeSampledBitmap(filePath, screenPoint.x, screenPoint.y);

                if (bitmap != null) {

                    imageView.setImageBitmap(bitmap);

                    view.addView(imageView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
                } else {
                    // When the file cannot be decoded, a toast is shown and the view is not added
                    // to the pager.
                    UiUtils.showToastByIdWithGravity(R.string.msg_file_does_not_exist, Toast.LENGTH_SHORT, Gravity.CENTER);
                }
            }
            return imageView;
        }
    }
}
