/*
 * Builds the list once in onCreateView from ImagesFragment.listMedia, keeping paths and display
 * names aligned by index so that a clicked position selects its file. At most one MediaPlayer
 * exists: each tap releases the old one before making a new one, and onPause releases it.
 */
package com.dordavia.sling.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.common.framework.logging.Logger;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.UiUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The chat voice notes kept on the device, newest first; a tap plays one.
 */
public class AudioFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Starts empty, so paths is never null before onCreateView runs.
     */
    private ArrayList<String> paths = new ArrayList<>();
    private MediaPlayer player;

    public static AudioFragment newInstance() {
        return new AudioFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_list, container, false);
        paths = ImagesFragment.listMedia(StoragePaths.MediaType.AUDIO);
        ArrayList<String> names = new ArrayList<>();
        for (String path : paths) {
            // Names are added in the same order as paths, so row n of the list is paths.get(n).
            names.add(StoragePaths.getFileName(path, false));
        }
        ListView list = setUpList(view, R.string.msg_no_audio);
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!ImagesFragment.checkSize(this, paths.get(position))) {
            return;
        }
        // Releasing the previous player first ends the note already playing, so playback never
        // overlaps.
        stop();
        player = new MediaPlayer();
        try {
            player.setDataSource(paths.get(position));
            // prepare() is synchronous, so the file is opened on the main thread before start.
            player.prepare();
            player.start();
        } catch (IOException e) {
            Logger.log(6, "AudioFragment", "Cannot play " + paths.get(position) + ": " + e.getMessage());
            UiUtils.showToastById(R.string.msg_file_does_not_exist, Toast.LENGTH_SHORT);
            // A failed player is released too, leaving player null just as stop() does.
            stop();
        }
    }

    @Override
    public void onPause() {
        // Leaving the screen ends playback; nothing resumes it later.
        stop();
        super.onPause();
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
