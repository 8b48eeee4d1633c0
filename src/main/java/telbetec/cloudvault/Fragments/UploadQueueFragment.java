/*
 * The shared flow runs in this order: a subclass's onCreateView calls setUp, which fills
 * availSize, menu, adapter, maxFiles and pickHint. A button calls askForPermission, and
 * after_permission enforces maxFiles and calls the subclass's startPicker. The picker result
 * returns to onActivityResult, which resolves type, name, size and path, then calls the subclass's
 * picked. queue then checks the size, reads the whole file into memory and appends to both lists.
 * temp and availSize are shared by queue and the remove dialog, so every add or remove adjusts
 * temp by the same byte count.
 */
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
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import telbetec.cloudvault.NavFragments.AddSearchFragment;
import telbetec.cloudvault.POJO.UploadAudioDetails;
import telbetec.cloudvault.R;
import telbetec.cloudvault.SignIn;

/**
 * What the image, video and document tabs of AddNew share: the room left from the saved storage
 * figures, the menu, the permission request, a picked file queued within the room left and the
 * 20 MB limit, and a long press that removes one. values() (the list) and uploads() (the
 * subclass's static uploadArray, which Reminder sends) stay in step by position.
 */
public abstract class UploadQueueFragment<T, U extends UploadAudioDetails> extends Fragment {

    /**
     * Request code for picker results handled in onActivityResult; subclasses pass it to
     * startActivityForResult.
     */
    public static final int PICK_FROM_GALLERY = 1000;
    /**
     * Matched in onRequestPermissionsResult, so only this fragment's own request proceeds to the
     * picker.
     */
    private final int REQUEST_PERMISSIONS = 23;

    /**
     * These are all set in setUp and used by the dialog, limit and queue code, so setUp must run
     * before any pick.
     */
    ArrayAdapter<T> adapter;
    FloatingActionMenu menu;
    AlertDialog alertDialog;
    int maxFiles;
    String pickHint;
    /**
     * temp is the running total of bytes accepted into the upload queue.
     */
    long availSize, temp = 0;

    /**
     * Created during construction, so it posts to the looper of the thread that built the
     * fragment.
     */
    private Handler mUiHandler = new Handler();

    abstract ArrayList<T> values();

    abstract ArrayList<U> uploads();

    /** Starts the picker, once the permissions are granted and there is room for one more file. */
    abstract void startPicker();

    /** Whether a picked file of this type belongs in this tab. */
    abstract boolean accepts(String mimeType);

    /** Queues a picked file of an accepted type, through queue. */
    abstract void picked(String path, String name, String mimeType, long length);

