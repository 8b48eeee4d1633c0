/*
 * Lets the user queue up to five documents for an existing item and upload them one at a time over
 * SOAP. onCreate first runs GetStorage, whose reply sets availSize. Each file picked through the
 * system chooser comes back to onActivityResult, which checks its type, path, quota and size,
 * reads it whole into memory, appends matching entries to values (shown by DocsAdapter) and
 * uploadArray, and adds its length to temp. The upload button puts the first queued file in ud and
 * starts SendDocs; each SendDocs task sends ud through WebServicesCalls and then launches the task
 * for the next index. Both lists are static and are emptied when the activity is destroyed.
 */
package telbetec.cloudvault;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import telbetec.cloudvault.Adapter.DocsAdapter;
import telbetec.cloudvault.NavFragments.AddSearchFragment;
import telbetec.cloudvault.POJO.FileDetail;
import telbetec.cloudvault.POJO.UploadDocumentDetails;

/**
 * Adds documents (pdf, txt, word, ppt, xls) to the item saved under ITEM_ID, in the way
 * AddImageServer adds images: storage figures first, then picked files queued within the quota
 * and the 20 MB limit, then one Add_Upload_File call per file.
 */
public class AddDocServer extends AppCompatActivity {

    /**
     * Request code passed with the chooser intent; onActivityResult ignores any result that does
     * not carry it.
     */
    public static final int PICK_DOCUMENT = 1000;

    ListView docList;
    DocsAdapter adapter;
    FloatingActionMenu addDoc;
    FloatingActionButton fabPickDoc, fabUpload;
    ProgressDialog pdialog;
    AlertDialog alertDialog;

