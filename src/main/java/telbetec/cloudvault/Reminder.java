/*
 * Uploads one saved item and its queued files to a web service. Pressing Upload runs
 * UploadSavedData, which posts the title, description, timestamp and level flags as a form to
 * Add_Item and reads the new item id out of the XML reply. uploadNext then picks the first
 * non-empty static queue among images, audio, video and documents, and that category's AsyncTask
 * sends one file per run through the SOAP method Add_Upload_File, tagged with the item id. Each
 * run starts a fresh task for the next index and hands over to uploadNext when its list runs out.
 * The steps pass their state through the activity's fields (the current file objects, ItemID,
 * value, the notification builder and id, and pdialog), so each step relies on the one before
 * having set them.
 */
package telbetec.cloudvault;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import telbetec.cloudvault.Fragments.DocumentFragment;
import telbetec.cloudvault.Fragments.ImageFragment;
import telbetec.cloudvault.Fragments.MusicFragment;
import telbetec.cloudvault.Fragments.TextFragment;
import telbetec.cloudvault.Fragments.VideosFragment;
import telbetec.cloudvault.POJO.UploadAudioDetails;
import telbetec.cloudvault.POJO.UploadDocumentDetails;
import telbetec.cloudvault.POJO.UploadImageDetails;
import telbetec.cloudvault.POJO.UploadVideoDetails;
import telbetec.cloudvault.POJO.User;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The inner tasks run their pre and post callbacks on the main thread and their doInBackground off
 * it. They share this activity's fields instead of passing results, so the order in which a step
 * sets a field and the next step reads it matters.
 */
public class Reminder extends AppCompatActivity {


    Button btnUploadData;
    Switch secLvl;
    /**
     * Card that holds the secret-level switch. onCreate shows it or hides it from a stored
     * preference.
     */
    CardView crdLvl;
    /**
     * Notification manager and builder for the file being uploaded. Both are set before every Send
     * task is executed, because that task's onPreExecute uses them directly.
     */
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Notification id. It starts at 1 and goes up by one before each later file within a category,
     * so a finished file keeps its own notification while the next file posts a new one.
     */
    int id = 1;
    /**
     * Most recently built dialog. It is kept in a field so the onShow listeners can reach its
     * buttons.
     */
    AlertDialog alertDialog;
    /**
     * The single progress dialog. Every task's onPreExecute replaces it and its onPostExecute
     * dismisses it.
     */
    ProgressDialog pdialog;
    /**
     * value carries the outcome of the item request ("error", "timeout" or "valid") from the
     * parser back to UploadSavedData, and "error" after a failed file upload. datetime is the
     * timestamp sent with the item.
     */
    String value, datetime;
    SimpleDateFormat datetimeFormat;
    /**
     * Current file of each category. A Send task reads it in doInBackground, and the chain assigns
     * the next list element before it starts the next task.
     */
    UploadImageDetails uid = new UploadImageDetails();
    UploadAudioDetails uad = new UploadAudioDetails();
    UploadVideoDetails uvd = new UploadVideoDetails();
    UploadDocumentDetails udd = new UploadDocumentDetails();
/**
 * aResponse holds the reply text of the last SOAP file call. ItemID is the id taken from the
 * Add_Item reply and is sent with every file.
 */
String aResponse,ItemID;

    /**
     * Filled by the XML parser: a new User is created at each StartElement tag, and
     * UploadSavedData reads its item id afterwards.
     */
    User user = new User();
    private User users;
    List<User> parsedList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The Up arrow is turned off, so leaving the screen goes through the back key and its
        // discard dialog.
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        btnUploadData = (Button)findViewById(R.id.btn_Upload_Data);
        secLvl = (Switch)findViewById(R.id.switch_level);
        crdLvl = (CardView)findViewById(R.id.card_level);

