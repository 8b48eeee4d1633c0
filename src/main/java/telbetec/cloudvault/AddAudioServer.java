/*
 * Lets the user queue up to five audio clips, either recorded from the microphone into 3GP/AMR
 * files or picked from the media store as audio/mpeg, and upload them one at a time to a SOAP
 * service. onCreate starts GetStorage, which posts the user id, pull-parses the XML storage
 * figures into storageDetails and sets availSize to the total audio quota minus the used amount.
 * The record and pick paths check each file against a 20 MB cap and against availSize, using the
 * running total in temp. Accepted files go into the static lists uploadArray (bytes and metadata)
 * and values (list rows) at the same index. Removal by long press and upload truncation both rely
 * on that shared position. Upload sets ud to the first entry and starts SendAudios, which on each
 * success chains a new task for the next index and, after the last, clears both lists and
 * finishes.
 */
package telbetec.cloudvault;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import telbetec.cloudvault.Adapter.AudiosAdapter;
import telbetec.cloudvault.POJO.MusicDetails;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AddAudioServer extends AppCompatActivity
{
    String selectedPath;
    File audiofile;
    MediaRecorder mediaRecorder;
    /**
     * Static, and reassigned by every onCreate to this screen's list view.
     */
    public static ListView audioPlayer;
    AudiosAdapter adapter;
    /**
     * Rows shown in the list; entry i describes the same file as uploadArray entry i, and its icon
     * "rec" or "music" decides how a tap opens it.
     */
    public static ArrayList<MusicDetails> values = new ArrayList<>();
    ProgressDialog pdialog;
    int arraylistsize;
    int size;
    /**
     * Bytes of the most recently read file; each queued entry keeps its own reference to them
     * until upload.
     */
    byte[] audioBytes;
    /**
     * Receives the return of GetStorageDetails.parse.
     */
    List<StorageDetails> parsedList;
    /**
     * Filled by GetStorageDetails.parse from the server reply; GetStorage reads the audio total
     * and used figures from it.
     */
    StorageDetails storageDetails;
    /**
     * Status shared between the parser and GetStorage: "error" for a 5xx reply, "timeout" for a
     * socket timeout, "valid" once ImageTotal was read, otherwise still null.
     */
    String value;
    /**
     * Upload queue of file bytes and metadata, kept index-aligned with values.
     */
    public static ArrayList<UploadDocumentDetails> uploadArray = new ArrayList<>();
    /**
     * Entry the next SendAudios task sends; its doInBackground reads it, so it is set before each
     * execute.
     */
    public static UploadDocumentDetails ud = new UploadDocumentDetails();
    public static Activity act;
    AlertDialog alertDialog;

    //----FAB and recorder variables----
    FloatingActionMenu addAudio;
    FloatingActionButton fabRecord, fabPickAudio, fabUpload;
    CardView recLay;
    private TextView recordTimeText;
    ImageView imgRec;
    ImageButton ibMic, ibStop;
    /**
     * Absolute path of the current recording, set by getFilename and read back by the stop
     * handler.
     */
    String MEDIA_PATH = null;
    String filename; //Audio file name
    String filesize;
    private Timer timer;
    /**
     * availSize is total audio quota minus used, in bytes, computed when the storage fetch
     * succeeds; until then it is 0, so any non-empty file fails the quota check.
     */
    long audioTotal,audioAvail,audiosTotal,audiosAvail,availSize;
    long timeInMilliseconds = 0L;
    /**
     * timeSwapBuff stays 0 in this class, so updatedTime equals the time since startTime.
     */
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Notification id; raised once per chained upload so each file gets its own notification
     * instead of overwriting the previous one.
     */
    int id = 1;
    /**
     * Running total of bytes queued in this screen. Each addition is added first and subtracted
     * again on any rejection or removal; with availSize 50 MB and 30 MB queued, a 25 MB pick makes
     * it 55 MB, is rejected, and it returns to 30 MB.
     */
    long temp = 0;
    /**
     * Holds the reply string of the latest upload, or null when that call failed.
     */
    public static String aResponse;

    /**
     * FAB menus revealed one after another in onCreate; only the audio menu is added.
     */
    private List<FloatingActionMenu> menus = new ArrayList<>();
    private Handler mUiHandler = new Handler();
    /**
     * startTime is the uptime in milliseconds when recording began; the timer task measures
     * elapsed time from it.
     */
    private long startTime = 0L, finalTime = 0L;

    /**
     * Convert Bytes to kb/mb/gb/tb
     */
    public static String getFileSize(long bytes) {
        String fLength;
        if (bytes <= 0) return "0";
        final String[] units = new String[]{"Bytes", "KB", "MB", "GB", "TB"};
        // The unit is picked by the base-1024 logarithm, truncated: 1536 bytes gives
        // log10(1536)/log10(1024) about 1.06, so group 1, 1536/1024 = 1.5 and the result "1.5 KB".
        // The earlier return for zero or negative input gives a bare "0" and keeps log10 away from
        // values it cannot take.
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        fLength = new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        return fLength;
    }

    /**
     * Used To Save Storage Preferences
     */
    public static void  SaveStoragePreferencesAudio(String KEY, String Value,  Context context) {
        // Uses the app's default shared preferences; apply() updates memory at once and writes to
        // disk in the background, so no success result is returned.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY, Value);
        editor.apply();
    }

    /**
     * Used To Retrieve Storage Preferences
     */
    public static String GetStoragePreferencesAudio( String KEY,  Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when the key was never saved.
        return sharedPreferences.getString(KEY, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the toolbar, list, FAB menu and recorder card; the storage fetch runs in the
        // background, and the rest of the setup continues whether or not it started.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_audio_server);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        //noinspection ConstantConditions
        getSupportActionBar().setTitle("Add Audios");

        audioPlayer = (ListView) findViewById(R.id.Player_Listview);
        recordTimeText = (TextView) findViewById(R.id.recording_time_text);

        // With a network the quota is fetched; without one a non-cancelable dialog appears whose
        // OK closes the screen.
        if (StaticValues.isNetworkAvailable(AddAudioServer.this))
        {
            new GetStorage().execute();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    AddAudioServer.this, R.style.AppTheme_Dark_Dialog);
            alertDialogBuilder.setTitle("Network Problem!");
            alertDialogBuilder.setMessage("Check your Internet Connection.")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        addAudio = (FloatingActionMenu) findViewById(R.id.fab_menu_audios);
        fabRecord = (FloatingActionButton) findViewById(R.id.fab_action_record);
        fabPickAudio = (FloatingActionButton) findViewById(R.id.fab_action_audio_gallery);
        fabUpload = (FloatingActionButton) findViewById(R.id.fab_action_upload);

        menus.add(addAudio);

        // The menu button is hidden without animation and then shown animated after a delay, 100
        // ms for the first menu and 50 ms more for each one after it.
        addAudio.hideMenuButton(false);
        addAudio.setClosedOnTouchOutside(true);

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

        fabRecord.setOnClickListener(clickListener);
        fabPickAudio.setOnClickListener(clickListener);
        fabUpload.setOnClickListener(clickListener);

        // The recorder card starts hidden and only slides in from the record action; Stop stays
        // disabled until a recording starts.
        recLay = (CardView) findViewById(R.id.cardlist_record);
        recLay.setVisibility(View.GONE);
        imgRec = (ImageView) findViewById(R.id.record_img);
        ibMic = (ImageButton) findViewById(R.id.IB_Mic);
        ibStop = (ImageButton) findViewById(R.id.IB_Stop);
        ibStop.setEnabled(false);
        ibStop.setImageResource(R.drawable.ic_stop_disabled);

        // Closing the card slides it down by its height plus margin, brings the FAB menu back and
        // resets the buttons and clock; while recording this image is disabled, so the card cannot
        // be closed mid-recording.
        imgRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int layMargin = getResources().getDimensionPixelSize(R.dimen.lay_margin);
                recLay.animate()
                        .translationY(recLay.getHeight() + layMargin)
                        .setInterpolator(new AccelerateInterpolator(2)).start();
                addAudio.animate()
                        .translationY(0)
                        .setInterpolator(new DecelerateInterpolator(2)).start();

                ibStop.setEnabled(false);
                ibStop.setImageResource(R.drawable.ic_stop_disabled);
                ibMic.setEnabled(true);
                ibMic.setImageResource(R.drawable.ic_mic);
                recordTimeText.setText("00:00");
            }
        });

        ibMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a microphone nothing is created and only a toast is shown.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                    mediaRecorder = new MediaRecorder();
                    // MediaRecorder needs this order: source, then output format, then encoder,
                    // then output file, then prepare and start; setting them out of order throws
                    // IllegalStateException.
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    // getFilename also stores the path in MEDIA_PATH, which the stop handler reads
                    // to find the finished file.
                    mediaRecorder.setOutputFile(getFilename());

                    try {
                        mediaRecorder.prepare();
                    } catch (IOException e) {
                        // A recorder that cannot be prepared cannot start, so it is let go.
                        e.printStackTrace();
                        mediaRecorder.release();
                        return;
                    }
                    mediaRecorder.start();
                    // The clock measures from this uptime; the timer's first tick comes after one
                    // second and then every second.
                    startTime = SystemClock.uptimeMillis();
                    timer = new Timer();
                    MyTimerTask myTimerTask = new MyTimerTask();
                    timer.schedule(myTimerTask, 1000, 1000);

                    // Mic and Stop swap states so a second recording cannot start on top of the
                    // running one.
                    ibMic.setEnabled(false);
                    ibMic.setImageResource(R.drawable.ic_mic_disabled);
                    ibStop.setEnabled(true);
                    ibStop.setImageResource(R.drawable.ic_stop);

                    imgRec.setImageResource(R.drawable.rec);
                    imgRec.setEnabled(false);
                    // The record image blinks from full to no opacity over 800 ms, reversing
                    // forever, until the stop handler clears the animation.
                    Animation animation = new AlphaAnimation(1, 0);
                    animation.setDuration(800);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setRepeatMode(Animation.REVERSE);
                    imgRec.startAnimation(animation);

                } else {

                    Toast.makeText(getApplicationContext(), "This device doesn't have a mic!",
                            Toast.LENGTH_LONG).show();
                }

            }
        });

        ibStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stop() finishes writing the file, so its length read below is the final size;
                // the recorder is then reset and released and cannot be reused.
                mediaRecorder.stop();
                mediaRecorder.reset();

            mediaRecorder.release();
                File file = new File(MEDIA_PATH);
                // The queued name is the millisecond-based .3gp name that getFilename generated.
                filename = file.getName();
                long fileLength = file.length();
                String sizeText = getFileSize(fileLength);
                // The size is added before the checks, so temp already includes this file when
                // compared with availSize; each rejecting branch takes it back out.
                temp += fileLength;
                if(temp <= availSize)
                {
                    // 20971520 bytes is 20 × 1024 × 1024, the 20 MB per-file cap the toast names.
                    if (fileLength <= 20971520)
                    {

                        try {
                            // The whole file is read into memory in 1 KB chunks; the queued entry
                            // keeps those bytes until it is uploaded.
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            FileInputStream fis = new FileInputStream(new File(MEDIA_PATH));
                            byte[] buf = new byte[1024];
                            int n;
                            while (-1 != (n = fis.read(buf))) {
                                baos.write(buf, 0, n);
                            }
                            fis.close();
                            audioBytes = baos.toByteArray();
                            UploadDocumentDetails uds = new UploadDocumentDetails();
                            uds.setFileArray(audioBytes);
                            uds.setFileType("Audio");
                            uds.setFileName(filename);
                            uds.setFileSize(String.valueOf(fileLength));
                            uds.setUserId(SignIn.GetPreferences("ID", AddAudioServer.this));
                            // The upload entry and the list row are appended together so both
                            // lists keep the same index for this file.
                            uploadArray.add(uds);
                            arraylistsize = uploadArray.size();

                            MusicDetails md = new MusicDetails();
                            md.setUri(MEDIA_PATH);
                            md.setTitle(filename);
                            md.setSize(sizeText);
                            md.setIcon("rec");
                            values.add(md);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // A recording that cannot be read is not queued and gives its room
                            // back.
                            temp -= fileLength;
                        }

                    } else {
                        temp -= fileLength;
                        Toast.makeText(getApplicationContext(), "Max File Size 20MB", Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    temp -= fileLength;
                    Toast.makeText(getApplicationContext(),
                            "Storage Limit(1 GB) Exceeded", Toast.LENGTH_LONG).show();
                }
                // The clock stops whatever the outcome of the checks above.
                if (timer != null) {
                    timer.cancel();
                }
                ibStop.setEnabled(false);
                ibStop.setImageResource(R.drawable.ic_stop_disabled);
                imgRec.clearAnimation();
                imgRec.setEnabled(true);
                imgRec.setImageResource(R.drawable.ic_close);
                // Same hide-and-reset as the close image: the card slides out, the FAB menu
                // returns and the clock text goes back to 00:00.
                int layMargin = getResources().getDimensionPixelSize(R.dimen.lay_margin);
                recLay.animate()
                        .translationY(recLay.getHeight() + layMargin)
                        .setInterpolator(new AccelerateInterpolator(2)).start();
                addAudio.animate()
                        .translationY(0)
                        .setInterpolator(new DecelerateInterpolator(2)).start();

                ibStop.setEnabled(false);
                ibStop.setImageResource(R.drawable.ic_stop_disabled);
                ibMic.setEnabled(true);
                ibMic.setImageResource(R.drawable.ic_mic);
                recordTimeText.setText("00:00");

            }
        });

        // values is created at declaration, so this test always passes and the adapter is always
        // bound here.
        if (values != null) {
            populateListview();
        }

        audioPlayer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Recorded rows store a plain file path and are opened as a file; picked rows
                // store a content URI, which is first turned into a filesystem path and shows a
                // toast when that fails.
                Uri uri = Uri.parse(values.get(position).getUri());
                String type = values.get(position).getIcon();
                if (type.equals("rec")) {
                    Intent target = new Intent();
                    target.setAction(Intent.ACTION_VIEW);
                    // For recordings the stored string is a path, so turning the parsed URI back
                    // into a string gives that path again.
                    File f = new File(String.valueOf(uri));
                    target.setDataAndType(Uri.fromFile(f), "audio/*");
                    startActivity(target);
                }
                if (type.equals("music")) {
                    String realPath = getRealPathFromURI(uri);
                    if (realPath != null) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        File file = new File(realPath);
                        intent.setDataAndType(Uri.fromFile(file), "audio/*");
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), "File cannot be played.",
                                Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        audioPlayer.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        AddAudioServer.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Alert!");
                alertDialogBuilder.setMessage("Are you sure you want to remove this file?")
                        .setCancelable(false)
                        .setPositiveButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton("Remove", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The file's size is given back to temp, and the same position is
                                // removed from both lists to keep them aligned.
                                ud = uploadArray.get(position);
                                temp -= Long.parseLong(ud.getFileSize());
                                Log.i("TEMP--", getFileSize(temp));
                                values.remove(position);
                                uploadArray.remove(position);
                                // The row slides out for 500 ms and the adapter is told of the
                                // change only afterwards, so the row is not rebound while it is
                                // animating.
                                Animation anim = AnimationUtils.loadAnimation(AddAudioServer.this,
                                        android.R.anim.slide_out_right);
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
                // The dialog's buttons exist only once it is shown, so the positive button is
                // recolored from the show listener.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                                AddAudioServer.this.getResources().getColor(R.color.dialog_btn));
                    }
                });
                alertDialog.show();
                return true;
            }
        });

    }
    /**
     * Dispatches by view id: record and pick allow at most five rows in values, and upload needs
     * at least one.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.fab_action_record:
                    //------Record option creates CardList------

                    size = values.size();
                    // Up to four existing rows a new one may be added, so the list holds five at
                    // most; at five only a toast appears.
                    if(size < 5)
                    {
                        // The FAB menu slides down by its height plus margin while the recorder
                        // card slides up into view.
                        int fabMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin);
                        addAudio.close(true);
                        addAudio.animate()
                                .translationY(addAudio.getHeight() + fabMargin)
                                .setInterpolator(new AccelerateInterpolator(2)).start();

                        recLay.setVisibility(View.VISIBLE);
                        recLay.animate()
                                .translationY(0)
                                .setInterpolator(new DecelerateInterpolator(2)).start();
                    } else {
                        Toast.makeText(getApplicationContext(),"Reached max limit",Toast.LENGTH_SHORT).show();
                        addAudio.close(true);
                    }

                    break;

                case R.id.fab_action_audio_gallery:
                    //------Gallery option------

                    size = values.size();
                    if(size <5)
                    {
                        addAudio.close(true);
                        // Opens a picker on external audio media; request code 1 is the one
                        // onActivityResult handles.
                        Intent intent_upload = new Intent(Intent.ACTION_PICK,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(Intent.createChooser(intent_upload, "Select Audio"), 1);
                    } else {
                        Toast.makeText(getApplicationContext(),"Reached max limit",Toast.LENGTH_SHORT).show();
                        addAudio.close(true);
                    }

                    break;

                case R.id.fab_action_upload:
                    //-----Send audios to server---

                    size = values.size();
                    if(size == 0)
                    {
                        Toast.makeText(getApplicationContext(),"Nothing to Upload", Toast.LENGTH_SHORT).show();
                        addAudio.close(true);
                    } else {
                        addAudio.close(true);
                        if (StaticValues.isNetworkAvailable(AddAudioServer.this))
                        {
                            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mBuilder = new NotificationCompat.Builder(AddAudioServer.this);
                            // The notification is titled with the first queued file's name and
                            // shows indeterminate progress once the task starts.
                            mBuilder.setContentTitle(uploadArray.get(0).getFileName())
                                    .setContentText("Upload in progress")
                                    .setSmallIcon(R.drawable.ic_backup_white_48dp);

                            // ud must hold the first entry before execute because the task reads
                            // it on its worker thread; index "0" tells the task which position it
                            // is sending.
                            ud = uploadArray.get(0);
                            String index = "0";
                            new SendAudios().execute(index);
                        } else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                    AddAudioServer.this);
                            alertDialogBuilder.setTitle("Network Problem!");
                            alertDialogBuilder.setMessage("Check your Internet Connection.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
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
     * Runs on the Timer's own thread and formats elapsed time as mm:ss with minutes taken within
     * the hour. For 3725000 ms: 62 minutes minus 60 gives 02, and 3725 seconds minus 3720 gives
     * 05, so "02:05".
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            final String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(updatedTime)
                    - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(updatedTime)), TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(updatedTime)));
            // Same seconds part as in hms, used only for the log line.
            long lastsec = TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(updatedTime));
            System.out.println( lastsec + " hms " + hms);

            // Views may only be changed on the main thread, so the text update is posted there.
            AddAudioServer.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (recordTimeText != null)
                            recordTimeText.setText(hms);
                    } catch (Exception e) {}

                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the audio pick with RESULT_OK is handled; a cancelled pick does nothing.
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            Uri uri = data.getData();
            // A filesystem path is needed because the bytes are read with FileInputStream; a null
            // path leads to the toast asking for the default file explorer.
            selectedPath = getRealPathFromURI(uri);
            String mimeType = null;
            mimeType = getContentResolver().getType(uri);
            Cursor returnCursor =
                    getContentResolver().query(uri, null, null, null, null);
            if (returnCursor != null)
            {
                // Display name and size come from the standard openable columns of the picked URI.
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                returnCursor.moveToFirst();

                String size = getFileSize(returnCursor.getLong(sizeIndex));
                try
                {
                    if (mimeType != null) {
                        // Only the audio/mpeg MIME type is accepted; any other or unknown type
                        // gives "Invalid File Type".
                        if(mimeType.equalsIgnoreCase("audio/mpeg"))
                        {
                            if (selectedPath != null)
                            {
                                // Same quota bookkeeping as for recordings: added first, then
                                // taken back out in every rejecting branch.
                                temp = temp + returnCursor.getLong(sizeIndex);
                                if(temp <= availSize)
                                {
                                    if(returnCursor.getLong(sizeIndex) <= 20971520)
                                    {
                                        try {
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            FileInputStream fis = new FileInputStream(new File(selectedPath));
                                            byte[] buf = new byte[1024];
                                            int n;
                                            while (-1 != (n = fis.read(buf))) {
                                                baos.write(buf, 0, n);
                                            }
                                            fis.close();
                                            audioBytes = baos.toByteArray();
                                            File fi = new File(selectedPath);
                                            filename = fi.getName();
                                            UploadDocumentDetails uds = new UploadDocumentDetails();
                                            uds.setFileArray(audioBytes);
                                            uds.setFileType("Audio");
                                            // The upload name becomes the current milliseconds, an
                                            // underscore and the file's own name, so picking the
                                            // same file twice gives two different names.
                                            uds.setFileName(System.currentTimeMillis()+"_"+filename);
                                            uds.setFileSize(String.valueOf(returnCursor.getLong(sizeIndex)));
                                            uds.setUserId(SignIn.GetPreferences("ID", AddAudioServer.this));
                                            uploadArray.add(uds);
                                            arraylistsize = uploadArray.size();
                                            MusicDetails md = new MusicDetails();
                                            // The row keeps the content URI, which a tap later
                                            // turns into a path through getRealPathFromURI.
                                            md.setUri(String.valueOf(uri));
                                            md.setTitle(returnCursor.getString(nameIndex));
                                            md.setSize(size);
                                            md.setIcon("music");
                                            returnCursor.close();
                                            values.add(md);
                                            adapter.notifyDataSetChanged();
                                        } catch (Exception e) {
                                            // A file that cannot be read is not queued and gives
                                            // its room back.
                                            temp -= returnCursor.getLong(sizeIndex);
                                            Toast.makeText(getApplicationContext(),
                                                    "Select audios from your default file explorer application.",
                                                    Toast.LENGTH_LONG).show();
                                        }

                                    } else {
                                        temp -= returnCursor.getLong(sizeIndex);
                                        Toast.makeText(getApplicationContext(), "Max File Size 20MB",
                                                Toast.LENGTH_LONG).show();
                                    }
                                    } else {
                                        temp -= returnCursor.getLong(sizeIndex);
                                        Toast.makeText(getApplicationContext(),
                                                "Storage Limit(1 GB) Exceeded", Toast.LENGTH_LONG).show();
                                    }
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        "Select audios from your default file explorer application.",
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Invalid File Type",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Invalid File Type",
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (NullPointerException ex) {
                    // Null pointer failures anywhere in the checks are only logged, and nothing is
                    // queued.
                    ex.printStackTrace();
                }
                returnCursor.close();
            }
        }
    }

    private String getFilename() {
        // Recordings go into a "Cloud Vault Audio" folder under "Cloud Vault" on external storage,
        // created when missing.
        audiofile = new File(Environment.getExternalStorageDirectory().getPath() + "/Cloud Vault", "Cloud Vault Audio");
        if (!audiofile.exists()) {
            audiofile.mkdirs();
        }

        // Each name is the current time in milliseconds plus .3gp; the path is also stored in
        // MEDIA_PATH as a side effect.
        MEDIA_PATH = audiofile.getAbsolutePath() + "/" + System.currentTimeMillis() + ".3gp";

        return MEDIA_PATH;
    }

    private void populateListview() {
        // The adapter wraps the static values list itself, so changing values and then calling
        // notifyDataSetChanged refreshes the view.
        adapter = new AudiosAdapter(this, values);
        audioPlayer.setAdapter(adapter);
        audioPlayer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        audioPlayer.setCacheColorHint(0);
    }

    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        String result = null;
        try {
            // MediaStore.Images.Media.DATA is the shared "_data" column name, which audio entries
            // carry as well.
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                result = cursor.getString(column_index);
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            // When the query throws, the URI's own path part is returned instead of a resolved
            // filesystem path.
            result = contentUri.getPath();
        }

        return result;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        int itemId = item.getItemId();
        // The toolbar's up arrow just closes this screen; other items go to the default handling.
        if (itemId == android.R.id.home) {
            finish();
        } else {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // values and uploadArray are static, so they are emptied here or their entries would show
        // up in the next instance's list and be uploaded with its files.
        values.clear();
        uploadArray.clear();
        // A recording still running when the screen goes is stopped with its clock.
        if (mediaRecorder != null)
            mediaRecorder.release();
        if (timer != null)
            timer.cancel();
    }

    /**
     * Posts the user id to the storage URL and pull-parses the XML reply; the tag constants name
     * the elements it reads.
     */
    public class GetStorageDetails {
        private String urlString = null;
        private XmlPullParserFactory factory;
        private XmlPullParser parser;
        private InputStream urlStream;

        public GetStorageDetails(String url) {
            this.urlString = url;
        }
        public static final String TAG_START = "StartElement";
        public static final String TAG_IMAGE_TOTAL = "ImageTotal";
        public static final String TAG_AUDIO_TOTAL = "AudioTotal";
        public static final String TAG_VIDEO_TOTAL = "VideoTotal";
        public static final String TAG_DOCUMENT_TOTAL = "DocumentTotal";

        public static final String TAG_IMAGE_USED = "ImageUsed";
        public static final String TAG_AUDIO_USED = "AudioUsed";
        public static final String TAG_VIDEO_USED = "VideoUsed";
        public static final String TAG_DOCUMENT_USED = "DocumentUsed";

        private String text;
        private String tagName;

        //--CONNECTING TO URL
        public InputStream postForm(String urlString) throws IOException {

            URL url = null;
            try {
                url = new URL(urlString);
                // This static setting turns off redirect following for every HttpURLConnection in
                // the process, not just this one.
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Reading may wait 10 seconds and connecting 15 seconds before a
                // SocketTimeoutException ends in "timeout".
                conn.setReadTimeout(10000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body is a form-encoded query with a single UserId field taken from the saved
                // login preferences.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("UserId", SignIn.GetPreferences("ID",AddAudioServer.this));
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                int serverResponseCode = conn.getResponseCode();
                // A 5xx code marks value as "error"; getInputStream then throws for that error
                // status, the IOException leaves postForm and parse catches it, so "error" stays.
                if (serverResponseCode >= 500) {
                    value = "error";
                }
                InputStream in = conn.getInputStream();

                return in;

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                value = "timeout";
            } catch (FileNotFoundException e) {

                e.printStackTrace();
            }
            return null;

        }

        /**
         * Loops over pull events: StartElement starts a new record, TEXT events keep their text,
         * and each END_TAG stores the most recent text into the field named by that tag, matched
         * without regard to case.
         */
        public List<StorageDetails> parse() {
            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                urlStream = postForm(urlString);
                parser.setInput(urlStream, null);
                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    tagName = parser.getName();

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // getName is null for TEXT events, but it is only compared in the
                            // start and end tag cases.
                            if (tagName.equalsIgnoreCase(TAG_START)) {
                                storageDetails = new StorageDetails();
                            }

                            break;

                        case XmlPullParser.TEXT:
                            text = parser.getText();
                            break;

                        case XmlPullParser.END_TAG:
                            // End tags that come before a StartElement are skipped, because there
                            // is no record yet to fill.
                            if (storageDetails == null) {
                                break;
                            }

                            if (tagName.equalsIgnoreCase(TAG_IMAGE_TOTAL)) {
                                storageDetails.setTotal_image(text);
                                // value becomes "valid" only when ImageTotal has been read.
                                // GetStorage treats a value still null like "error", and any
                                // other value than "error" or "timeout" as success.
                                value = "valid";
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
                            // Used figures the server leaves out default to "0" after every end
                            // tag, so GetStorage's Long.parseLong gets a number. A reply with
                            // AudioTotal but no AudioUsed leaves audio used at "0", and availSize
                            // equals the total.
                            if(storageDetails.getAvail_image() == null) {
                                storageDetails.setAvail_image("0");
                            }
                            if(storageDetails.getAvail_audio() == null)
                            {
                                storageDetails.setAvail_audio("0");
                            }
                            if(storageDetails.getAvail_video() == null)
                            {
                                storageDetails.setAvail_video("0");
                            }
                            if(storageDetails.getAvail_docs() == null)
                            {
                                storageDetails.setAvail_docs("0");
                            }

                            break;

                        default:

                            break;
                    }
                    eventType = parser.next();
                }


            } catch (XmlPullParserException e) {

                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();

            } catch (IllegalStateException e){

                e.printStackTrace();

            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }

            // The parsed figures live in the storageDetails field, which GetStorage reads; the
            // returned value is the parsedList field.
            return parsedList;
        }
    }

    public class GetStorage extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A modal, non-cancelable dialog blocks the screen while the quota is fetched.
            pdialog = new ProgressDialog(AddAudioServer.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Please Wait...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... param) {
            String finalUrl = StaticValues.SERVICE_URL+"/"+"GetStorage_Details";
            GetStorageDetails parseData = new GetStorageDetails(finalUrl);
            parsedList = parseData.parse();
            // Returns the shared status string that postForm and parse set; onPostExecute branches
            // on it.
            return value;
        }
        @Override
        protected void onPostExecute(final String success) {
            super.onPostExecute(success);
            pdialog.dismiss();
            // Null or "error" shows a server error whose button only closes the dialog; "timeout"
            // offers a retry that starts a new fetch, or, without a network, a dialog that closes
            // the screen.
            if(success == null || success.equalsIgnoreCase("error"))
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        AddAudioServer.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder.setMessage("Failed to make connection to server.")
                        .setCancelable(false)
                        .setPositiveButton("Try Again",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else if (success.equalsIgnoreCase("timeout"))
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        AddAudioServer.this,R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder.setMessage("Connection Timeout!")
                        .setCancelable(false)
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (StaticValues.isNetworkAvailable(AddAudioServer.this)) {
                                    new GetStorage().execute();
                                } else {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                            AddAudioServer.this,R.style.AppTheme_Dark_Dialog);
                                    alertDialogBuilder.setTitle("Network Problem!");
                                    alertDialogBuilder.setMessage("Check your Internet Connection.")
                                            .setCancelable(false)
                                            .setPositiveButton("OK",
                                                    new DialogInterface.OnClickListener() {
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
            } else {
                // Any other status is success: the audio total and the AudioUsed figure (stored
                // through setAvail_audio) are parsed, saved under AUDTOTAL and AUDAVAIL, and
                // subtracted. With total 1073741824 and used 73741824, availSize becomes
                // 1000000000 bytes.
                audiosTotal = Long.parseLong(storageDetails.getTotal_audio());

                audiosAvail = Long.parseLong(storageDetails.getAvail_audio());

                SaveStoragePreferencesAudio("AUDTOTAL", String.valueOf(audiosTotal),AddAudioServer.this);
                SaveStoragePreferencesAudio("AUDAVAIL", String.valueOf(audiosAvail),AddAudioServer.this);

                audioTotal = audiosTotal;

                audioAvail = audiosAvail;
                availSize = audioTotal - audioAvail;
            }
        }
    }

    //-----Web service Call-----
    public class WebServicesCalls {
        /**
         * Builds SOAP 1.1 calls to the service URL; the action header is the namespace followed by
         * the method name.
         */
        private String url = StaticValues.SERVICE_URL;
        String SOAP_ACTION;
        HttpTransportSE androidHttpTransport;
        SoapSerializationEnvelope envelope;
        String namespace = StaticValues.NAMESPACE;
        SoapObject request = null;
        SoapObject objMessages = null;

        /**
         * Must run after request is built, since it attaches the current request to a new
         * envelope. MarshalBase64 lets byte[] properties be sent as base64, and dotNet selects the
         * .NET-style encoding.
         */
        protected void SetEnvelope() {
            try {
                envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                new MarshalBase64().register(envelope);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.debug = true;
            } catch (Exception e) {
                System.out.println("Soap Exception---->>>" + e.toString());
            }
        }

        public String SendByteArrayAudio(String MethodName, byte[] ByteArray, String FileType, String FileName,
                                         String FileSize, String UserId, String ItemId)
        {

            String response;
            try {
                SOAP_ACTION = namespace + MethodName;
                request = new SoapObject(namespace, MethodName);
                // Properties are sent in this order under these names: file bytes, type, name,
                // size, user id and item id.
                request.addProperty("ByteArray", ByteArray);
                request.addProperty("FileType", FileType);
                request.addProperty("FileName", FileName);
                request.addProperty("FileSize", FileSize);
                request.addProperty("UserId", UserId);
                request.addProperty("ItemId", ItemId);
                SetEnvelope();

                try {
                    androidHttpTransport.call(SOAP_ACTION, envelope);
                    // The reply's primitive or object result is turned into its string form.
                    response = envelope.getResponse().toString();

                } catch (Exception e) {
                    // Failures come back as null instead of being thrown.
                    response = null;
                }
            } catch (Exception e) {
                response = null;
            }
            return response;
        }
    }

    /**
     * One task sends one queue entry; the next entry is sent by a new task started from
     * onPostExecute, so only one upload runs at a time.
     */
    public class SendAudios extends AsyncTask<String, Integer, String> {

        int index;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An indeterminate progress bar is shown in the notification for the whole call.
            mBuilder.setProgress(0, 0, true);
            mNotifyManager.notify(id, mBuilder.build());
            pdialog = new ProgressDialog(AddAudioServer.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Uploading Audio Files...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mBuilder.setProgress(0,values[0], false);
            mNotifyManager.notify(id, mBuilder.build());

        }

        @Override
        protected String doInBackground(String... params) {
            // The position comes in as a string and is kept, so onPostExecute knows which entry
            // finished and where to continue.
            index = Integer.parseInt(params[0]);
            WebServicesCalls com = new WebServicesCalls();
            // ud is read on the worker thread and must be set before execute. Whatever
            // SendByteArrayAudio returns, reply or null for a failure, goes into aResponse and is
            // the task result.
            aResponse = com.SendByteArrayAudio("Add_Upload_File",ud.getFileArray(),ud.getFileType(),ud.getFileName(),
                    ud.getFileSize(),ud.getUserId(),ItemsListDetails.GetPreferences("ITEM_ID",AddAudioServer.this));
            return aResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

                pdialog.dismiss();
                // Every finished call, success or failure, updates its own notification and
                // removes the progress bar.
                mBuilder.setContentText(s == null ? "Upload failed" : "Upload complete");
                mBuilder.setProgress( 0, 0, false);
                mNotifyManager.notify(id, mBuilder.build());
                // A failed upload stops the chain: the files sent before it leave both lists, and
                // it and the rest stay queued for another try.
                if (s == null) {
                    // With three entries queued and the second failing, index is 1: entry 0 is
                    // removed from both lists and the failed file moves to position 0.
                    uploadArray.subList(0, index).clear();
                    values.subList(0, index).clear();
                    adapter.notifyDataSetChanged();
                    // The storage fetch's failure branch shows the server error.
                    new GetStorage().onPostExecute(null);
                    return;
                }
                // After a success the next position is checked against the queue's current size.
                index++;
                if (index < uploadArray.size())
                {

                    pdialog.dismiss();
                    // ud is set before the next task starts, and a new builder with a new id gives
                    // this file its own notification; AsyncTask instances run only once, so a
                    // fresh task is created.
                    ud = uploadArray.get(index);
                    id++;
                    mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mBuilder = new NotificationCompat.Builder(AddAudioServer.this);
                    mBuilder.setContentTitle(ud.getFileName())
                            .setContentText("Upload in progress")
                            .setSmallIcon(R.drawable.ic_backup_white_48dp);
                    String indexNew = String.valueOf(index);
                    new SendAudios().execute(indexNew);

                } else {

                    pdialog.dismiss();
                    // After the last upload both lists are emptied, ItemsListDetails.filesAdded is
                    // set to true and the screen closes.
                    uploadArray.clear();
                    values.clear();
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getApplicationContext(), "Audio Files Uploaded", Toast.LENGTH_SHORT).show();
                    ItemsListDetails.filesAdded = true;
                    finish();
                }
        }
    }

}
