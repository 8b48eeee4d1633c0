package telbetec.cloudvault.Fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import telbetec.cloudvault.Adapter.PhotoAdapter;
import telbetec.cloudvault.NavFragments.AddSearchFragment;
import telbetec.cloudvault.POJO.ImageDetails;
import telbetec.cloudvault.POJO.UploadImageDetails;
import telbetec.cloudvault.R;
import telbetec.cloudvault.SignIn;

/**
 * Images tab of AddNew: photos from the camera or the gallery, queued in uploadArray for Reminder.
 * values (the grid) and uploadArray stay in step by position.
 */
public class ImageFragment extends Fragment {

    public static final int PICK_FROM_GALLERY = 1000;
    public static final int PICK_FROM_CAMERA = 2000;
    private final int REQUEST_PERMISSIONS = 23;

    public static ArrayList<ImageDetails> values = new ArrayList<ImageDetails>();
    public static ArrayList<UploadImageDetails> uploadArray = new ArrayList<UploadImageDetails>();
    PhotoAdapter adapter;
    GridView imgGrid;
    FloatingActionMenu addPic;
    FloatingActionButton fabCamera, fabGallery;
    AlertDialog alertDialog;
    String MEDIA_PATH;
    boolean camera;
    /**
     * temp is the running total of bytes accepted into the upload queue.
     */
    long availSize, imageAvail, imageTotal, temp = 0;

