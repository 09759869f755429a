/*
 * Shows the image files from the sent and received media folders in a grid of thumbnails, newest
 * first. A tap checks the file's size and then opens the preview at that image. onCreateView fills
 * the paths field once, and both the grid adapter and the click handler read it, so a grid
 * position always indexes the same list. The static helpers listMedia and checkSize take their
 * inputs as arguments, and checkSize requires its fragment's host to be a ScrCollection.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * The chat images kept on the device (sent and received), newest first; a tap opens the preview.
 */
public class ImagesFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ArrayList<String> paths = new ArrayList<>();

    public static ImagesFragment newInstance() {
        return new ImagesFragment();
    }

    /** The files of one media type, sent and received, newest first. */
    static ArrayList<String> listMedia(StoragePaths.MediaType type) {
        ArrayList<File> files = new ArrayList<>();
        for (StoragePaths.Direction direction : StoragePaths.Direction.values()) {
            File[] found = new File(StoragePaths.getFilePath(direction, type, "")).listFiles();
            // listFiles returns null when the path is not a readable directory, so a missing
            // folder simply adds nothing.
            if (found != null) {
                files.addAll(Arrays.asList(found));
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b before a sorts by modification time in descending order. For
                // example, files modified at 200 and 100 come out in the order 200, 100.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            // Entries that are not plain files, such as subfolders, are dropped after sorting, so
            // only files become paths.
            if (file.isFile()) {
                paths.add(file.getPath());
            }
        }
        return paths;
    }

    /** False, with the dialog of the host, when the file is over the media size limit. */
    static boolean checkSize(BaseFragment fragment, String path) {
        // File.length() returns 0 for a missing file, so a missing file passes the check. A
        // too-large file shows the host's dialog and returns false, and the cast requires the host
        // to be a ScrCollection.
        if (new File(path).length() > ImageUtils.MAX_MEDIA_SIZE_BYTES) {
            ((ScrCollection) fragment.getActivity()).showFileTooLargeDialog();
            return false;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_images, container, false);
        final int size = getResources().getDimensionPixelSize(android.R.dimen.thumbnail_width);
        paths = listMedia(StoragePaths.MediaType.IMAGE);
        GridView grid = (GridView) view.findViewById(R.id.gvImages);
        TextView emptyView = (TextView) view.findViewById(R.id.tvEmpty);
        emptyView.setText(R.string.msg_no_images);
        grid.setEmptyView(emptyView);
        grid.setAdapter(new ArrayAdapter<String>(getActivity(), 0, paths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled views are reused. Each bind decodes a bitmap sampled down to the square
                // thumbnail size taken from the platform dimension, rather than the full-size
                // image.
                ImageView imageView = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                imageView.setLayoutParams(new GridView.LayoutParams(size, size));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageBitmap(ImageUtils.decodeSampledBitmap(getItem(position), size, size));
                return imageView;
            }
        });
        grid.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (checkSize(this, paths.get(position))) {
            Intent intent = new Intent(getActivity(), ScrImagePreview.class);
            // The preview gets the whole list plus the tapped position, where the chat screen
            // passes a one-element list.
            intent.putStringArrayListExtra("EXTRA_IMAGES_PATHS_LIST", paths);
            intent.putExtra("EXTRA_POSITION", position);
            startActivity(intent);
        }
    }
}
