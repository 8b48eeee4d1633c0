/*
 * Lets a user queue up to five MP4 videos from the device gallery and upload them one after
 * another to a SOAP web service. On start it posts the user id to the storage details endpoint,
 * parses the XML reply and derives availSize, the room left for videos. Each pick is checked
 * against that room, through the running total temp, and against a 20 MB per-file cap before its
 * bytes are read into memory. Picked videos live in two static lists kept index-aligned: values
 * for the on-screen rows and uploadArray for the payloads. Uploading runs SendVideos for index 0,
 * and each task's onPostExecute starts the next index, so sends never overlap and each file gets
 * its own notification; a failure drops only the videos already sent.
 */
package telbetec.cloudvault;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import telbetec.cloudvault.Adapter.VideoAdapter;
import telbetec.cloudvault.POJO.FileDetail;
import telbetec.cloudvault.POJO.StorageDetails;
import telbetec.cloudvault.POJO.UploadDocumentDetails;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AddVideoServer extends AppCompatActivity {

    /**
     * Request code passed to the chooser; onActivityResult acts only on results that carry it
     * together with RESULT_OK.
     */
    public static final int PICK_FROM_GALLERY = 1000;
    ListView videoList;
    /**
     * Reply text of the most recent SOAP upload, or null when the call failed; SendByteArray
     * writes it and SendVideos passes it to onPostExecute, which decides between continuing and
     * stopping.
     */
    public static String aResponse;
    AlertDialog alertDialog;

    VideoAdapter adapter;

    /**
     * Rows shown in the list. Entry i here and entry i in uploadArray describe the same video, so
     * every add and remove below touches both lists at the same position.
     */
    public static ArrayList<FileDetail> values= new ArrayList<>();
    /**
     * Upload payloads, one per row of values; the upload chain reads them in order from index 0.
     */
    public static ArrayList<UploadDocumentDetails> uploadArray=new ArrayList<>();

    FloatingActionMenu addVideo;
    FloatingActionButton fabPickVideo,fabUpload;
    StorageDetails storageDetails;
    List<StorageDetails> parsedList;
    /**
     * The upload being sent or removed. SendVideos reads it on a background thread, and the chain
     * only reassigns it after the previous send has returned.
     */
    public static UploadDocumentDetails ud = new UploadDocumentDetails();

    /**
     * value is the status marker of the storage fetch: "error" for a server status of 500 or more,
     * "timeout" on a socket timeout, "valid" once an ImageTotal element closes. GetStorage returns
     * it, and null or "error" selects the failure dialog.
     */
    String selectedVideoPath,value,filename;
    byte[] videoBytes;
    ProgressDialog pdialog;
       /**
        * availSize is the room for new videos, set by GetStorage as the VideoTotal figure minus
        * the VideoUsed figure. It stays 0 until that fetch succeeds, so before then any video with
        * a positive size fails the storage check.
        */
       int arraylistsize;long availSize;
    long videoTotal,videoAvail;

    /**
     * Notification service and builder for the current upload; SendVideos replaces both for each
     * following file.
     */
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Notification id, incremented for each file after the first so that every upload keeps its
     * own notification.
     */
    int id=1;

    /**
     * Bytes of every queued video. A pick adds its size before the storage check and takes it back
     * on every rejection, and a removal subtracts it. Example: 30 MB queued plus a 15 MB pick
     * gives 45 MB, which is then compared with availSize.
     */
    long temp=0;
    long videosTotal,videosAvail;

    /**
     * Menus revealed with a staggered delay in onCreate; only the video menu is added.
     */
    private List<FloatingActionMenu> menus = new ArrayList<>();
    /**
     * Posts the delayed reveal of the menu button onto the main thread.
     */
    private Handler mUiHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_video_server);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Add Videos");

        videoList = (ListView) findViewById(R.id.Video_Listview);
        // The storage room must be known before any pick can pass the storage check, so the fetch
        // starts at once. Without a network the only button of the dialog closes the activity.
        if (StaticValues.isNetworkAvailable(AddVideoServer.this)) {
            new GetStorage().execute();

        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddVideoServer.this,R.style.AppTheme_Dark_Dialog);
            alertDialogBuilder.setTitle("Network Problem!");
            alertDialogBuilder.setMessage("Check your Internet Connection.").setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            });
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        addVideo=(FloatingActionMenu) findViewById(R.id.fab_menu_videos);
        fabPickVideo=(FloatingActionButton) findViewById(R.id.fab_action_video_gallery);
        fabUpload=(FloatingActionButton) findViewById(R.id.fab_action_upload);


        menus.add(addVideo);

        // The menu starts hidden without animation and is shown animated 100 ms later, each
        // further menu 50 ms after the previous one.
        addVideo.hideMenuButton(false);
        addVideo.setClosedOnTouchOutside(true);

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

        fabPickVideo.setOnClickListener(clickListener);
        fabUpload.setOnClickListener(clickListener);

        // The adapter wraps the same list object that later picks and removals change, so
        // notifyDataSetChanged alone is enough to refresh the rows.
        if(values!=null){
            populateListview();
        }

        videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows store the file path found by getPath, so the path is parsed into a Uri and
                // handed to any app that can show video/mp4.
                Uri uri = Uri.parse(values.get(position).getUri());


                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setDataAndType(uri, "video/mp4");
                startActivity(intent);
            }
        });

        videoList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, final long id) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddVideoServer.this,R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Alert!");
                alertDialogBuilder.setMessage("Are you sure you want to remove this video?").setCancelable(false)
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).setNegativeButton("Remove", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row's size goes back into the room before both lists drop the same
                        // position, keeping them aligned. Example: with 50 MB queued, removing a
                        // 12 MB video leaves temp at 38 MB.
                        ud=uploadArray.get(position);
                        temp=temp-Long.parseLong(ud.getFileSize());
                        Log.i("TEMP--",getFileSize(temp));
                        values.remove(position);
                        uploadArray.remove(position);

                        Animation anim = AnimationUtils.loadAnimation(AddVideoServer.this, android.R.anim.fade_out);
                        anim.setDuration(1000);
                        view.startAnimation(anim);

                        // The adapter refresh waits for the one-second fade, so the row fades out
                        // before the list redraws without it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        }, anim.getDuration());
                    }
                });

                alertDialog = alertDialogBuilder.create();
                // The dialog's buttons exist only once it is shown, so the colour is applied in
                // onShow rather than right after create.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_btn));
                    }
                });

                alertDialog.show();
                return true;
            }
        });
    }

    /**
     * Handles both actions of the floating menu and closes the menu in every branch.
     */
    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.fab_action_video_gallery:
                    // At most five videos can be queued. The picker asks for any video type, and
                    // onActivityResult later keeps only video/mp4.
                    if(values.size()<5){
                        addVideo.close(true);
                        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        i.setType("video/*");
                        startActivityForResult( Intent.createChooser( i, "Select Video"), PICK_FROM_GALLERY);
                    }
                    else{
                        Toast.makeText(getApplicationContext(),"Reached max limit",Toast.LENGTH_SHORT).show();
                        addVideo.close(true);
                    }


                    break;
                case R.id.fab_action_upload:
                    // An empty queue is refused. Otherwise a notification is prepared for the
                    // first file and the chain starts at index 0 with ud already pointing at it,
                    // because SendVideos sends ud rather than looking up its index argument.
                    int sizes=values.size();
                    if(sizes==0){
                        Toast.makeText(getApplicationContext(),"Nothing to Upload",Toast.LENGTH_SHORT).show();
                        addVideo.close(true);
                    }
                    else{
                        addVideo.close(true);
                        if (StaticValues.isNetworkAvailable(AddVideoServer.this)) {
                            mNotifyManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mBuilder = new NotificationCompat.Builder(AddVideoServer.this);
                            // The notification title is the upload name, including its time
                            // prefix.
                            mBuilder.setContentTitle(uploadArray.get(0).getFileName())
                                    .setContentText("Upload in progress")
                                    .setSmallIcon(R.drawable.ic_backup_white_48dp);
                            ud=uploadArray.get(0);
                            String index="0";
                            new SendVideos().execute(index);
                        } else {
                            // Unlike the start-up dialog, this one leaves the activity open so the
                            // queue can be sent later.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddVideoServer.this);
                            alertDialogBuilder.setTitle("Network Problem!");
                            alertDialogBuilder.setMessage("Check your Internet Connection.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    }


                    break;

            }
        }
    };



    /**
     * Validates a picked video and queues it. The checks run in this order: a resolvable file
     * path, MIME type video/mp4, the running total within availSize, then the 20 MB cap; only a
     * video passing all of them is read into memory and added to both lists.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_FROM_GALLERY && resultCode == RESULT_OK){

            Uri mVideoURI = data.getData();
            // getPath gives null when the provider returns no cursor; that case is refused below
            // with a hint to use the default gallery.
            selectedVideoPath = getPath(mVideoURI);
            String mimeType = getContentResolver().getType(mVideoURI);

            // The provider's own metadata supplies the display name and byte size shown in the
            // row.
            Cursor returnCursor = getContentResolver().query(mVideoURI, null, null, null, null);
            if(returnCursor!=null){
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                returnCursor.moveToFirst();
                String size=getFileSize(returnCursor.getLong(sizeIndex));


                try{
                    if(mimeType!=null){
                        if(mimeType.equalsIgnoreCase("video/mp4")){
                            if (selectedVideoPath == null) {
                                Toast.makeText(getApplicationContext(),"Select video from your default gallery application.",Toast.LENGTH_LONG).show();
                            } else{
                                // The size is added before comparing, so the check covers
                                // everything already queued plus this file; each branch that
                                // refuses the file subtracts it again.
                                temp=temp+returnCursor.getLong(sizeIndex);
                                Log.i("TEMP",getFileSize(temp));
                                Log.i("AVAIL",getFileSize(availSize));
                                if(temp<=availSize){
                                    // 20971520 is 20 × 1024 × 1024 bytes, the 20 MB cap named in
                                    // the toast; a file of exactly that size still passes.
                                    if(returnCursor.getLong(sizeIndex)<=20971520){
                                        try {
                                            // The whole file is copied into memory in 1 KB reads,
                                            // because the SOAP call sends it as one byte array.
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            FileInputStream fis = new FileInputStream(new File(selectedVideoPath));

                                            byte[] buf = new byte[1024];
                                            int n;
                                            while (-1 != (n = fis.read(buf)))
                                                baos.write(buf, 0, n);
                                            fis.close();

                                            videoBytes = baos.toByteArray();

                                            File fi = new File(selectedVideoPath);
                                            // filename is the last segment of the file path, which
                                            // can differ from the provider's display name used for
                                            // the row.
                                            filename=fi.getName();


                                            UploadDocumentDetails uds=new UploadDocumentDetails();
                                            uds.setFileArray(videoBytes);
                                            uds.setFileType("Video");
                                            // Prefixing the current time in milliseconds keeps two
                                            // uploads of the same file from sharing a name, giving
                                            // names like "<millis>_clip.mp4".
                                            uds.setFileName(String.valueOf(System.currentTimeMillis())+"_"+filename);
                                            uds.setFileSize(String.valueOf(returnCursor.getLong(sizeIndex)));
                                            // The owner id comes from the sign-in preferences
                                            // under the key "ID".
                                            uds.setUserId(SignIn.GetPreferences("ID", AddVideoServer.this));
                                            uploadArray.add(uds);

                                            arraylistsize=uploadArray.size();
                                            FileDetail fd=new FileDetail();
                                            fd.setUri(selectedVideoPath);
                                            fd.setName(returnCursor.getString(nameIndex));
                                            fd.setSize(size);
                                            values.add(fd);
                                            adapter.notifyDataSetChanged();
                                        } catch (Exception ignored) {
                                            // A video that cannot be read is not queued and gives
                                            // its room back.
                                            temp=temp-returnCursor.getLong(sizeIndex);
                                            Toast.makeText(getApplicationContext(),"Select video from your default gallery application.",Toast.LENGTH_LONG).show();
                                        }
                                        }


                                    else
                                    {
                                        temp=temp-returnCursor.getLong(sizeIndex);
                                        Toast.makeText(getApplicationContext(),"Max File Size 20MB",Toast.LENGTH_LONG).show();
                                    }
                                }
                                else{
                                    temp=temp-returnCursor.getLong(sizeIndex);
                                    Toast.makeText(getApplicationContext(),"Storage Limit(1 GB) Exceeded",Toast.LENGTH_LONG).show();
                                }

                            }
                        }
                        else{
                            Toast.makeText(getApplicationContext(),"Select valid file format.",Toast.LENGTH_LONG).show();
                        }
                    }
                    else{
                        Toast.makeText(getApplicationContext(),"Select valid file format.",Toast.LENGTH_LONG).show();
                    }
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                }


                returnCursor.close();
            }

        }
    }

    /**
     * Attaches a VideoAdapter over values. It must run before the first pick or removal, since
     * both call adapter directly.
     */
    private void populateListview() {

        adapter = new VideoAdapter(this, values);
        videoList.setAdapter(adapter);

        videoList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        videoList.setCacheColorHint(Color.TRANSPARENT);
    }

    /**
     * Looks up the MediaStore DATA column for the content Uri to get a file path. Returns null
     * when the query gives no cursor; if the lookup throws, the cursor is closed and the Uri's own
     * path is used instead, which must then open as a FileInputStream.
     */
    public String getPath(Uri uri) {
        Cursor cursor = null;
        String filePath = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                filePath = cursor.getString(idx);

            }


        } catch (Exception e) {
            if (cursor != null)
                cursor.close();
            filePath = uri.getPath();
        }
        return filePath;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean flag;

        // The toolbar's up arrow closes the activity; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            flag = true;
            finish();
        } else
            flag = super.onOptionsItemSelected(item);

        return flag;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // values and uploadArray are static and would otherwise carry this list, and its
        // uploads, into the next instance of the activity.
        values.clear();
        uploadArray.clear();
    }

    /**
     * Holds one SOAP request and its transport, and a new instance is made for each upload.
     * SetEnvelope must run after request is built, because it places request into the envelope.
     */
    public class WebServicesCalls {
        String namespace = StaticValues.NAMESPACE;
        SoapSerializationEnvelope envelope;
        HttpTransportSE androidHttpTransport;
        String SOAP_ACTION;
        SoapObject request = null;
        SoapObject objMessages = null;
        private String url= StaticValues.SERVICE_URL;



        /**
         * Builds a SOAP 1.1 envelope in .NET style with base64 marshalling registered, so the byte
         * array property is serialized as base64 text. A failure here is only printed, and the
         * later call then fails and yields null.
         */
        protected void SetEnvelope() {
            try {
                envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                new MarshalBase64().register(envelope);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                androidHttpTransport = new HttpTransportSE(this.url);
                androidHttpTransport.debug = true; }
            catch (Exception e) {
                System.out.println("Soap Exception---->>>" + e.toString());
            }
        }


        /**
         * Sends one file with its metadata to the named service method. It never throws: any
         * failure leaves aResponse null, which is also returned.
         */
        public String SendByteArray(String MethodName, byte[] fileArray , String fileType, String name, String size, String ownerId, String itemId){
            try {
                // The SOAP action is the namespace string followed directly by the method name,
                // such as Add_Upload_File.
                SOAP_ACTION = namespace + MethodName;
                request = new SoapObject(namespace, MethodName);

                // These six property names are the parameters the service method receives.
                request.addProperty("ByteArray", fileArray);
                request.addProperty("FileType", fileType);
                request.addProperty("FileName", name);
                request.addProperty("FileSize", size);
                request.addProperty("UserId", ownerId);
                request.addProperty("ItemId", itemId);

                SetEnvelope();
                try {
                    this.androidHttpTransport.call(this.SOAP_ACTION,this.envelope);
                    // The response's string form is kept; a fault or network error goes to the
                    // catch and leaves null.
                    aResponse  = this.envelope.getResponse().toString();
                } catch (Exception e1) {
                    aResponse = null;
                }
            }catch (Exception e) {
                aResponse = null;
            }

            return aResponse;
        }
    }


    //........................................GET STORAGE DETAILS......................................//


    public static void SaveStoragePreferencesVideo(String key, String value, Context c) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        // Writes go to the app's default shared preferences; apply saves them in the background,
        // while later reads in this process already see the new value.
        settings = PreferenceManager.getDefaultSharedPreferences(c);
        editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }


    /**
     * Reads a string saved by SaveStoragePreferencesVideo, or null when the key was never stored.
     */
    public static String GetStoragePreferencesVideo(String key, Context c) {
        SharedPreferences settings;
        settings = PreferenceManager.getDefaultSharedPreferences(c);
        return settings.getString(key, null);
    }

    /**
     * Formats a byte count with 1024-based units and at most one decimal. The unit index is the
     * base-1024 logarithm rounded down: 1536 gives log10(1536)/log10(1024) ≈ 1.06, so index 1,
     * 1536/1024 = 1.5 and "1.5 KB". Zero or negative sizes give "0".
     */
    public static String getFileSize(long size) {
        if (size <= 0)
            return "0";
        final String[] units = new String[]{"Bytes", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Fetches the storage figures in the background behind a blocking progress dialog, then either
     * shows a failure dialog or sets availSize. Its result is the value marker, not the parsed
     * list.
     */
    public class GetStorage extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdialog = new ProgressDialog(AddVideoServer.this,R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Please Wait...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The service URL with /GetStorage_Details appended; GetStorageDetails posts to it and
            // fills storageDetails while parsing.
            String finalUrl = StaticValues.SERVICE_URL + "/GetStorage_Details";
            GetStorageDetails parseData = new GetStorageDetails(finalUrl);
            parsedList = parseData.parse();

            return value;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pdialog.dismiss();

            // A null or "error" marker shows a dialog whose button only dismisses it, so the
            // activity stays open with availSize unchanged.
            if(s==null || s.equalsIgnoreCase("error")) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddVideoServer.this,R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder.setMessage("Failed to make connection to server.").setCancelable(false)
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }
            else if(s.equalsIgnoreCase("timeout")){


                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddVideoServer.this,R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder.setMessage("Connection Timeout!").setCancelable(false)
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (StaticValues.isNetworkAvailable(AddVideoServer.this)) {
                                    new GetStorage().execute();
                                }
                                else {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddVideoServer.this,R.style.AppTheme_Dark_Dialog);
                                    alertDialogBuilder.setTitle("Network Problem!");
                                    alertDialogBuilder.setMessage("Check your Internet Connection.").setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    finish();
                                                }
                                            });
                                    alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                }

                            }
                        });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            else {

                //............... Saving Prefernces ......................//

               videosTotal=Long.parseLong(storageDetails.getTotal_video());
                videosAvail=Long.parseLong(storageDetails.getAvail_video());

                // Both figures are saved under VIDTOTAL and VIDAVAIL; VIDAVAIL holds the value
                // parsed from the VideoUsed element.
                SaveStoragePreferencesVideo("VIDTOTAL", String.valueOf(videosTotal), AddVideoServer.this);
                SaveStoragePreferencesVideo("VIDAVAIL", String.valueOf(videosAvail), AddVideoServer.this);


                //...........................................................//

                videoTotal=videosTotal;
                videoAvail=videosAvail;

                // Room left is the total minus the used figure. Example: a total of 1073741824
                // bytes with 1000000000 used leaves 73741824 bytes for temp to fill.
                availSize=videoTotal-videoAvail;

            }
        }
    }

    /**
     * Posts the user id to the storage URL and reads the XML reply with a pull parser, writing
     * each figure into the activity's storageDetails and setting value.
     */
    public class GetStorageDetails {
        public static final String TAG_START = "StartElement";
        public static final String TAG_IMAGE_TOTAL = "ImageTotal";
        public static final String TAG_AUDIO_TOTAL = "AudioTotal";
        public static final String TAG_VIDEO_TOTAL = "VideoTotal";
        public static final String TAG_DOCUMENT_TOTAL = "DocumentTotal";

        public static final String TAG_IMAGE_USED = "ImageUsed";
        public static final String TAG_AUDIO_USED = "AudioUsed";
        public static final String TAG_VIDEO_USED = "VideoUsed";
        public static final String TAG_DOCUMENT_USED = "DocumentUsed";


        private XmlPullParserFactory factory;
        private XmlPullParser parser;
        private InputStream urlStream;
        private String text;
        private String tagName;
        private String urlString;

        public GetStorageDetails(String urlString) {
            this.urlString = urlString;
        }

        /**
         * Sends a form-encoded POST body "UserId=<id>" with a 15 s connect and 10 s read timeout
         * and returns the reply stream. A timeout sets value to "timeout" and returns null; a
         * FileNotFoundException is printed and also returns null with value unchanged.
         */
        public InputStream postForm(String urlString) throws IOException {
            InputStream inputStream = null;
            try {
                URL url = new URL(urlString);
                // setFollowRedirects is static, so turning redirects off here applies to every
                // HttpURLConnection created afterwards in the process.
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Uri.Builder percent-encodes the id, and getEncodedQuery yields the text after
                // the '?' to use as the body.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("UserId", SignIn.GetPreferences("ID", AddVideoServer.this));

                String queryString = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(queryString);
                writer.flush();
                writer.close();
                os.close();


                conn.connect();

                int serverResponseCode = conn.getResponseCode();
                // The marker is set before the stream is opened, so it still stands if opening the
                // stream then throws and the exception reaches parse.
                if(serverResponseCode>=500){
                    value="error";
                }


                inputStream = conn.getInputStream();


            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                value="timeout";
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return inputStream;
        }

        /**
         * Walks the events of the reply. A StartElement start tag creates a fresh StorageDetails,
         * and end tags before it are ignored. Each later end tag stores the last text seen into
         * the field whose tag name matches case-insensitively; parse errors are printed and end
         * the walk with whatever was stored so far.
         */
        public List<StorageDetails> parse() {
            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();

                urlStream = postForm(urlString);
                parser.setInput(urlStream, null);

                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                        .next()) {
                    // getName is null for text events, which is why only the tag cases compare
                    // tagName.
                    tagName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (tagName.equalsIgnoreCase(TAG_START)) {

                                storageDetails = new StorageDetails();
                            }
                            break;
                        case XmlPullParser.TEXT:
                            // Only the latest text is kept, so each figure must be the text
                            // directly inside its own element.
                            text = parser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            if (storageDetails == null) {
                                break;
                            }
                            if (tagName.equalsIgnoreCase(TAG_IMAGE_TOTAL)) {
                                storageDetails.setTotal_image(text);
                                // Closing an ImageTotal element is what marks the reply valid; the
                                // other elements leave the marker as it was.
                                value="valid";
                            }
                            if (tagName.equalsIgnoreCase(TAG_AUDIO_TOTAL)) {
                                storageDetails.setTotal_audio(text);
                            }
                            if (tagName.equalsIgnoreCase(TAG_VIDEO_TOTAL)) {
                                storageDetails.setTotal_video(text);
                            }
                            if (tagName.equalsIgnoreCase(TAG_DOCUMENT_TOTAL)) {
                                storageDetails.setTotal_docs(text);
                            }
                            if (tagName.equalsIgnoreCase(TAG_IMAGE_USED)) {
                                storageDetails.setAvail_image(text);
                            }
                            if (tagName.equalsIgnoreCase(TAG_AUDIO_USED)) {
                                storageDetails.setAvail_audio(text);
                            }
                            if (tagName.equalsIgnoreCase(TAG_VIDEO_USED)) {
                                storageDetails.setAvail_video(text);
                            }
                            if (tagName.equalsIgnoreCase(TAG_DOCUMENT_USED)) {
                                storageDetails.setAvail_docs(text);
                            }
                            // After every end tag, used figures still missing default to "0", so a
                            // reply without VideoUsed leaves availSize equal to the full video
                            // total.
                            if((storageDetails.getAvail_image())==null){ storageDetails.setAvail_image("0"); }
                            if((storageDetails.getAvail_audio())==null){ storageDetails.setAvail_audio("0"); }
                            if((storageDetails.getAvail_video())==null){ storageDetails.setAvail_video("0"); }
                            if((storageDetails.getAvail_docs())==null){ storageDetails.setAvail_docs("0"); }
                            break;
                        default:
                            break;
                    }
                }

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            return parsedList;
        }

    }


    /**
     * Uploads the file in ud and, on success, starts a new task for the next index; the index
     * travels as a string argument.
     */
    public class SendVideos extends AsyncTask<String, Integer, String> {
        int index;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An indeterminate bar is shown in the notification while the single blocking SOAP
            // call runs.
            mBuilder.setProgress(0, 0, true);
            mNotifyManager.notify(id, mBuilder.build());
            pdialog = new ProgressDialog(AddVideoServer.this,R.style.AppTheme_Dark_Dialog);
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
            // The parsed index is used afterwards to find the next file, or the count of files
            // already sent when this one fails.
            index=Integer.parseInt(params[0]);
            WebServicesCalls com = new WebServicesCalls();
            // The service's reply, null when the call failed, goes on to onPostExecute.
            com.SendByteArray("Add_Upload_File",ud.getFileArray(),ud.getFileType(),ud.getFileName(),ud.getFileSize(),ud.getUserId(), ItemsListDetails.GetPreferences("ITEM_ID", AddVideoServer.this));


            return aResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pdialog.dismiss();
            mBuilder.setContentText(s==null ? "Upload failed" : "Upload complete");
            mBuilder.setProgress(0, 0, false);
            mNotifyManager.notify(id, mBuilder.build());
            // A failed upload stops the chain: the videos sent before it leave both lists, and it
            // and the rest stay queued for another try.
            if(s==null) {
                // Example: with three queued videos and the second failing, index is 1, so only
                // the first entry leaves each list and the failed video becomes entry 0.
                uploadArray.subList(0, index).clear();
                values.subList(0, index).clear();
                adapter.notifyDataSetChanged();
                // The storage fetch's failure branch shows the server error.
                new GetStorage().onPostExecute(null);
                return;
            }
            // With three files, indexes 0 and 1 start another task here and index 2 ends the
            // chain.
            index++;
            if(index<uploadArray.size()) {
               pdialog.dismiss();
                ud=uploadArray.get(index);
                // A new id and builder give the next file its own notification, leaving the
                // finished one showing its result.
                id++;
                mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(AddVideoServer.this);
                mBuilder.setContentTitle(ud.getFileName())
                        .setContentText("Upload in progress")
                        .setSmallIcon(R.drawable.ic_backup_white_48dp);
                String indexNew = String.valueOf(index);
                new SendVideos().execute(indexNew);
            }
            else {
                pdialog.dismiss();
                uploadArray.clear();
                values.clear();
                adapter.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(),"Video Files Uploaded",Toast.LENGTH_SHORT).show();
                // The static filesAdded flag of ItemsListDetails is set before finishing; the
                // lists are already cleared, so onDestroy finds them empty.
                ItemsListDetails.filesAdded = true;
                finish();
            }

        }
    }

}