    private List<FloatingActionMenu> menus = new ArrayList<>();
    private Handler mUiHandler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_fragment_activity, container, false);
        // IMGAVAIL holds the bytes already used, so the room left is the total less it.
        if (AddSearchFragment.GetStoragePreferences("IMGTOTAL", getActivity()) != null) {
            imageTotal = Long.parseLong(AddSearchFragment.GetStoragePreferences("IMGTOTAL", getActivity()));
        }
        if (AddSearchFragment.GetStoragePreferences("IMGAVAIL", getActivity()) != null) {
            imageAvail = Long.parseLong(AddSearchFragment.GetStoragePreferences("IMGAVAIL", getActivity()));
        }
        availSize = imageTotal - imageAvail;

        imgGrid = (GridView) view.findViewById(R.id.gridview_images);
        addPic = (FloatingActionMenu) view.findViewById(R.id.fab_menu_images);
        fabCamera = (FloatingActionButton) view.findViewById(R.id.fab_action_camera);
        fabGallery = (FloatingActionButton) view.findViewById(R.id.fab_action_gallery);

        menus.add(addPic);
        addPic.hideMenuButton(false);
        addPic.setClosedOnTouchOutside(true);
        int delay = 100;
        for (final FloatingActionMenu menu : menus) {
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    menu.showMenuButton(true);
                }
            }, delay);
            delay += 50;
        }
        fabCamera.setOnClickListener(clickListener);
        fabGallery.setOnClickListener(clickListener);

        adapter = new PhotoAdapter(getActivity(), values);
        imgGrid.setAdapter(adapter);
        imgGrid.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        imgGrid.setCacheColorHint(Color.TRANSPARENT);

        imgGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Alert!");
                alertDialogBuilder
                        .setMessage("Are you sure you want to remove this picture?")
                        .setCancelable(false)
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Remove", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                temp = temp - Long.parseLong(uploadArray.get(position).getFileSize());
                                values.remove(position);
                                uploadArray.remove(position);
                                Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
                                anim.setDuration(500);
                                view.startAnimation(anim);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                }, anim.getDuration());
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_btn));
                    }
                });
                alertDialog.show();
                return true;
            }
        });

        return view;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fab_action_camera:
                    camera = true;
                    askForPermission();
                    break;
                case R.id.fab_action_gallery:
                    camera = false;
                    askForPermission();
                    break;
            }
        }
    };

    private void askForPermission() {
        List<String> permissionsList = new ArrayList<String>();
        for (String permission : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }
        if (permissionsList.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_PERMISSIONS);
        } else {
            after_permission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            after_permission();
        }
    }

    /**
     * camera true starts the camera on a new file, false the gallery. Both stop at 15 images.
     */
    private void after_permission() {
        addPic.close(true);
        if (values.size() >= 15) {
            Toast.makeText(getActivity(), "Reached max limit", Toast.LENGTH_SHORT).show();
        } else if (camera) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the photo to MEDIA_PATH, which the result reads back.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getFilename())));
            startActivityForResult(intent, PICK_FROM_CAMERA);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select Image"), PICK_FROM_GALLERY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
            Uri selectedUri = data.getData();
            String selectedPath = getRealPathFromURI(selectedUri);
            String mimeType = getActivity().getContentResolver().getType(selectedUri);
            Cursor returnCursor = getActivity().getContentResolver().query(selectedUri, null, null, null, null);
            if (returnCursor != null) {
                returnCursor.moveToFirst();
                long length = returnCursor.getLong(returnCursor.getColumnIndex(OpenableColumns.SIZE));
                returnCursor.close();
                if (mimeType != null && (mimeType.equalsIgnoreCase("image/jpeg")
                        || mimeType.equalsIgnoreCase("image/png") || mimeType.equalsIgnoreCase("image/gif"))) {
                    if (selectedPath != null) {
                        ImageDetails im = new ImageDetails();
                        im.setType("gallery");
                        im.setPaths(new ImageDetails.Image(selectedPath));
                        addImage(im, selectedPath, System.currentTimeMillis() + "_" + new File(selectedPath).getName(), length);
                    } else {
                        Toast.makeText(getActivity(), "Select images from your default gallery application.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Invalid File Type", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == PICK_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
            File file = new File(MEDIA_PATH);
            ImageDetails im = new ImageDetails();
            im.setType("camera");
            im.setPath(MEDIA_PATH);
            // Camera files already carry a timestamp in their name.
            addImage(im, MEDIA_PATH, file.getName(), file.length());
        }
    }

    /**
     * Queues the file when it fits the room left and the 20 MB limit; temp counts it only then.
     */
    private void addImage(ImageDetails im, String path, String filename, long length) {
        temp = temp + length;
        if (temp > availSize) {
            temp = temp - length;
            Toast.makeText(getActivity(), "Storage Limit(1 GB) Exceeded", Toast.LENGTH_LONG).show();
        } else if (length > 20971520) {
            temp = temp - length;
            Toast.makeText(getActivity(), "Max File Size 20MB", Toast.LENGTH_LONG).show();
        } else {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                FileInputStream fis = new FileInputStream(new File(path));
                byte[] buf = new byte[1024];
                int n;
                while ((n = fis.read(buf)) != -1) {
                    baos.write(buf, 0, n);
                }
                fis.close();

                UploadImageDetails uds = new UploadImageDetails();
                uds.setFileArray(baos.toByteArray());
                uds.setFileType("Image");
                uds.setFileName(filename);
                uds.setFileSize(String.valueOf(length));
                uds.setUserId(SignIn.GetPreferences("ID", getActivity()));
                uploadArray.add(uds);
                values.add(im);
                adapter.notifyDataSetChanged();
            } catch (IOException e) {
                temp = temp - length;
                Toast.makeText(getActivity(), "File cannot be read.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private String getFilename() {
        File imgFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Cloud Vault", "Cloud Vault Images");
        if (!imgFile.exists()) {
            imgFile.mkdirs();
        }
        MEDIA_PATH = imgFile.getAbsolutePath() + "/CV_" + System.currentTimeMillis() + "_IMG.jpg";
        return MEDIA_PATH;
    }

    /**
     * The file path of a picked image from the media DATA column, or the uri's own path.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        String path = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
                cursor.close();
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            path = contentUri.getPath();
        }
        return path;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        values.clear();
    }
}
