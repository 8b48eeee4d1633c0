/*
 * Images tab of the upload flow. It adds a camera source to the shared gallery flow of
 * UploadQueueFragment. The clicked button sets camera, and permissions are asked next; startPicker
 * then either opens the camera on a file path from getFilename or opens the image picker. Gallery
 * results go through the base onActivityResult and picked, while camera results come back here and
 * are queued from MEDIA_PATH. getFilename must run before the camera starts, because it sets
 * MEDIA_PATH.
 */
package telbetec.cloudvault.Fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.util.ArrayList;

import telbetec.cloudvault.Adapter.PhotoAdapter;
import telbetec.cloudvault.POJO.ImageDetails;
import telbetec.cloudvault.POJO.UploadImageDetails;
import telbetec.cloudvault.R;

/**
 * Images tab of AddNew: photos from the camera or the gallery, queued in uploadArray for Reminder.
 */
public class ImageFragment extends UploadQueueFragment<ImageDetails, UploadImageDetails> {

    /**
     * Distinct from PICK_FROM_GALLERY (1000), so each onActivityResult handles only its own
     * source.
     */
    public static final int PICK_FROM_CAMERA = 2000;

    /**
     * Static like the other tabs' lists; values is cleared by the base onDestroy.
     */
    public static ArrayList<ImageDetails> values = new ArrayList<ImageDetails>();
    public static ArrayList<UploadImageDetails> uploadArray = new ArrayList<UploadImageDetails>();
    /**
     * Path of the photo being taken, set by getFilename; camera records which button was tapped
     * last.
     */
    String MEDIA_PATH;
    boolean camera;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_fragment_activity, container, false);
        FloatingActionButton fabCamera = (FloatingActionButton) view.findViewById(R.id.fab_action_camera);
        FloatingActionButton fabGallery = (FloatingActionButton) view.findViewById(R.id.fab_action_gallery);
        fabCamera.setOnClickListener(clickListener);
        fabGallery.setOnClickListener(clickListener);
        // IMGTOTAL and IMGAVAIL are the saved storage figures for images; at most 15 images can be
        // queued.
        setUp("IMGTOTAL", "IMGAVAIL", (GridView) view.findViewById(R.id.gridview_images),
                (FloatingActionMenu) view.findViewById(R.id.fab_menu_images), new PhotoAdapter(getActivity(), values),
                15, "Select images from your default gallery application.", "Are you sure you want to remove this picture?");
        return view;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Saved before the permission request, because startPicker may run later, from
            // onRequestPermissionsResult.
            camera = v.getId() == R.id.fab_action_camera;
            // The camera path writes to external storage, so all three permissions are requested
            // for both buttons.
            askForPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        }
    };

    @Override
    ArrayList<ImageDetails> values() {
        return values;
    }

    @Override
    ArrayList<UploadImageDetails> uploads() {
        return uploadArray;
    }

    /**
     * camera true starts the camera on a new file, false the gallery.
     */
    @Override
    void startPicker() {
        if (camera) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the photo to MEDIA_PATH, which the result reads back.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getFilename())));
            startActivityForResult(intent, PICK_FROM_CAMERA);
        } else {
            // The chooser result returns with PICK_FROM_GALLERY and is handled by the base class.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select Image"), PICK_FROM_GALLERY);
        }
    }

    @Override
    boolean accepts(String mimeType) {
        // Only JPEG, PNG and GIF pass; a null or other type, such as image/webp, is refused.
        return mimeType != null && (mimeType.equalsIgnoreCase("image/jpeg")
                || mimeType.equalsIgnoreCase("image/png") || mimeType.equalsIgnoreCase("image/gif"));
    }

    @Override
    void picked(String path, String name, String mimeType, long length) {
        ImageDetails im = new ImageDetails();
        // The type string tells gallery rows from camera rows; they also store their path through
        // different setters.
        im.setType("gallery");
        im.setPaths(new ImageDetails.Image(path));
        // The millisecond prefix makes two picks of one file get different upload names.
        queue(im, new UploadImageDetails(), "Image", path, System.currentTimeMillis() + "_" + new File(path).getName(), length);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs first, so the base class still handles gallery results coming back with request
        // code 1000.
        super.onActivityResult(requestCode, resultCode, data);
        // The returned intent is not read, because the photo was written to MEDIA_PATH; its length
        // comes from the file on disk.
        if (requestCode == PICK_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
            File file = new File(MEDIA_PATH);
            ImageDetails im = new ImageDetails();
            im.setType("camera");
            im.setPath(MEDIA_PATH);
            // Camera files already carry a timestamp in their name.
            queue(im, new UploadImageDetails(), "Image", MEDIA_PATH, file.getName(), file.length());
        }
    }

    private String getFilename() {
        // Creates the "Cloud Vault/Cloud Vault Images" folder under external storage if missing;
        // mkdirs also creates the parent folder.
        File imgFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Cloud Vault", "Cloud Vault Images");
        if (!imgFile.exists()) {
            imgFile.mkdirs();
        }
        // The name is "CV_<current millis>_IMG.jpg", so each shot gets a new file; it is stored in
        // the field as well as returned.
        MEDIA_PATH = imgFile.getAbsolutePath() + "/CV_" + System.currentTimeMillis() + "_IMG.jpg";
        return MEDIA_PATH;
    }
}
