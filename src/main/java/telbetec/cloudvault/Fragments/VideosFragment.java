/*
 * Runs the video tab of the upload queue on top of UploadQueueFragment. The gallery button calls
 * askForPermission, and setUp wires the list, the menu, the adapter and the prompt texts. The base
 * class then works through the overrides here: startPicker, accepts and picked. Each picked file
 * becomes a FileDetail row in values and an UploadVideoDetails entry in uploadArray through queue.
 * Both lists are static, so every instance of this fragment shares them, and they outlive a
 * recreated view.
 */
package telbetec.cloudvault.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.util.ArrayList;

import telbetec.cloudvault.Adapter.VideoAdapter;
import telbetec.cloudvault.POJO.FileDetail;
import telbetec.cloudvault.POJO.UploadVideoDetails;
import telbetec.cloudvault.R;

/**
 * Videos tab of AddNew: mp4 files from the gallery, queued in uploadArray for Reminder.
 */
public class VideosFragment extends UploadQueueFragment<FileDetail, UploadVideoDetails> {

    /**
     * Rows the VideoAdapter is built over; values() hands this same list to the base class.
     */
    public static ArrayList<FileDetail> values = new ArrayList<FileDetail>();
    public static ArrayList<UploadVideoDetails> uploadArray = new ArrayList<UploadVideoDetails>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_fragment_activity, container, false);
        FloatingActionButton fabGallery = (FloatingActionButton) view.findViewById(R.id.fab_action_video_gallery);
        fabGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForPermission();
            }
        });
        setUp("VIDTOTAL", "VIDAVAIL", (ListView) view.findViewById(R.id.video_listview),
                (FloatingActionMenu) view.findViewById(R.id.fab_menu_videos), new VideoAdapter(getActivity(), values),
                5, "Select video from your default gallery application.", "Are you sure you want to remove this file?");
        return view;
    }

    @Override
    ArrayList<FileDetail> values() {
        return values;
    }

    @Override
    ArrayList<UploadVideoDetails> uploads() {
        return uploadArray;
    }

    @Override
    void startPicker() {
        // The chooser lets the user pick which gallery app answers, and the result comes back
        // under request code PICK_FROM_GALLERY.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        startActivityForResult(Intent.createChooser(intent, "Select Video"), PICK_FROM_GALLERY);
    }

    @Override
    boolean accepts(String mimeType) {
        // Only mp4 passes, in any letter case: "VIDEO/MP4" is accepted, while "video/3gpp" and a
        // null type are not.
        return mimeType != null && mimeType.equalsIgnoreCase("video/mp4");
    }

    @Override
    void picked(String path, String name, String mimeType, long length) {
        FileDetail fd = new FileDetail();
        fd.setUri(path);
        fd.setName(name);
        // The row gets the size text from MusicFragment.getFileSize on the byte length, and the
        // raw length is still passed on to queue.
        fd.setSize(MusicFragment.getFileSize(length));
        // The millisecond prefix gives two picks of one file different upload names.
        queue(fd, new UploadVideoDetails(), "Video", path, System.currentTimeMillis() + "_" + new File(path).getName(), length);
    }
}
