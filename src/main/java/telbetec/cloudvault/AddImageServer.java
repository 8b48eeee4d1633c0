/*
 * Lets a user queue up to 15 images from the gallery or the camera and upload them one at a time
 * to a SOAP web service, after first fetching the user's image storage figures through an HTTP
 * POST that returns XML. onCreate starts GetStorage, whose GetStorageDetails.parse fills the
 * storageDetails field and the value status string; GetStorage's onPostExecute turns these into
 * availSize, the room left for images. onActivityResult checks each pick against type, per-file
 * size and the running total temp, then appends entries to the static parallel lists uploadArray,
 * which holds the bytes to send, and values, which holds the grid rows. The upload button starts a
 * chain of SendImages tasks, each sending the shared ud entry through WebServicesCalls and
 * launching the next one on success. The static lists outlive the activity instance, so they are
 * emptied in onDestroy and after a full upload.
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
import android.os.Environment;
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
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import telbetec.cloudvault.Adapter.ImageAdapter;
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

public class AddImageServer extends AppCompatActivity {

    /**
     * Request code for the gallery picker; onActivityResult matches it to choose the gallery
     * branch.
     */
    public static final int PICK_FROM_GALLERY = 1000;

    GridView imgGrid;
    /**
     * Absolute path the camera is told to write to; getFilename sets it before the capture intent
     * is sent, and the camera branch of onActivityResult reads the photo back from it.
     */
    String MEDIA_PATH;
    /**
     * Request code for camera capture, distinct from PICK_FROM_GALLERY so onActivityResult can
     * tell the two results apart.
     */
    public static final int PICK_FROM_CAMERA = 2000;
    /**
     * Response of the last SOAP upload, or null after a failed call, written by each SendImages
     * run.
     */
    public static String aResponse;
    String selectedImagePath, filename;
    ImageAdapter adapter;
    File imgFile;
    byte[] imageByte;
    /**
     * Status of the last storage fetch, written on the background thread and read in
     * GetStorage.onPostExecute.
     */
    String value;

    /**
     * Grid rows for the queued images, index-aligned with uploadArray: both are appended together
     * in onActivityResult and removed together on long press, so position n in each describes the
     * same image.
     */
    public static ArrayList<FileDetail> values = new ArrayList<>();

    FloatingActionMenu addPic;
    FloatingActionButton upload, fabGallery, fabCamera;

    ProgressDialog pdialog;
    AlertDialog alertDialog;
    List<StorageDetails> parsedList;
    StorageDetails storageDetails;

    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Notification id for the current upload; it is incremented for each following image so that
     * every file keeps its own notification.
     */
    int id = 1;
    /**
     * Upload payloads in the same order as values; each carries the bytes, type, name, byte size
     * as text and user id.
     */
    public static ArrayList<UploadDocumentDetails> uploadArray = new ArrayList<>();
    /**
     * Entry the next SendImages run sends; it is set before each execute because doInBackground
     * reads this field rather than indexing uploadArray.
     */
    public static UploadDocumentDetails ud = new UploadDocumentDetails();
    /**
     * Running total in bytes of the queued images; onActivityResult adds each pick before the
     * quota test and subtracts it again on every rejection, and a removal subtracts its size.
     */
    long temp = 0;
    /**
     * availSize is the image room left, total minus used, set only when the storage fetch
     * succeeds; until then it is 0, so any pick of nonzero size fails the quota test.
     */
    long imagesTotal, imagesAvail, imageTotal, imageAvail, availSize;

    /**
     * Formats a byte count with 1024-based units, taking the unit from log10(size)/log10(1024)
     * truncated to an int. Example: 1536 gives 1.058, so group 1 and 1536/1024 = 1.5 KB; 20971520
     * gives group 2 and 20 MB; 1023 stays in Bytes. The pattern keeps at most one decimal digit,
     * and zero or negative sizes return the plain string 0 with no unit.
     */
    public static String getFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"Bytes", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/ Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Function to save Storage detail to shared preferences
     */
    public static void SaveStoragePreferencesImage(String PrefKey, String PrefValue, Context context) {
        // Writes into the app's default preferences; apply updates the in-memory copy at once and
        // writes to disk in the background, so a read straight after sees the new value.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(PrefKey, PrefValue);
        edit.apply();
    }

    /**
     * Function to getStoragedetails from shared preferences
     */
    public static String GetStoragePreferencesImage(String PrefKey, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when the key has never been saved.
        return sp.getString(PrefKey, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_image_server);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Add Images");

        imgGrid = (GridView) findViewById(R.id.gridviewimg);

        // The quota has to be known before any pick can pass the size test, so it is fetched
        // first; without a connection, the dialog's only button closes the screen.
        if (StaticValues.isNetworkAvailable(AddImageServer.this))
            new GetStorage().execute();
        else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddImageServer.this, R.style.AppTheme_Dark_Dialog);
            alertDialogBuilder.setTitle("Network Problem!");
            alertDialogBuilder.setMessage("Check your Internet Connection.").setCancelable(false).setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        addPic = (FloatingActionMenu) findViewById(R.id.fab_menu_pics);
        upload = (FloatingActionButton) findViewById(R.id.fab_action_upload);
        fabGallery = (FloatingActionButton) findViewById(R.id.fab_action_gallery);
        fabCamera = (FloatingActionButton) findViewById(R.id.fab_action_camera);

        // menus has a single entry. The button starts hidden and is revealed with an animation 100
        // ms later, plus 50 ms for each further menu, posted on mUiHandler, which was created with
        // the activity and so posts to the main thread.
        menus.add(addPic);
        addPic.hideMenuButton(false);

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

        // Tapping outside the open menu closes it; all three buttons share clickListener, which
        // tells them apart by view id.
        addPic.setClosedOnTouchOutside(true);
        fabGallery.setOnClickListener(clickListener);
        fabCamera.setOnClickListener(clickListener);
        upload.setOnClickListener(clickListener);

        // values is a static list set at class load and never reassigned, so the grid is always
        // bound to it; later appends appear through adapter.notifyDataSetChanged.
        if (values != null) {
            populateGridview();
        }

        // A long press asks before removing. The positive button is labelled Cancel and only the
        // negative button removes; the onShow listener recolours the positive button because
        // getButton returns it only once the dialog is shown.
        imgGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddImageServer.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Alert!");
                alertDialogBuilder.setMessage("Are you sure you want to remove this picture ?").setCancelable(false).setPositiveButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                ).setNegativeButton("Remove",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both lists lose the same position to stay aligned, and the
                                // image's byte size, stored as text, comes off the running total
                                // so its room can be used again.
                                ud = uploadArray.get(position);
                                temp -= Long.parseLong(ud.getFileSize());
                                Log.i("TEMP--", getFileSize(temp));
                                values.remove(position);
                                uploadArray.remove(position);
                                // The row fades over 1000 ms and the grid is refreshed only after
                                // that delay, so the animation plays on the old row before the
                                // data changes.
                                Animation anim = AnimationUtils.loadAnimation(AddImageServer.this, android.R.anim.fade_out);
                                anim.setDuration(1000);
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
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.text_color));
                    }
                });
                alertDialog.show();
                // Returning true consumes the long press so no ordinary item click follows it.
                return true;
            }
        });
    }

    /**
     * Adds an image picked from the gallery or taken with the camera to the upload list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery branch: the picked Uri is resolved to a file path for reading the bytes, and is
        // queried for its display name and its size.
        if (requestCode == PICK_FROM_GALLERY && resultCode == RESULT_OK) {
            Uri mImageURI = data.getData();
            selectedImagePath = getPath(mImageURI);
            String mimeType = getContentResolver().getType(mImageURI);
            Cursor returnCursor = getContentResolver().query(mImageURI, null, null, null, null);
            if (returnCursor != null) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

                // The first row's SIZE column gives the byte count used both for the label and for
                // the limits below.
                returnCursor.moveToFirst();
                String size = getFileSize(returnCursor.getLong(sizeIndex));

                if (mimeType != null) {
                    try {
                        // Only JPEG, PNG and GIF pass, compared case-insensitively; a null type
                        // skips every check and only closes the cursor.
                        if (mimeType.equalsIgnoreCase("image/jpeg") || mimeType.equalsIgnoreCase("image/png") || mimeType.equalsIgnoreCase("image/gif")) {
                            // getPath returns null when the provider gives no cursor for the DATA
                            // column, and then the file cannot be read from disk.
                            if (selectedImagePath != null) {
                                // The size is added first and then compared with the room left;
                                // each failing branch below subtracts it again, so temp keeps only
                                // the sizes of queued images. Example: with availSize 1000 and
                                // temp 700, a 400-byte pick makes temp 1100, fails, and temp goes
                                // back to 700.
                                temp += returnCursor.getLong(sizeIndex);
                                if (temp <= availSize) {
                                    // 20971520 is 20 x 1024 x 1024, the 20 MB per-file cap named
                                    // in the message.
                                    if (returnCursor.getLong(sizeIndex) <= 20971520L) {
                                        try {
                                            // Copies the whole file into memory 1 KB at a time;
                                            // the bytes travel inside the upload entry.
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                                            FileInputStream fis = new FileInputStream(new File(selectedImagePath));
                                            byte[] buf = new byte[1024];
                                            int n;
                                            while (-1 != (n = fis.read(buf)))
                                                baos.write(buf, 0, n);
                                            fis.close();
                                            imageByte = baos.toByteArray();
                                            File fi = new File(selectedImagePath);
                                            filename = fi.getName();
                                            UploadDocumentDetails uds = new UploadDocumentDetails();
                                            uds.setFileArray(imageByte);
                                            uds.setFileType("Image");
                                            // Prefixing the current milliseconds gives repeated
                                            // picks of the same file different upload names.
                                            uds.setFileName(System.currentTimeMillis() + "_" + filename);
                                            uds.setFileSize(String.valueOf(returnCursor.getLong(sizeIndex)));
                                            uds.setUserId(SignIn.GetPreferences("ID", this));
                                            uploadArray.add(uds);
                                            FileDetail fd = new FileDetail();
                                            fd.setUri(selectedImagePath);
                                            // The grid shows the provider's display name and the
                                            // formatted size, while the upload uses the file name
                                            // taken from the path.
                                            fd.setName(returnCursor.getString(nameIndex));
                                            fd.setSize(size);
                                            values.add(fd);
                                            adapter.notifyDataSetChanged();
                                        } catch (Exception e) {
                                            // An image that cannot be read is not queued and
                                            // gives its room back.
                                            temp -= returnCursor.getLong(sizeIndex);
                                            Toast.makeText(getApplicationContext(), "Select images from your default gallery application.", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        temp -= returnCursor.getLong(sizeIndex);
                                        Toast.makeText(getApplicationContext(), "Max File Size 20MB", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    temp -= returnCursor.getLong(sizeIndex);
                                    Toast.makeText(getApplicationContext(), "Storage Limit(1 GB) Exceeded", Toast.LENGTH_LONG).show();
                                }
                            } else
                                Toast.makeText(getApplicationContext(), "Select images from your default gallery application.", Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(getApplicationContext(), "Select valid file format.", Toast.LENGTH_LONG).show();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                // The cursor is closed once every check above has run, whatever the result.
                returnCursor.close();
            }
        } else if (requestCode == PICK_FROM_CAMERA && resultCode == RESULT_OK) {
            // Camera branch: reads the photo the camera wrote at MEDIA_PATH. Its name already
            // carries a timestamp from getFilename, so no prefix is added, and temp follows the
            // same add-then-check-then-roll-back rule as the gallery branch.
            File file = new File(MEDIA_PATH);
            String filenames = file.getName();
            long length = file.length();
            String size = getFileSize(length);

            temp += length;
            if (temp <= availSize) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    FileInputStream fis = new FileInputStream(new File(MEDIA_PATH));
                    byte[] buf = new byte[1024];
                    int n;
                    while (-1 != (n = fis.read(buf)))
                        baos.write(buf, 0, n);
                    fis.close();
                    imageByte = baos.toByteArray();
                    UploadDocumentDetails uds = new UploadDocumentDetails();
                    uds.setFileArray(imageByte);
                    uds.setFileType("Image");
                    uds.setFileName(filenames);
                    uds.setFileSize(String.valueOf(length));
                    uds.setUserId(SignIn.GetPreferences("ID", this));
                    uploadArray.add(uds);
                    FileDetail fd = new FileDetail();
                    fd.setUri(MEDIA_PATH);
                    fd.setName(filenames);
                    fd.setSize(size);
                    values.add(fd);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    // A photo that cannot be read is not queued and gives its room back.
                    temp -= length;
                }
            } else {
                temp -= length;
                Toast.makeText(getApplicationContext(), "Storage Limit(1 GB) Exceeded", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Method to return Camera Image filename
     */
    private String getFilename() {
        // The folder Cloud Vault/Cloud Vault Images under external storage is created with its
        // parents when missing. The name CV_<millis>_IMG.jpg is stored in MEDIA_PATH as well as
        // returned, and the camera branch of onActivityResult reads that field.
        imgFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Cloud Vault",
                "Cloud Vault Images");
        if (!imgFile.exists())
            imgFile.mkdirs();
        MEDIA_PATH = imgFile.getAbsolutePath() + "/CV_" + System.currentTimeMillis() + "_IMG.jpg";
        return MEDIA_PATH;
    }

    /**
     * Method to populate GridView
     */
    private void populateGridview() {
        // The adapter is built over the static values list, and every other method updates the
        // grid by changing that list and calling notifyDataSetChanged.
        adapter = new ImageAdapter(this, values);
        imgGrid.setAdapter(adapter);
        imgGrid.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        imgGrid.setCacheColorHint(Color.TRANSPARENT);
    }

    /**
     * Resolves a content Uri to a file path, falling back to the Uri's path on error.
     */
    public String getPath(Uri uri) {
        String filePath = null;
        Cursor cursor = null;
        try {
            // Asks the provider for the DATA column, the on-disk path of media items. An exception
            // while querying or reading falls back to the Uri's own path; a null cursor leaves the
            // result null.
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                filePath = cursor.getString(column_index);
            }
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();
            filePath = uri.getPath();
        }
        return filePath;
    }

    /**
     * Closes the screen when the home button is pressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // android.R.id.home is the toolbar's up arrow enabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * These are field initialisers, so they exist before onCreate runs even though they are
     * declared below it; onCreate adds the one picker menu.
     */
    private List<FloatingActionMenu> menus = new ArrayList<>();
    private Handler mUiHandler = new Handler();

    /**
     * Camera and gallery are refused once 15 images are queued, and upload needs at least one;
     * every branch closes the menu.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.fab_action_camera:
                    int size1 = values.size();
                    if (size1 < 15) {
                        // getFilename must run first: it sets MEDIA_PATH, which is passed to the
                        // camera as EXTRA_OUTPUT and read back in onActivityResult.
                        getFilename();
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(MEDIA_PATH)));
                        startActivityForResult(intent, PICK_FROM_CAMERA);
                        addPic.close(true);
                    } else {
                        Toast.makeText(getApplicationContext(), "Reached max limit", Toast.LENGTH_SHORT).show();
                        addPic.close(true);
                    }
                    break;
                case R.id.fab_action_gallery:
                    int size = values.size();
                    if (size < 15) {
                        Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent2.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent2, "Select Image"), PICK_FROM_GALLERY);
                        addPic.close(true);
                    } else {
                        Toast.makeText(getApplicationContext(), "Reached max limit", Toast.LENGTH_SHORT).show();
                        addPic.close(true);
                    }
                    break;

                case R.id.fab_action_upload:
                    int size2 = values.size();
                    if (size2 == 0) {
                        Toast.makeText(getApplicationContext(), "Nothing to Upload", Toast.LENGTH_SHORT).show();
                        addPic.close(true);
                    } else {
                        addPic.close(true);
                        if (StaticValues.isNetworkAvailable(AddImageServer.this)) {
                            // Starts the upload chain at index 0. The notification is titled with
                            // the first file's name, and ud is set to that entry before execute
                            // because SendImages reads ud, not the index, to choose what to send.
                            mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            mBuilder = new NotificationCompat.Builder(AddImageServer.this);
                            mBuilder.setContentTitle(uploadArray.get(0).getFileName()).setContentText("Upload in progress").setSmallIcon(R.drawable.ic_backup_white_48dp);
                            ud = uploadArray.get(0);
                            String index = "0";
                            SendImages si = new SendImages();
                            si.execute(index);
                        } else {
                            // Unlike the start-up check, this dialog only dismisses, so the queue
                            // stays for a later try.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddImageServer.this);
                            alertDialogBuilder.setTitle("Network Problem!");
                            alertDialogBuilder.setMessage("Check your Internet Connection.").setCancelable(false).setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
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
     * Clears the shared image lists when the screen is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The lists are static, so without clearing they would carry queued images into the next
        // opening of the screen.
        values.clear();
        uploadArray.clear();
    }

    /**
     * GetStorage is the process to get Storage Info for the current user
     */
    public class GetStorage extends AsyncTask<String , Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancellable dialog blocks the screen while the quota is fetched.
            pdialog = new ProgressDialog(AddImageServer.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Please Wait...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The endpoint is the service base URL followed by GetStorage_Details.
            String finalUrl = StaticValues.SERVICE_URL + "/GetStorage_Details";
            GetStorageDetails parseData = new GetStorageDetails(finalUrl);
            parsedList = parseData.parse();
            // value is not produced here. parse and postForm set it to "error" for a 5xx response,
            // "timeout" on a socket timeout, and "valid" once an ImageTotal end tag is read.
            // onPostExecute branches on that string.
            return value;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pdialog.dismiss();
            // A null or error status gets a dialog whose Try Again button only closes it; only the
            // timeout case below starts a new fetch.
            if (s == null || s.equalsIgnoreCase("error")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddImageServer.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder.setMessage("Failed to make connection to server.").setCancelable(false)
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else if (s.equalsIgnoreCase("timeout")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddImageServer.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder.setMessage("Connection Timeout!").setCancelable(false).setPositiveButton("Try Again",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (StaticValues.isNetworkAvailable(AddImageServer.this))
                                    new GetStorage().execute();
                                else {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddImageServer.this, R.style.AppTheme_Dark_Dialog);
                                    alertDialogBuilder.setTitle("Network Problem!");
                                    alertDialogBuilder.setMessage("Check your Internet Connection.").setCancelable(false).setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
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
            } else {
                // Any other status is taken as success and storageDetails is read; the Total and
                // Used texts must parse as longs. The avail fields hold the Used tags, so
                // availSize is total minus used. Example: total 1073741824 and used 73741824 give
                // availSize 1000000000.
                imagesTotal = Long.parseLong(storageDetails.getTotal_image());
                imagesAvail = Long.parseLong(storageDetails.getAvail_image());

                // Both figures are kept in preferences under IMGTOTAL and IMGAVAIL, readable with
                // GetStoragePreferencesImage.
                AddImageServer.SaveStoragePreferencesImage("IMGTOTAL",
                        String.valueOf(imagesTotal), AddImageServer.this);
                AddImageServer.SaveStoragePreferencesImage("IMGAVAIL",
                        String.valueOf(imagesAvail), AddImageServer.this);

                imageTotal = imagesTotal;
                imageAvail = imagesAvail;
                availSize = imageTotal - imageAvail;
            }
        }
    }

    /**
     * GetStorageDetails to parse Storage XML.
     */
    public class GetStorageDetails {
        /**
         * Name of the current event's tag; getName returns null for TEXT events, which the loop
         * does not compare.
         */
        private String tagName;


        /**
         * Tag whose start creates a fresh StorageDetails; end tags seen while storageDetails is
         * still null are ignored.
         */
        public static final String TAG_START = "StartElement";
        public static final String TAG_IMAGE_TOTAL = "ImageTotal";
        public static final String TAG_AUDIO_TOTAL = "AudioTotal";
        public static final String TAG_VIDEO_TOTAL = "VideoTotal";
        public static final String TAG_DOCUMENT_TOTAL = "DocumentTotal";

        public static final String TAG_IMAGE_USED = "ImageUsed";
        public static final String TAG_AUDIO_USED = "AudioUsed";
        public static final String TAG_VIDEO_USED = "VideoUsed";
        public static final String TAG_DOCUMENT_USED = "DocumentUsed";

        /**
         * Text of the most recent TEXT event, copied into whichever field's end tag comes next.
         */
        private String text;

        private String urlString;
        private XmlPullParserFactory factory;
        private XmlPullParser parser;
        private InputStream urlStream;

        public GetStorageDetails(String urlString) {
            this.urlString = urlString;

        }

        /**
         * postForm posts the user id to the service
         * and returns the response stream.
         */
        public InputStream postForm(String links) throws IOException {
            InputStream inputStream = null;
            HttpURLConnection conn;
            try {
                URL url = new URL(links);
                // setFollowRedirects is static, so this turns off redirects for every
                // HttpURLConnection in the process, not only this one.
                HttpURLConnection.setFollowRedirects(false);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Reads time out after 10 s and connects after 15 s; either case raises
                // SocketTimeoutException, which maps to the timeout status.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body is a single form-encoded UserId pair built with Uri.Builder and written
                // as UTF-8; getOutputStream already opens the connection, so the later connect
                // call adds nothing.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("UserId", SignIn.GetPreferences("ID", AddImageServer.this));
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                int serverResponseCode = conn.getResponseCode();

                // A 5xx code marks the status as error before the stream is fetched;
                // getInputStream then throws IOException for error codes, which reaches the catch
                // in parse.
                if (serverResponseCode >= 500)
                    value = "error";
                inputStream = conn.getInputStream();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                value = "timeout";
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return inputStream;
        }

        /**
         * parse method is for the XML Pull Parser.
         * Fills storageDetails from the XML tags
         * and returns the parsedList field.
         */
        public List<StorageDetails> parse() {
            try {
                // Namespace awareness makes getName return local names, and a null encoding lets
                // the parser detect it from the stream.
                factory = XmlPullParserFactory.newInstance();

                factory.setNamespaceAware(true);

                parser = factory.newPullParser();

                urlStream = postForm(urlString);
                parser.setInput(urlStream, null);

                // final EventType int variable to store the next event type.
                int eventType = parser.getEventType();
                // Event type END_DOCUMENT for end of the receiving datas.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Final tagName field to store the current TagName.
                    tagName = parser.getName();
                    // Tag matching is case-insensitive. Each end tag copies the latest text into
                    // the matching field, and ImageTotal also marks the status valid.
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (tagName.equalsIgnoreCase(TAG_START))
                                storageDetails = new StorageDetails();
                            break;
                        case XmlPullParser.TEXT:
                            text = parser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            if (storageDetails == null) {
                                break;
                            }
                            if (tagName.equalsIgnoreCase(TAG_IMAGE_TOTAL)) {
                                storageDetails.setTotal_image(text);
                                value = "valid";
                            }
                            if (tagName.equalsIgnoreCase(TAG_AUDIO_TOTAL))
                                storageDetails.setTotal_audio(text);
                            if (tagName.equalsIgnoreCase(TAG_VIDEO_TOTAL))
                                storageDetails.setTotal_video(text);
                            if (tagName.equalsIgnoreCase(TAG_DOCUMENT_TOTAL))
                                storageDetails.setTotal_docs(text);
                            if (tagName.equalsIgnoreCase(TAG_IMAGE_USED))
                                storageDetails.setAvail_image(text);
                            if (tagName.equalsIgnoreCase(TAG_AUDIO_USED))
                                storageDetails.setAvail_audio(text);
                            if (tagName.equalsIgnoreCase(TAG_VIDEO_USED))
                                storageDetails.setAvail_video(text);
                            if (tagName.equalsIgnoreCase(TAG_DOCUMENT_USED))
                                storageDetails.setAvail_docs(text);

                            // After every end tag, Used fields still unset become 0, so a response
                            // that lacks a Used tag yields 0 for that figure.
                            if (storageDetails.getAvail_image() == null)
                                storageDetails.setAvail_image("0");
                            if (storageDetails.getAvail_audio() == null)
                                storageDetails.setAvail_audio("0");
                            if (storageDetails.getAvail_video() == null)
                                storageDetails.setAvail_video("0");
                            if (storageDetails.getAvail_docs() == null)
                                storageDetails.setAvail_docs("0");
                            break;
                    }
                    eventType = parser.next();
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
            // Callers get the results through the storageDetails and value fields; parse itself
            // does not assign parsedList.
            return parsedList;
        }
    }

    /**
     * SendImages is the process for sending byte[] image to the web service.
     */
    public class SendImages extends AsyncTask<String, Integer, String> {
        /**
         * Position in uploadArray of the image this run sends, parsed from the single string
         * parameter.
         */
        int index;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A zero max with indeterminate true shows a moving bar in the notification until the
            // result arrives.
            mBuilder.setProgress(0, 0, true);
            mNotifyManager.notify(id, mBuilder.build());
            pdialog = new ProgressDialog(AddImageServer.this, R.style.AppTheme_Dark_Dialog);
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
            index = Integer.parseInt(params[0]);

            WebServicesCalls com = new WebServicesCalls();
            // Sends the bytes and details held in ud, with the ITEM_ID preference as the item id;
            // the result also goes into the static aResponse, and null marks a failure.
            aResponse = com.SendByteArray("Add_Upload_File", ud.getFileArray(), ud.getFileType(),
                    ud.getFileName(), ud.getFileSize(), ud.getUserId(), ItemsListDetails.GetPreferences("ITEM_ID", AddImageServer.this));
            return aResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pdialog.dismiss();
            mBuilder.setContentText(s == null ? "Upload failed" : "Upload complete");
            // Zero max with indeterminate false removes the bar and leaves only the text.
            mBuilder.setProgress(0,0,false);
            mNotifyManager.notify(id, mBuilder.build());
            // A failed upload stops the chain: the images sent before it leave both lists, and it
            // and the rest stay queued for another try.
            if (s == null) {
                // Example: with three queued and the run at index 2 failing, subList(0, 2) removes
                // the two images already sent and the failed one moves to position 0.
                uploadArray.subList(0, index).clear();
                values.subList(0, index).clear();
                adapter.notifyDataSetChanged();
                // The storage fetch's failure branch shows the server error.
                new GetStorage().onPostExecute(null);
                return;
            }
            // A success starts the next index as a new task only after this one has finished, so
            // uploads run strictly one after another. Example: with three queued, runs use indexes
            // 0, 1 and 2, and the third success clears both lists and closes the screen.
            index++;
            if(index < uploadArray.size()) {
                pdialog.dismiss();
                ud = uploadArray.get(index);
                // A new builder and the next id give the next file its own notification, so this
                // one keeps showing its result.
                id++;
                mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(AddImageServer.this);
                mBuilder.setContentTitle(ud.getFileName()).setContentText("Upload in progress").setSmallIcon(R.drawable.ic_backup_white_48dp);
                String indexNew = String.valueOf(index);
                SendImages si = new SendImages();
                si.execute(indexNew);
            }
            else {
                pdialog.dismiss();
                uploadArray.clear();
                values.clear();
                adapter.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(), "Images Uploaded", Toast.LENGTH_SHORT).show();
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
         * Each instance keeps its own request and envelope, which SendByteArray builds and
         * SetEnvelope wraps.
         */
        private String url = StaticValues.SERVICE_URL;
        String SOAP_ACTION, namespace = StaticValues.NAMESPACE;
        SoapObject request = null, objMessages = null;
        HttpTransportSE androidHttpTransport;
        SoapSerializationEnvelope envelope;

        /**
         * Builds a SOAP 1.1 envelope around the current request field, so it must run after the
         * request is built; MarshalBase64 lets the byte[] property be written as base64, and
         * dotNet switches on the encoding style .NET services expect.
         */
        protected void SetEnvelope() {
            try {
                envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                MarshalBase64 mb64 = new MarshalBase64();
                mb64.register(envelope);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                androidHttpTransport = new HttpTransportSE(url);
                // debug makes the transport keep dumps of the request and response text.
                androidHttpTransport.debug = true;
            } catch (Exception e) {
                System.out.println("Soap Exception---->>>" + e.toString());
            }
        }

        /**
         * Sends a file's bytes and details to the web service and returns its response, or null
         * when the call fails.
         */
        public String SendByteArray(String MethodName, byte[] ByteArray, String FileType, String FileName,
                                         String FileSize, String UserId, String ItemId) {
            String result;
            try {
                // The SOAP action is the namespace followed directly by the method name, for
                // example the namespace plus Add_Upload_File.
                SOAP_ACTION = namespace + MethodName;
                request = new SoapObject(namespace, MethodName);
                request.addProperty("ByteArray", ByteArray);
                request.addProperty("FileType", FileType);
                request.addProperty("FileName", FileName);
                request.addProperty("FileSize", FileSize);
                request.addProperty("UserId", UserId);
                request.addProperty("ItemId", ItemId);
                SetEnvelope();
                try {
                    androidHttpTransport.call(SOAP_ACTION, envelope);
                    // Any failure while building the request, making the call or reading the
                    // response yields null, which SendImages treats as a failed upload.
                    result = envelope.getResponse().toString();
                } catch (Exception e) {
                    result = null;
                }
            } catch (Exception e) {
                result = null;
            }
            return result;
        }
    }
}