    /** values (the list) and uploadArray (what is sent) are kept in step by position. */
    public static ArrayList<FileDetail> values = new ArrayList<>();
    public static ArrayList<UploadDocumentDetails> uploadArray = new ArrayList<>();
    /**
     * The file the running SendDocs task sends. The upload button sets it for the first file, and
     * each finished task sets it for the next one before starting the next task.
     */
    public static UploadDocumentDetails ud = new UploadDocumentDetails();

    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Notification id for the current upload. SendDocs raises it for each following file, so every
     * file gets its own notification instead of replacing the previous one.
     */
    int id = 1;
    /** Bytes queued so far, checked against availSize (DocumentTotal minus DocumentUsed). */
    long temp = 0, availSize;
    String value, docTotal, docUsed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_doc_server);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Add Documents");
        }

        docList = (ListView) findViewById(R.id.Doc_Listview);
        addDoc = (FloatingActionMenu) findViewById(R.id.fab_menu_docs);
        fabPickDoc = (FloatingActionButton) findViewById(R.id.fab_action_doc_gallery);
        fabUpload = (FloatingActionButton) findViewById(R.id.fab_action_upload);
        addDoc.setClosedOnTouchOutside(true);
        fabPickDoc.setOnClickListener(clickListener);
        fabUpload.setOnClickListener(clickListener);

        // The adapter wraps the static values list itself, so later add, remove and clear calls on
        // values appear once notifyDataSetChanged runs.
        adapter = new DocsAdapter(this, values);
        docList.setAdapter(adapter);
        docList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        docList.setCacheColorHint(Color.TRANSPARENT);

        // The storage figures are needed before anything can be queued. Until GetStorage succeeds,
        // availSize stays 0, so onActivityResult refuses every file with a nonzero length. Without
        // a network the dialog closes the screen.
        if (StaticValues.isNetworkAvailable(AddDocServer.this))
            new GetStorage().execute();
        else
            showNetworkDialog(true);

        docList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddDocServer.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Alert!");
                alertDialogBuilder.setMessage("Are you sure you want to remove this document?").setCancelable(false)
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setNegativeButton("Remove", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The size must be read from uploadArray before the entry is
                                // removed. Both lists drop the same position to stay in step, and
                                // temp falls by that file's bytes to free its quota. For example,
                                // with temp at 5,000,000 and a 2,000,000-byte file removed, temp
                                // becomes 3,000,000.
                                temp -= Long.parseLong(uploadArray.get(position).getFileSize());
                                values.remove(position);
                                uploadArray.remove(position);
                                adapter.notifyDataSetChanged();
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                return true;
            }
        });
    }

    /**
     * Shows a network error. close is true when the screen cannot work without data (the storage
     * fetch) and false when only an upload attempt was blocked; in that case the queued files
     * stay.
     */
    private void showNetworkDialog(final boolean close) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddDocServer.this, R.style.AppTheme_Dark_Dialog);
        alertDialogBuilder.setTitle("Network Problem!");
        alertDialogBuilder.setMessage("Check your Internet Connection.").setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (close)
                            finish();
                    }
                });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the floating menu whichever action was chosen.
            addDoc.close(true);
            switch (v.getId()) {
                case R.id.fab_action_doc_gallery:
                    // At most five documents can be queued; a sixth pick is refused before the
                    // chooser opens.
                    if (values.size() < 5) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("*/*");
                        startActivityForResult(Intent.createChooser(intent, "Select Document"), PICK_DOCUMENT);
                    } else
                        Toast.makeText(getApplicationContext(), "Reached max limit", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.fab_action_upload:
                    if (values.size() == 0)
                        Toast.makeText(getApplicationContext(), "Nothing to Upload", Toast.LENGTH_SHORT).show();
                    else if (StaticValues.isNetworkAvailable(AddDocServer.this)) {
                        // The upload always starts from position 0; SendDocs then walks the rest
                        // of uploadArray by index.
                        ud = uploadArray.get(0);
                        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        mBuilder = new NotificationCompat.Builder(AddDocServer.this);
                        mBuilder.setContentTitle(ud.getFileName()).setContentText("Upload in progress").setSmallIcon(R.drawable.ic_backup_white_48dp);
                        // The start index travels as a string parameter and is parsed back in
                        // doInBackground.
                        new SendDocs().execute("0");
                    } else
                        showNetworkDialog(false);
                    break;
            }
        }
    };

    /** The DocsAdapter icon key for a MIME type, or null for a type that is not a document. */
    static String iconKey(String mimeType) {
        if (mimeType == null)
            return null;
        if (mimeType.equalsIgnoreCase("application/pdf"))
            return "pdf";
        if (mimeType.equalsIgnoreCase("text/plain"))
            return "txt";
        // The contains checks match the Office Open XML MIME types, such as the one ending in
        // wordprocessingml.document for .docx. The equals checks cover the older binary formats.
        if (mimeType.equalsIgnoreCase("application/msword") || mimeType.contains("wordprocessingml"))
            return "word";
        if (mimeType.equalsIgnoreCase("application/vnd.ms-powerpoint") || mimeType.contains("presentationml"))
            return "ppt";
        if (mimeType.equalsIgnoreCase("application/vnd.ms-excel") || mimeType.contains("spreadsheetml"))
            return "xls";
        return null;
    }

    /**
     * Adds a picked document to the upload list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the chooser gives a result other than RESULT_OK or no intent, and nothing is
        // queued.
        if (requestCode != PICK_DOCUMENT || resultCode != RESULT_OK || data == null)
            return;
        Uri uri = data.getData();
        String path = getPath(uri);
        String icon = iconKey(getContentResolver().getType(uri));
        // The display name and byte size come from the provider's OpenableColumns; a null cursor
        // ends the pick with no message.
        Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
        if (returnCursor == null)
            return;
        returnCursor.moveToFirst();
        String name = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        long length = returnCursor.getLong(returnCursor.getColumnIndex(OpenableColumns.SIZE));
        returnCursor.close();

        // Checks run in this order, and the first that fails shows its message: unknown type, no
        // file path, quota, then the 20 MB cap (20971520 is 20 × 1024 × 1024). For example, with
        // availSize 1,000,000 and temp 900,000, a 200,000-byte file gives 1,100,000 and is refused
        // for storage before its size is checked.
        if (icon == null)
            Toast.makeText(getApplicationContext(), "Select valid file format.", Toast.LENGTH_LONG).show();
        else if (path == null)
            Toast.makeText(getApplicationContext(), "Select documents from your default file manager application.", Toast.LENGTH_LONG).show();
        else if (temp + length > availSize)
            Toast.makeText(getApplicationContext(), "Storage Limit(1 GB) Exceeded", Toast.LENGTH_LONG).show();
        else if (length > 20971520L)
            Toast.makeText(getApplicationContext(), "Max File Size 20MB", Toast.LENGTH_LONG).show();
        else {
            // The whole file is read into memory in 1024-byte chunks, because the SOAP call sends
            // it as one byte array. Any read failure shows the same hint as a missing path.
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                FileInputStream fis = new FileInputStream(new File(path));
                byte[] buf = new byte[1024];
                int n;
                while (-1 != (n = fis.read(buf)))
                    baos.write(buf, 0, n);
                fis.close();
                UploadDocumentDetails uds = new UploadDocumentDetails();
                uds.setFileArray(baos.toByteArray());
                uds.setFileType("Document");
                // The uploaded name is the current time in milliseconds, an underscore and the
                // file's own name. The list instead shows the provider's display name.
                uds.setFileName(System.currentTimeMillis() + "_" + new File(path).getName());
                uds.setFileSize(String.valueOf(length));
                uds.setUserId(SignIn.GetPreferences("ID", this));
                FileDetail fd = new FileDetail();
                fd.setUri(path);
                fd.setName(name);
                // AddImageServer.getFileSize turns the byte count into the size text shown in the
                // list.
                fd.setSize(AddImageServer.getFileSize(length));
                fd.setIcon(icon);
                // Both lists grow together, and temp rises only after the read succeeded. A failed
                // read therefore leaves the queue and the quota count unchanged.
                uploadArray.add(uds);
                values.add(fd);
                temp += length;
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Select documents from your default file manager application.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Resolves a content Uri to a file path, falling back to the Uri's path on error.
     */
    public String getPath(Uri uri) {
        // Returns null when the provider gives no cursor, which onActivityResult treats as a file
        // it cannot read.
        String path = null;
        try {
            // Asks the provider for the DATA column, which holds a file system path for files the
            // media store knows about.
            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                cursor.close();
            }
        } catch (Exception e) {
            // Only an exception falls back to the Uri's own path. If that path is not a readable
            // file, the later FileInputStream fails and the pick is refused.
            path = uri.getPath();
        }
        return path;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The lists are static, so without this the next AddDocServer would open with this
        // screen's leftover entries.
        values.clear();
        uploadArray.clear();
    }

    /**
     * Reads DocumentTotal and DocumentUsed for the signed-in user, saves them as DOCTOTAL and
     * DOCAVAIL and works out availSize.
     */
    public class GetStorage extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdialog = new ProgressDialog(AddDocServer.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Please Wait...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // value doubles as the result: it is null unless the reply held DocumentTotal, "valid"
            // if it did, and "timeout" after a socket timeout.
            value = null;
            try {
                URL url = new URL(StaticValues.SERVICE_URL + "/GetStorage_Details");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The user id is sent form-encoded in the POST body.
                String query = new Uri.Builder().appendQueryParameter("UserId", SignIn.GetPreferences("ID", AddDocServer.this))
                        .build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                // A server error returns at once; onPostExecute treats every result other than
                // "valid" as a failed connection.
                if (conn.getResponseCode() >= 500)
                    return "error";
                InputStream in = conn.getInputStream();
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(in, null);
                String text = null;
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    // text is cleared at each start tag, so an end tag only picks up text that
                    // came after its own start tag. An empty element leaves its field null.
                    if (eventType == XmlPullParser.START_TAG)
                        text = null;
                    else if (eventType == XmlPullParser.TEXT)
                        text = parser.getText();
                    else if (eventType == XmlPullParser.END_TAG) {
                        if (parser.getName().equalsIgnoreCase("DocumentTotal"))
                            docTotal = text;
                        if (parser.getName().equalsIgnoreCase("DocumentUsed"))
                            docUsed = text;
                    }
                }
                in.close();
                // Only DocumentTotal is required; a missing DocumentUsed is read as 0 in
                // onPostExecute.
                if (docTotal != null)
                    value = "valid";
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                value = "timeout";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return value;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pdialog.dismiss();
            if ("valid".equals(s)) {
                long total = Long.parseLong(docTotal);
                long used = docUsed == null ? 0 : Long.parseLong(docUsed);
                AddSearchFragment.SaveStoragePreferences("DOCTOTAL", String.valueOf(total), AddDocServer.this);
                AddSearchFragment.SaveStoragePreferences("DOCAVAIL", String.valueOf(used), AddDocServer.this);
                // The quota left for this screen is total minus used. For example, a total of
                // 500,000 and used 120,000 leave 380,000 bytes that temp may reach.
                availSize = total - used;
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddDocServer.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder.setMessage("timeout".equals(s) ? "Connection Timeout!" : "Failed to make connection to server.")
                        .setCancelable(false).setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Retry repeats the whole fetch. If the network has gone
                                // meanwhile, the screen closes, since nothing can be queued
                                // without availSize.
                                if (StaticValues.isNetworkAvailable(AddDocServer.this))
                                    new GetStorage().execute();
                                else
                                    showNetworkDialog(true);
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Sends the document in ud, then starts the next one; after the last the screen closes, and
     * on a failure the rest stay queued.
     */
    public class SendDocs extends AsyncTask<String, Integer, String> {
        /**
         * Position in uploadArray of the file this task sends, taken from its string parameter.
         */
        int index;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The notification shows an indeterminate bar while the single SOAP call runs, since
            // no byte progress is reported.
            mBuilder.setProgress(0, 0, true);
            mNotifyManager.notify(id, mBuilder.build());
            pdialog = new ProgressDialog(AddDocServer.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Uploading Documents...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            index = Integer.parseInt(params[0]);
            // The item id is read from the saved ITEM_ID preference on each call. A null result
            // from SendByteArray means the call failed; any other response counts as success.
            return new WebServicesCalls().SendByteArray("Add_Upload_File", ud.getFileArray(), ud.getFileType(),
                    ud.getFileName(), ud.getFileSize(), ud.getUserId(), ItemsListDetails.GetPreferences("ITEM_ID", AddDocServer.this));
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pdialog.dismiss();
            // The finished file's notification is updated in place before the next file's
            // notification is built, so each file keeps its final state.
            mBuilder.setContentText(s == null ? "Upload failed" : "Upload complete");
            mBuilder.setProgress(0, 0, false);
            mNotifyManager.notify(id, mBuilder.build());
            // A failed upload stops the chain: the documents sent before it leave both lists, and
            // it and the rest stay queued for another try.
            if (s == null) {
                // Example: with three files queued and the second failing, index is 1. Only the
                // first entry is removed, and the failed file becomes position 0 for the next
                // upload press.
                uploadArray.subList(0, index).clear();
                values.subList(0, index).clear();
                adapter.notifyDataSetChanged();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddDocServer.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder.setMessage("Failed to make connection to server.").setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                return;
            }
            index++;
            // Each task starts the next only from onPostExecute, so one upload runs at a time and
            // ud never changes while a send is in progress.
            if (index < uploadArray.size()) {
                ud = uploadArray.get(index);
                id++;
                mBuilder = new NotificationCompat.Builder(AddDocServer.this);
                mBuilder.setContentTitle(ud.getFileName()).setContentText("Upload in progress").setSmallIcon(R.drawable.ic_backup_white_48dp);
                new SendDocs().execute(String.valueOf(index));
            } else {
                // Once all files are sent, the queue is cleared and the ItemsListDetails flag is
                // set before the screen closes.
                uploadArray.clear();
                values.clear();
                adapter.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(), "Documents Uploaded", Toast.LENGTH_SHORT).show();
                ItemsListDetails.filesAdded = true;
                finish();
            }
        }
    }

    /**
     * WebServiceCalls to make SOAP web service calls.
     */
    public class WebServicesCalls {
        /**
         * The SOAP endpoint is the same service URL that GetStorage posts to.
         */
        private String url = StaticValues.SERVICE_URL;

        /**
         * Sends a file's bytes and details to the web service and returns its response, or null
         * when the call fails.
         */
        public String SendByteArray(String MethodName, byte[] ByteArray, String FileType, String FileName,
                                         String FileSize, String UserId, String ItemId) {
            String result;
            try {
                SoapObject request = new SoapObject(StaticValues.NAMESPACE, MethodName);
                request.addProperty("ByteArray", ByteArray);
                request.addProperty("FileType", FileType);
                request.addProperty("FileName", FileName);
                request.addProperty("FileSize", FileSize);
                request.addProperty("UserId", UserId);
                request.addProperty("ItemId", ItemId);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Registering MarshalBase64 lets the byte[] property be written into the envelope
                // as base64.
                new MarshalBase64().register(envelope);
                // dotNet makes ksoap2 write the request in the form a .NET web service expects.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.debug = true;
                // The SOAP action is the namespace and the method name joined together.
                androidHttpTransport.call(StaticValues.NAMESPACE + MethodName, envelope);
                result = envelope.getResponse().toString();
            } catch (Exception e) {
                // Any failure, from the network or from reading the response, becomes null, which
                // SendDocs reads as a failed upload.
                result = null;
            }
            return result;
        }
    }
}