        // Locale.US keeps the three-letter month names in English whatever the device language. HH
        // is the 24-hour clock value (00 to 23), so an afternoon time stays one.
        datetimeFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);
        // The timestamp is taken once, when the screen opens. The item is therefore sent with the
        // opening time, and a retry after a timeout reuses the same value.
        datetime =  datetimeFormat.format(Calendar.getInstance().getTime());

        // When the stored HINT3 value is exactly "Not Created", the card is hidden, the switch
        // can't be turned on, and postForm sends the normal-level flags. Any other value shows the
        // card.
        if(SignIn.GetPreferences("HINT3", this).equals("Not Created")) {
            crdLvl.setVisibility(View.GONE);
        }else{
            crdLvl.setVisibility(View.VISIBLE);
        }

        // Only switching on does anything here: it explains the secret level. CANCEL turns the
        // switch off again, which calls this listener with false, so nothing more happens.
        // postForm reads the switch state when it picks the level flags.
        secLvl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Reminder.this, R.style.AppTheme_Dark_Dialog);
                    alertDialogBuilder.setTitle("Secret Level");
                    alertDialogBuilder
                            .setMessage("★ Uploading data to secret level can be searched only by logging in with secret level password. \n\n " +
                                    "★ Uploaded data to secret level would not be available if logged in with normal account")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    secLvl.setChecked(false);
                                }
                            });

                    alertDialog = alertDialogBuilder.create();
                    // AlertDialog.getButton only returns the buttons once the dialog exists on
                    // screen, so the CANCEL text colour is set in onShow and not before show().
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                    .setTextColor(getResources().getColor(R.color.text_color));
                        }
                    });
                    alertDialog.show();
                }




            }
        });

        // Connectivity is checked before the upload starts. The button is then disabled so that a
        // second tap can't start a parallel chain over the same shared fields.
        btnUploadData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isNetworkAvailable()) {

                    // AsyncTask.execute runs doInBackground on a worker thread and the pre and
                    // post callbacks on the main thread.
                    new UploadSavedData().execute();
                    btnUploadData.setEnabled(false);

                } else {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Reminder.this, R.style.AppTheme_Dark_Dialog);
                    alertDialogBuilder.setTitle("Network Problem!");
                    alertDialogBuilder
                            .setMessage("Check your Internet Connection.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            }
        });
    }

    /**
     * Returns true only when an active network exists and reports itself as connected. This checks
     * the device's link, not whether the service can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * super.onBackPressed is not called, so the back key never closes the screen directly. Only
     * Discard calls finish, and finishing leads to the cleanup in onDestroy.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Reminder.this, R.style.AppTheme_Dark_Dialog);
        alertDialogBuilder.setTitle("Discard");
        alertDialogBuilder
                .setMessage("Are you sure you want to discard this item?")
                .setCancelable(false)
                .setPositiveButton("Discard", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(getResources().getColor(R.color.text_color));
            }
        });
        alertDialog.show();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The four upload queues are static lists, so they outlive this activity. Clearing them
        // here, together with the stored title and description, makes a later visit start empty.
        // This runs whenever the activity is destroyed, including after the chain calls finish.
        ImageFragment.uploadArray.clear();
        MusicFragment.uploadArray.clear();
        VideosFragment.uploadArray.clear();
        DocumentFragment.uploadArray.clear();
        TextFragment.RemovePreferences("TITLE",this);
        TextFragment.RemovePreferences("DESC",this);

    }

    /**
     * Wraps one SOAP call. The Send tasks create a new instance for each file, so request,
     * envelope and transport are never shared between files.
     */
    public class WebServicesCalls {

        /**
         * The namespace and endpoint come from StaticValues. SOAP_ACTION is rebuilt on every call.
         */
        String namespace = StaticValues.NAMESPACE;
        SoapObject request = null;
        SoapSerializationEnvelope envelope;
        HttpTransportSE androidHttpTransport;
        SoapObject objMessages = null;
        private String url = StaticValues.SERVICE_URL;
        String SOAP_ACTION;

        /**
         * Builds a SOAP 1.1 envelope around the current request, so it must run after request has
         * been assigned. MarshalBase64 lets the byte[] property be written as base64, and dotNet
         * switches ksoap2 to the .NET encoding style. If building fails, the error is only printed
         * and androidHttpTransport can be left without a value.
         */
        protected void SetEnvelope() {
            try {
                envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                MarshalBase64 marshal = new MarshalBase64();
                marshal.register(envelope);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.debug = true;

            } catch (Exception e) {
                System.out.println("Soap Exception---->>>" + e.toString());
            }
        }

        /**
         * Sends one file with its metadata and returns the service's reply as text. It does not
         * throw: a failure comes back as the exception's toString() and sets value to "error".
         */
        public String SendByteArray(String MethodName,byte[] ByteArray , String FileType ,String FileName ,String FileSize,String UserId,String ItemId) {
            String res = "";
            try {


                // The namespace string is joined directly to the method name; no separator is
                // added here.
                SOAP_ACTION = namespace + MethodName;
                request = new SoapObject(namespace, MethodName);
                request.addProperty("ByteArray",ByteArray );
                request.addProperty("FileType", FileType);
                request.addProperty("FileName",FileName );
                request.addProperty("FileSize", FileSize);
                request.addProperty("UserId", UserId);
                request.addProperty("ItemId",ItemId );
                SetEnvelope();

                // Only a failure of the call itself, or of reading its response, sets value to
                // "error", which the Send task's onPostExecute checks. The outer catch covers
                // building the request and leaves value unchanged.
                try {
                    androidHttpTransport.call(SOAP_ACTION, envelope);
                    res = envelope.getResponse().toString();

                } catch (Exception e) {
                    res = e.toString();
                    value = "error";
                }
            } catch (Exception e) {
                res = e.toString();
            }
            return res;
        }

    }


    /**
     * Uploads documents one at a time. Each instance sends udd and, when it completes, starts a
     * new instance for the next index, or after a failed file shows the server error and stops.
     * Documents are the last category, so after the last one the list is cleared and the screen
     * finishes.
     */
    public class SendDoc extends AsyncTask<String,Integer,String> {
        /**
         * Position of the current file in DocumentFragment.uploadArray. It is parsed from the
         * execute argument and incremented after the upload.
         */
        int index;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Passing (0, 0, true) makes the notification's progress bar indeterminate while the
            // file is sent. The builder was prepared by uploadNext or by the previous run.
            mBuilder.setProgress(0, 0, true);
            mNotifyManager.notify(id, mBuilder.build());

            pdialog = new ProgressDialog(Reminder.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Uploading Documents...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mBuilder.setProgress(0, values[0], false);
            mNotifyManager.notify(id, mBuilder.build());


        }

        @Override
        protected String doInBackground(String... params) {
            // Callers pass "0" for the first file and String.valueOf(index) after that, so the
            // parse always receives a decimal integer.
            index=Integer.parseInt(params[0]);
            WebServicesCalls com = new WebServicesCalls();
            // The method's result is ignored: success or failure travels through the value field,
            // and the reply text goes into aResponse.
            aResponse = com.SendByteArray("Add_Upload_File",udd.getFileArray(),udd.getFileType(),udd.getFileName(),
                   udd.getFileSize(),udd.getUserId(),ItemID);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


            pdialog.dismiss();
            // The finished file's notification is updated under the current id before id is
            // incremented for the next file. A failed file ends the chain with the server error
            // dialog, and the files stay queued.
            mBuilder.setContentText("error".equals(value) ? "Upload failed" : "Upload complete");
            mBuilder.setProgress(0, 0, false);
            mNotifyManager.notify(id, mBuilder.build());
            if ("error".equals(value)) {
                // Calling UploadSavedData's onPostExecute directly, without executing the task,
                // reuses its "Server Error!" dialog. No progress dialog is created, and its Try
                // Again re-enables the Upload button.
                new UploadSavedData().onPostExecute(value);
                return;
            }
            // With 3 queued documents, index goes 0 to 1 and then 1 to 2, each time starting a new
            // run. After the third file it becomes 3, which is not below 3, so the else branch
            // clears the list and finishes.
            index++;
            if(index<DocumentFragment.uploadArray.size()){
                pdialog.dismiss();
                // The next document must be stored in udd before the new task runs, because its
                // doInBackground reads the field and not the list.
                udd=DocumentFragment.uploadArray.get(index);
                        // Raising id before the new builder is posted keeps the finished file's
                        // notification and adds a separate one for the next file.
                        id++;
                        mNotifyManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mBuilder = new NotificationCompat.Builder(Reminder.this);
                        mBuilder.setContentTitle(udd.getFileName())
                                .setContentText("Upload in progress")
                                .setSmallIcon(R.drawable.ic_backup_white_48dp);
                String indexNew = String.valueOf(index);
                // A new SendDoc is needed because an AsyncTask instance can be executed only once.
                new SendDoc().execute(indexNew);

            }else{
                pdialog.dismiss();
                Toast.makeText(Reminder.this, "Document Files Uploaded", Toast.LENGTH_SHORT).show();
                DocumentFragment.uploadArray.clear();
                // Documents come last in uploadNext's order, so nothing can be left to send here
                // and the screen closes directly.
                finish();
            }


        }
    }

    /**
     * Same chain for videos. When the list runs out it hands over to documents through uploadNext,
     * or finishes the screen if there are none.
     */
    public class SendVideo extends AsyncTask<String,Integer,String> {
        int index;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mBuilder.setProgress(0, 0, true);
            mNotifyManager.notify(id, mBuilder.build());

            pdialog = new ProgressDialog(Reminder.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Uploading Video Files...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mBuilder.setProgress(0, values[0], false);
            mNotifyManager.notify(id, mBuilder.build());


        }

        @Override
        protected String doInBackground(String... params) {
            // As in SendDoc, the position comes from the execute argument, and the file itself
            // from uvd.
            index=Integer.parseInt(params[0]);
            WebServicesCalls com = new WebServicesCalls();
            aResponse = com.SendByteArray("Add_Upload_File",uvd.getFileArray(),uvd.getFileType(),uvd.getFileName(),
                    uvd.getFileSize(),uvd.getUserId(),ItemID);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


            pdialog.dismiss();
            mBuilder.setContentText("error".equals(value) ? "Upload failed" : "Upload complete");
            mBuilder.setProgress(0, 0, false);
            mNotifyManager.notify(id, mBuilder.build());
            if ("error".equals(value)) {
                // As with documents, a failed video stops the chain. This video and the videos
                // after it stay queued in VideosFragment.uploadArray.
                new UploadSavedData().onPostExecute(value);
                return;
            }
            index++;
            if(index<VideosFragment.uploadArray.size()){
                pdialog.dismiss();
                // The next video is stored in uvd before the next task starts, because
                // doInBackground reads only that field.
                uvd=VideosFragment.uploadArray.get(index);
                id++;
                mNotifyManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(Reminder.this);
                mBuilder.setContentTitle(uvd.getFileName())
                        .setContentText("Upload in progress")
                        .setSmallIcon(R.drawable.ic_backup_white_48dp);

                String indexNew = String.valueOf(index);
                new SendVideo().execute(indexNew);


            }else{
                pdialog.dismiss();
                Toast.makeText(Reminder.this, "Video Files Uploaded", Toast.LENGTH_SHORT).show();
                VideosFragment.uploadArray.clear();
                // The video list is cleared first, so uploadNext skips past it to documents, or
                // calls finish when that list is empty too.
                uploadNext();


            }


        }
    }

    /**
     * Same chain for audio. When the list runs out it hands over through uploadNext to the next
     * category that has files, and it finishes the screen only if both videos and documents are
     * empty.
     */
    public class SendAudio extends AsyncTask<String,Integer,String> {
        int index;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mBuilder.setProgress(0, 0, true);
            mNotifyManager.notify(id, mBuilder.build());

            pdialog = new ProgressDialog(Reminder.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Uploading Audio Files...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mBuilder.setProgress(0, values[0], false);
            mNotifyManager.notify(id, mBuilder.build());


        }

        @Override
        protected String doInBackground(String... params) {
            // index comes from the execute argument. The audio file sent is whatever uad holds.
            index=Integer.parseInt(params[0]);
            WebServicesCalls com = new WebServicesCalls();
            aResponse = com.SendByteArray("Add_Upload_File",uad.getFileArray(),uad.getFileType(),uad.getFileName(),
                  uad.getFileSize(),uad.getUserId(),ItemID);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


            pdialog.dismiss();
            mBuilder.setContentText("error".equals(value) ? "Upload failed" : "Upload complete");
            mBuilder.setProgress(0, 0, false);
            mNotifyManager.notify(id, mBuilder.build());
            if ("error".equals(value)) {
                // A failed audio file shows the shared server error dialog and ends the chain,
                // leaving MusicFragment.uploadArray as it is.
                new UploadSavedData().onPostExecute(value);
                return;
            }
            index++;
            if(index<MusicFragment.uploadArray.size()){
                pdialog.dismiss();
                // uad must hold the next audio file before the new SendAudio runs.
                uad=MusicFragment.uploadArray.get(index);
                id++;
                mNotifyManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(Reminder.this);
                mBuilder.setContentTitle(uad.getFileName())
                        .setContentText("Upload in progress")
                        .setSmallIcon(R.drawable.ic_backup_white_48dp);

                String indexNew = String.valueOf(index);
                new SendAudio().execute(indexNew);

            }else{
                pdialog.dismiss();
                Toast.makeText(Reminder.this, "Audio Files Uploaded", Toast.LENGTH_SHORT).show();
                // Clearing the audio list before uploadNext makes it move on to videos, then
                // documents, or finish.
                MusicFragment.uploadArray.clear();
                uploadNext();

            }


        }
    }

    /**
     * Same chain for images, the first category. When the list runs out it hands over through
     * uploadNext to the next category that has files, or finishes the screen if none has.
     */
    public class SendImage extends AsyncTask<String, Integer, String> {
        int index;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mBuilder.setProgress(0, 0, true);
            mNotifyManager.notify(id, mBuilder.build());

            pdialog = new ProgressDialog(Reminder.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Uploading Images...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mBuilder.setProgress(0, values[0], false);
            mNotifyManager.notify(id, mBuilder.build());


        }

        @Override
        protected String doInBackground(String... params) {
            // The image sent is taken from uid, which uploadNext or the previous run set.
            index=Integer.parseInt(params[0]);
            WebServicesCalls com = new WebServicesCalls();
            aResponse = com.SendByteArray("Add_Upload_File",uid.getFileArray(),uid.getFileType(),uid.getFileName(),
                    uid.getFileSize(),uid.getUserId(),ItemID);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


                pdialog.dismiss();
                // aResponse holds either the SOAP reply or the text of the exception that
                // SendByteArray caught.
                Log.i("RESPONSE:",aResponse);
                mBuilder.setContentText("error".equals(value) ? "Upload failed" : "Upload complete");
                mBuilder.setProgress(0, 0, false);
                mNotifyManager.notify(id, mBuilder.build());
                if ("error".equals(value)) {
                    new UploadSavedData().onPostExecute(value);
                    return;
                }
                index++;
            if(index<ImageFragment.uploadArray.size()){
                pdialog.dismiss();
                // uid is replaced by the next list element before the next SendImage is started.
                uid=ImageFragment.uploadArray.get(index);
                id++;
                mNotifyManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(Reminder.this);
                mBuilder.setContentTitle(uid.getFileName())
                        .setContentText("Upload in progress")
                        .setSmallIcon(R.drawable.ic_backup_white_48dp);

                String indexNew = String.valueOf(index);
                new SendImage().execute(indexNew);
                }else{
                pdialog.dismiss();
                Toast.makeText(Reminder.this, "Image Files Uploaded", Toast.LENGTH_SHORT).show();
                // Clearing the image list is what stops uploadNext from choosing images again, so
                // it moves on to audio.
                ImageFragment.uploadArray.clear();
                uploadNext();

            }


        }
    }






    /**
     * Starts the first category that still has files queued, in the order images, audio, video,
     * documents. Each category's task clears its list when done and calls this again, so the chain
     * goes on with the next category that has files, and the screen finishes when none has.
     */
    void uploadNext() {
        // Categories are checked in a fixed order. Because every finished category clears its
        // list, each call moves to the next non-empty one.
        if (ImageFragment.uploadArray.size() != 0) {

            // Connectivity is checked only when a category starts, not before each later file in
            // it. Without a network, the dialog is shown and the remaining lists stay queued.
            if(isNetworkAvailable()){
                mNotifyManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The builder is created before execute, because SendImage.onPreExecute posts it
                // at once under the current id.
                mBuilder = new NotificationCompat.Builder(Reminder.this);
                mBuilder.setContentTitle(ImageFragment.uploadArray.get(0).getFileName())
                        .setContentText("Upload in progress")
                        .setSmallIcon(R.drawable.ic_backup_white_48dp);
                uid = ImageFragment.uploadArray.get(0);
                String index = "0";
                // The "0" tells the task its position, so that its onPostExecute can step to
                // element 1.
                new SendImage().execute(index);

            }else{
                // These network dialogs use the default dialog theme, unlike the dark-styled
                // dialogs elsewhere on this screen.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Reminder.this);
                alertDialogBuilder.setTitle("Network Problem!");
                alertDialogBuilder
                        .setMessage("Check your Internet Connection.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }



        }else if (MusicFragment.uploadArray.size() != 0) {
            if(isNetworkAvailable()){

                mNotifyManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(Reminder.this);
                mBuilder.setContentTitle(MusicFragment.uploadArray.get(0).getFileName())
                        .setContentText("Upload in progress")
                        .setSmallIcon(R.drawable.ic_backup_white_48dp);
                // uad is set to the first audio file, and the task starts at position 0.
                uad = MusicFragment.uploadArray.get(0);
                String index = "0";
                new SendAudio().execute(index);


            }else{
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Reminder.this);
                alertDialogBuilder.setTitle("Network Problem!");
                alertDialogBuilder
                        .setMessage("Check your Internet Connection.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }


        }else if (VideosFragment.uploadArray.size() != 0) {
            if(isNetworkAvailable()){

                mNotifyManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(Reminder.this);
                mBuilder.setContentTitle(VideosFragment.uploadArray.get(0).getFileName())
                        .setContentText("Upload in progress")
                        .setSmallIcon(R.drawable.ic_backup_white_48dp);
                // Videos are reached only when the image and audio lists are both empty.
                uvd = VideosFragment.uploadArray.get(0);
                String index = "0";
                new SendVideo().execute(index);


            }else{
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Reminder.this);
                alertDialogBuilder.setTitle("Network Problem!");
                alertDialogBuilder
                        .setMessage("Check your Internet Connection.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }


        }else if (DocumentFragment.uploadArray.size() != 0) {
            if(isNetworkAvailable()){

                mNotifyManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(Reminder.this);
                mBuilder.setContentTitle(DocumentFragment.uploadArray.get(0).getFileName())
                        .setContentText("Upload in progress")
                        .setSmallIcon(R.drawable.ic_backup_white_48dp);

                // Documents are reached only when the other three lists are empty. SendDoc
                // finishes the screen after the last document.
                udd = DocumentFragment.uploadArray.get(0);
                String index = "0";
                new SendDoc().execute(index);


            }else{
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Reminder.this);
                alertDialogBuilder.setTitle("Network Problem!");
                alertDialogBuilder
                        .setMessage("Check your Internet Connection.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }


        } else {
            // No file is queued in any category, so the item upload is complete and the screen
            // closes.
            finish();
        }
    }

    /**
     * Posts the item form to the URL given and reads the item id from the XML reply. It reports
     * through the activity's user and value fields.
     */
    public class SendTitleXML {
        /**
         * TAG_START marks the element whose start creates a fresh User. TAG_ITEM_ID is the element
         * whose text is stored as the item id. Both are compared without regard to case.
         */
        public static final String TAG_START = "StartElement";
        public static final String TAG_ITEM_ID = "ItemId";

        private XmlPullParserFactory factory;
        private XmlPullParser parser;
        private InputStream urlStream;
        private String text;
        private String tagName;
        private String urlString;

        /**
         * The URL is stored here, and parse passes it to postForm.
         */
        public SendTitleXML(String urlString) {
            this.urlString = urlString;
        }

        /**
         * Sends a form-encoded POST and returns the reply stream. A timeout sets value to
         * "timeout". A FileNotFoundException, which HttpURLConnection throws when reading a
         * missing resource, leaves value as it was and makes this return null.
         */
        public InputStream postForm(String urlString) throws IOException {

            URL url;
            InputStream stream = null;
            try {
                url = new URL(urlString);
                // setFollowRedirects is static in HttpURLConnection, so turning it off affects
                // every connection the process opens afterwards, not only this one.
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                // The read timeout is 10 seconds and the connect timeout 15 seconds. Going past
                // either throws SocketTimeoutException, which the catch below turns into
                // "timeout".
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);


                Uri.Builder builder = new Uri.Builder();
                // The level flags depend on the switch. Off sends Level1=1, Level2=0, Level3=0. On
                // sends Level1=0, Level2=0, Level3=1. Level2 is never 1 here.
                if(!secLvl.isChecked()){
                     builder
                            .appendQueryParameter("UserId", SignIn.GetPreferences("ID", Reminder.this))
                            .appendQueryParameter("Title", TextFragment.GetPreferences("TITLE", Reminder.this))
                            .appendQueryParameter("Description", TextFragment.GetPreferences("DESC", Reminder.this))
                            .appendQueryParameter("Level1", "1")
                            .appendQueryParameter("Level2", "0")
                            .appendQueryParameter("Level3", "0")
                            .appendQueryParameter("AddedDateTime", datetime);
                }else{
                    builder
                            .appendQueryParameter("UserId", SignIn.GetPreferences("ID", Reminder.this))
                            .appendQueryParameter("Title", TextFragment.GetPreferences("TITLE", Reminder.this))
                            .appendQueryParameter("Description", TextFragment.GetPreferences("DESC", Reminder.this))
                            .appendQueryParameter("Level1", "0")
                            .appendQueryParameter("Level2", "0")
                            .appendQueryParameter("Level3", "1")
                            .appendQueryParameter("AddedDateTime", datetime);

                }

                // getEncodedQuery joins the pairs with & and percent-encodes their values, so a
                // title of "My notes" is sent as Title=My%20notes.
                String query = builder.build().getEncodedQuery();

                // getOutputStream opens the connection, so the connect() call below does nothing
                // further. The body must be fully written and closed before the response code is
                // read.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                int serverResponseCode = conn.getResponseCode();

                // A status of 500 or more marks the attempt as "error" before the stream is read.
                // For error statuses getInputStream throws an IOException, which is not caught
                // here and reaches parse's catch, so "error" is what UploadSavedData sees.
                if(serverResponseCode>=500){
                    value ="error";
                }
                stream = conn.getInputStream();

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                value ="timeout";
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            return stream;
        }

        /**
         * Pulls events until the end of the document. getName is null for TEXT events, which is
         * why only the START_TAG and END_TAG cases compare tagName.
         */
        public List<User> parse() {
            int eventType;

            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                urlStream = postForm(urlString);
                parser.setInput(urlStream, null);
                // For a reply like <StartElement><ItemId>42</ItemId></StartElement>, the start tag
                // creates a User and the TEXT event stores "42". The ItemId end tag then sets the
                // item id and sets value to "valid".
                eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    tagName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:

                            if (tagName.equalsIgnoreCase(TAG_START)) {
                                user = new User();
                            }
                            break;

                        case XmlPullParser.TEXT:
                            // text keeps only the most recent TEXT event, so it holds the id's
                            // text when the ItemId end tag arrives right after it.
                            text = parser.getText();
                            break;

                        case XmlPullParser.END_TAG:


                            if (tagName.equalsIgnoreCase(TAG_ITEM_ID)) {
                                value="valid";
                                user.setItemId(text);
                            }

                            break;

                    }
                    eventType = parser.next();



                }
                // The stream is closed only when parsing reaches the end; an exception skips this
                // close.
                urlStream.close();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            // The item id reaches the caller through user and value, not through this returned
            // list.
            return parsedList;
        }
    }

    /**
     * First step of an upload. It creates the item on the server, then starts the first non-empty
     * file category, or finishes the screen when no file is queued.
     */
    public class UploadSavedData extends AsyncTask<String,Void,String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This dialog covers the item request. Each file task later shows its own dialog.
            pdialog = new ProgressDialog(Reminder.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Preparing Uploading...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Add_Item is addressed on the same base URL that the SOAP transport uses.
            String finalUrl = StaticValues.SERVICE_URL+ "/Add_Item";
            //first getting title, description and time from text fragment then
            //post that data using url
            SendTitleXML parseData = new SendTitleXML(finalUrl);
            //then get that item id from that posted data
            parsedList = parseData.parse();

            // value is "valid" when an ItemId arrived, "error" after a server or SOAP failure, and
            // "timeout" after a socket timeout. If none of these was set, it keeps its earlier
            // value, which is null on the first attempt.
            return value;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            pdialog.dismiss();
            // Only the timeout dialog starts a new attempt. "Try Again" on a server error, or on a
            // reply without an item id, closes the dialog and enables Upload again.
            if (s == null || "error".equalsIgnoreCase(s)){

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Reminder.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder
                        .setMessage("Failed to make connection to server.")
                        .setCancelable(false)
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                btnUploadData.setEnabled(true);
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }else if("timeout".equalsIgnoreCase(s)){

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Reminder.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder
                        .setMessage("Connection Timeout!")
                        .setCancelable(false)
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // The retry checks connectivity again and runs a new
                                // UploadSavedData, because the finished instance can't be executed
                                // twice. The same datetime is sent again.
                                if (isNetworkAvailable()) {
                                    
                                    new UploadSavedData().execute();
                                } else {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Reminder.this, R.style.AppTheme_Dark_Dialog);
                                    alertDialogBuilder.setTitle("Network Problem!");
                                    alertDialogBuilder
                                            .setMessage("Check your Internet Connection.")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                }
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }else{
                        // This branch covers "valid" and any other non-null string. ItemID is
                        // taken from the last User the parser built.
                        ItemID= user.getItemId();

                    // If the reply had no ItemId element, ItemID stays null and no file upload
                    // starts.
                    if(ItemID!=null){
                        // uploadNext begins with the first non-empty category, or finishes the
                        // screen when no file is queued.
                        uploadNext();
                    }



            }

        }
    }
    }
