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

import telbetec.cloudvault.Adapter.DocsAdapter;
import telbetec.cloudvault.NavFragments.AddSearchFragment;
import telbetec.cloudvault.POJO.FileDetail;
import telbetec.cloudvault.POJO.UploadDocumentDetails;
import telbetec.cloudvault.R;
import telbetec.cloudvault.SignIn;

/**
 * Documents tab of AddNew: pdf, text, Word, PowerPoint and Excel files, queued in uploadArray for
 * Reminder. values (the list) and uploadArray stay in step by position.
 */
public class DocumentFragment extends Fragment {

    public static final int PICK_FROM_GALLERY = 1000;
    private final int REQUEST_PERMISSIONS = 23;

    public static ArrayList<FileDetail> values = new ArrayList<FileDetail>();
    public static ArrayList<UploadDocumentDetails> uploadArray = new ArrayList<UploadDocumentDetails>();
    DocsAdapter adapter;
    ListView docList;
    FloatingActionMenu addDoc;
    FloatingActionButton fabGallery;
    AlertDialog alertDialog;
    /**
     * temp is the running total of bytes accepted into the upload queue.
     */
    long availSize, docAvail, docTotal, temp = 0;

    private List<FloatingActionMenu> menus = new ArrayList<>();
    private Handler mUiHandler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.document_fragment_activity, container, false);
        // DOCAVAIL holds the bytes already used, so the room left is the total less it.
        if (AddSearchFragment.GetStoragePreferences("DOCTOTAL", getActivity()) != null) {
            docTotal = Long.parseLong(AddSearchFragment.GetStoragePreferences("DOCTOTAL", getActivity()));
        }
        if (AddSearchFragment.GetStoragePreferences("DOCAVAIL", getActivity()) != null) {
            docAvail = Long.parseLong(AddSearchFragment.GetStoragePreferences("DOCAVAIL", getActivity()));
        }
        availSize = docTotal - docAvail;

        docList = (ListView) view.findViewById(R.id.doc_listview);
        addDoc = (FloatingActionMenu) view.findViewById(R.id.fab_menu_docs);
        fabGallery = (FloatingActionButton) view.findViewById(R.id.fab_action_doc_pick);

        menus.add(addDoc);
        addDoc.hideMenuButton(false);
        addDoc.setClosedOnTouchOutside(true);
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
        fabGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForPermission();
            }
        });

        adapter = new DocsAdapter(getActivity(), values);
        docList.setAdapter(adapter);
        docList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        docList.setCacheColorHint(Color.TRANSPARENT);

        docList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Alert!");
                alertDialogBuilder
                        .setMessage("Are you sure you want to remove this file?")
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

    private void askForPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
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
     * Opens the file explorer for a document; at most 5 are queued.
     */
    private void after_permission() {
        addDoc.close(true);
        if (values.size() >= 5) {
            Toast.makeText(getActivity(), "Reached max limit", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, "Select Document"), PICK_FROM_GALLERY);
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
                String name = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                long length = returnCursor.getLong(returnCursor.getColumnIndex(OpenableColumns.SIZE));
                returnCursor.close();
                String icon = iconOf(mimeType);
                if (icon != null) {
                    if (selectedPath != null) {
                        FileDetail fd = new FileDetail();
                        fd.setUri(selectedPath);
                        fd.setName(name);
                        fd.setSize(MusicFragment.getFileSize(length));
                        fd.setIcon(icon);
                        addDoc(fd, selectedPath, length);
                    } else {
                        Toast.makeText(getActivity(), "Select document from your default file explorer application.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Invalid File Type", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * DocsAdapter's icon key for a document type, or null for any other type.
     */
    private String iconOf(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        switch (mimeType.toLowerCase()) {
            case "application/pdf":
                return "pdf";
            case "text/plain":
                return "txt";
            case "application/msword":
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                return "word";
            case "application/vnd.ms-powerpoint":
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                return "ppt";
            case "application/vnd.ms-excel":
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                return "xls";
            default:
                return null;
        }
    }

    /**
     * Queues the file when it fits the room left and the 20 MB limit; temp counts it only then.
     */
    private void addDoc(FileDetail fd, String path, long length) {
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

                UploadDocumentDetails uds = new UploadDocumentDetails();
                uds.setFileArray(baos.toByteArray());
                uds.setFileType("Document");
                // The millisecond prefix gives two picks of one file different upload names.
                uds.setFileName(System.currentTimeMillis() + "_" + new File(path).getName());
                uds.setFileSize(String.valueOf(length));
                uds.setUserId(SignIn.GetPreferences("ID", getActivity()));
                uploadArray.add(uds);
                values.add(fd);
                adapter.notifyDataSetChanged();
            } catch (IOException e) {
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
