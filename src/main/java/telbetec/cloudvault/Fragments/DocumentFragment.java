/*
 * Documents tab of the upload flow. It plugs into UploadQueueFragment's setUp, permission and
 * picker flow. startPicker lets the user choose any file, and accepts keeps only the document
 * types that iconOf maps. picked builds the list row with its icon and passes the file to queue,
 * together with a new upload entry.
 */
package telbetec.cloudvault.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.util.ArrayList;

import telbetec.cloudvault.Adapter.DocsAdapter;
import telbetec.cloudvault.POJO.FileDetail;
import telbetec.cloudvault.POJO.UploadDocumentDetails;
import telbetec.cloudvault.R;

/**
 * Documents tab of AddNew: pdf, text, Word, PowerPoint and Excel files, queued in uploadArray for
 * Reminder.
 */
public class DocumentFragment extends UploadQueueFragment<FileDetail, UploadDocumentDetails> {

    /**
     * Static, so the rows and the queued uploads persist across instances; the base class clears
     * values in onDestroy but leaves uploadArray as it is.
     */
    public static ArrayList<FileDetail> values = new ArrayList<FileDetail>();
    public static ArrayList<UploadDocumentDetails> uploadArray = new ArrayList<UploadDocumentDetails>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.document_fragment_activity, container, false);
        // The only button on this tab; documents need just the storage read permission, which the
        // no-argument askForPermission asks for.
        FloatingActionButton fabGallery = (FloatingActionButton) view.findViewById(R.id.fab_action_doc_pick);
        fabGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForPermission();
            }
        });
        // DOCTOTAL and DOCAVAIL are the saved storage figures for documents; at most 5 documents
        // can be queued.
        setUp("DOCTOTAL", "DOCAVAIL", (ListView) view.findViewById(R.id.doc_listview),
                (FloatingActionMenu) view.findViewById(R.id.fab_menu_docs), new DocsAdapter(getActivity(), values),
                5, "Select document from your default file explorer application.", "Are you sure you want to remove this file?");
        return view;
    }

    @Override
    ArrayList<FileDetail> values() {
        return values;
    }

    @Override
    ArrayList<UploadDocumentDetails> uploads() {
        return uploadArray;
    }

    @Override
    void startPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Select Document"), PICK_FROM_GALLERY);
    }

    @Override
    boolean accepts(String mimeType) {
        // Accepting and choosing the icon share one table, so every accepted type has an icon.
        return iconOf(mimeType) != null;
    }

    @Override
    void picked(String path, String name, String mimeType, long length) {
        // The row gets the readable size and the icon, while the upload entry gets the raw byte
        // count through queue.
        FileDetail fd = new FileDetail();
        fd.setUri(path);
        fd.setName(name);
        fd.setSize(MusicFragment.getFileSize(length));
        fd.setIcon(iconOf(mimeType));
        // The millisecond prefix gives two picks of one file different upload names.
        queue(fd, new UploadDocumentDetails(), "Document", path, System.currentTimeMillis() + "_" + new File(path).getName(), length);
    }

    /**
     * DocsAdapter's icon key for a document type, or null for any other type.
     */
    private String iconOf(String mimeType) {
        // A null type, which getType returns when the provider reports none, is refused.
        if (mimeType == null) {
            return null;
        }
        // Lowercasing first means "Application/PDF" still maps to "pdf"; old and new Office
        // formats share a key.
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
}