    /**
     * Reads the room left from the storage figures saved under totalKey and usedKey, and sets up
     * the list and its menu. At most maxFiles are queued; pickHint is shown for a pick that has no
     * file path.
     */
    void setUp(String totalKey, String usedKey, AbsListView list, FloatingActionMenu menu, ArrayAdapter<T> adapter,
               int maxFiles, String pickHint, String removeMessage) {
        // A missing figure counts as 0; for example, total 1073741824 and used 73741824 leave
        // availSize 1000000000 bytes.
        long total = 0, used = 0;
        // The used figure holds the bytes already stored, so the room left is the total less it.
        if (AddSearchFragment.GetStoragePreferences(totalKey, getActivity()) != null) {
            total = Long.parseLong(AddSearchFragment.GetStoragePreferences(totalKey, getActivity()));
        }
        if (AddSearchFragment.GetStoragePreferences(usedKey, getActivity()) != null) {
            used = Long.parseLong(AddSearchFragment.GetStoragePreferences(usedKey, getActivity()));
        }
        availSize = total - used;
        this.menu = menu;
        this.adapter = adapter;
        this.maxFiles = maxFiles;
        this.pickHint = pickHint;

        // The button is hidden at once and shown with animation 100 ms later, so it animates in
        // when the tab opens.
        menu.hideMenuButton(false);
        menu.setClosedOnTouchOutside(true);
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UploadQueueFragment.this.menu.showMenuButton(true);
            }
        }, 100);

        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setCacheColorHint(Color.TRANSPARENT);
        // Returning true consumes the long press, so no ordinary click follows it.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Alert!");
                alertDialogBuilder
                        .setMessage(removeMessage)
                        .setCancelable(false)
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Remove", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The size stored as a decimal string in the upload entry is
                                // parsed back, freeing its room; both lists drop the same position
                                // to stay in step.
                                temp = temp - Long.parseLong(uploads().get(position).getFileSize());
                                values().remove(position);
                                uploads().remove(position);
                                // The row fades for 500 ms, and the adapter is refreshed only
                                // after that delay, so the fade plays before the list redraws.
                                Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
                                anim.setDuration(500);
                                view.startAnimation(anim);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        UploadQueueFragment.this.adapter.notifyDataSetChanged();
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
    }

    /** Asks for those of the permissions not granted yet, then picks. */
    void askForPermission(String... permissions) {
        // Only permissions not yet granted are kept, so a second tap with everything granted goes
        // straight to the picker.
        List<String> permissionsList = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }
        // Runtime requests exist only from Android M on; on older versions, or when nothing is
        // missing, the flow goes on at once.
        if (permissionsList.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_PERMISSIONS);
        } else {
            after_permission();
        }
    }

    void askForPermission() {
        askForPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS) {
            // A single denial stops the flow silently; the picker opens only if every requested
            // permission was granted.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            after_permission();
        }
    }

    private void after_permission() {
        // The menu closes either way; with maxFiles 5 and 5 rows queued, a sixth pick shows
        // "Reached max limit" and the picker never opens.
        menu.close(true);
        if (values().size() >= maxFiles) {
            Toast.makeText(getActivity(), "Reached max limit", Toast.LENGTH_SHORT).show();
        } else {
            startPicker();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
            Uri selectedUri = data.getData();
            // May be null when the provider gives no DATA column; that case is checked after the
            // type check.
            String selectedPath = getRealPathFromURI(selectedUri);
            String mimeType = getActivity().getContentResolver().getType(selectedUri);
            // DISPLAY_NAME and SIZE come from this query; when the cursor is null, the result is
            // dropped without a message.
            Cursor returnCursor = getActivity().getContentResolver().query(selectedUri, null, null, null, null);
            if (returnCursor != null) {
                returnCursor.moveToFirst();
                String name = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                long length = returnCursor.getLong(returnCursor.getColumnIndex(OpenableColumns.SIZE));
                returnCursor.close();
                // The type is checked before the path, so an unsupported file reports "Invalid
                // File Type" even when it has no path.
                if (!accepts(mimeType)) {
                    Toast.makeText(getActivity(), "Invalid File Type", Toast.LENGTH_SHORT).show();
                } else if (selectedPath == null) {
                    Toast.makeText(getActivity(), pickHint, Toast.LENGTH_LONG).show();
                } else {
                    picked(selectedPath, name, mimeType, length);
                }
            }
        }
    }

    /**
     * Queues the file when it fits the room left and the 20 MB limit; temp counts it only then.
     */
    void queue(T row, U upload, String fileType, String path, String fileName, long length) {
        // The size is added first and taken back on every refusal, so temp counts only queued
        // files. With availSize 100 MB and temp 90 MB, a 15 MB file reaches 105 MB and is refused.
        temp = temp + length;
        if (temp > availSize) {
            temp = temp - length;
            Toast.makeText(getActivity(), "Storage Limit(1 GB) Exceeded", Toast.LENGTH_LONG).show();
        } else if (length > 20971520) {
            temp = temp - length;
            Toast.makeText(getActivity(), "Max File Size 20MB", Toast.LENGTH_LONG).show();
        } else {
            try {
                // The whole file is copied into memory in 1024-byte chunks, and the upload entry
                // keeps those bytes until it is sent.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                FileInputStream fis = new FileInputStream(new File(path));
                byte[] buf = new byte[1024];
                int n;
                while ((n = fis.read(buf)) != -1) {
                    baos.write(buf, 0, n);
                }
                fis.close();

                upload.setFileArray(baos.toByteArray());
                upload.setFileType(fileType);
                upload.setFileName(fileName);
                // The size is stored as text, and the remove dialog parses it back to lower temp.
                upload.setFileSize(String.valueOf(length));
                upload.setUserId(SignIn.GetPreferences("ID", getActivity()));
                // The upload and the row are appended together, so position i in one list matches
                // position i in the other.
                uploads().add(upload);
                values().add(row);
                adapter.notifyDataSetChanged();
            } catch (IOException e) {
                // A read failure leaves both lists unchanged and takes the size back out of temp.
                temp = temp - length;
                Toast.makeText(getActivity(), "File cannot be read.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The file path of a picked file from the media DATA column, or the uri's own path.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        String path = null;
        try {
            // Asks the provider for the media DATA column; when the query or read throws, the
            // uri's own path is returned instead.
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
            // A null cursor leaves path null, which onActivityResult answers with pickHint.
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
        // Only the rows are cleared here; the queued uploads in uploads() are left as they are.
        values().clear();
    }
}
