/*
 * Lets the user queue up to five audio items, either recorded from the microphone into a .3gp file
 * or picked as audio/mpeg from the device media store, and lists them for later upload. Each
 * accepted item is read fully into memory and added at the same position to two static lists:
 * values holds the display rows and uploadArray holds the upload payloads. Before anything is
 * queued, a running byte total is checked against a quota read from preferences and against a 20
 * MB per-file cap. The add buttons pass through askForPermission, the permission callback and
 * after_permission before the recording card or the picker opens. SendAudio then uploads
 * uploadArray entries one after another over SOAP through WebServicesCalls, reporting each result
 * in a notification.
 */
package telbetec.cloudvault.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import telbetec.cloudvault.NavFragments.AddSearchFragment;
import telbetec.cloudvault.POJO.MusicDetails;
import telbetec.cloudvault.POJO.UploadAudioDetails;
import telbetec.cloudvault.R;
import telbetec.cloudvault.SignIn;
import telbetec.cloudvault.StaticValues;
import telbetec.cloudvault.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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

@SuppressWarnings("deprecation")
public class MusicFragment extends Fragment{

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
     * carrying this value.
     */
    private final int REQUEST_PERMISSIONS = 23;
    /**
     * Static, so the queued rows outlive a single fragment instance until onDestroy clears them;
     * positions here must match positions in uploadArray because removal uses one index for both.
     */
    public static ArrayList<MusicDetails> values = new ArrayList<MusicDetails>();
    AudiosAdapter adapter;
    public static Utilities utils = new Utilities();
    String filename;
    File audiofile;
    public static Activity act;
    public static ListView audioPlayer;
    String selectedPath;
    byte[] audioBytes;
    public static ArrayList<byte[]> bytesAudio = new ArrayList<byte[]>();
    /**
     * Upload payloads in the same order as values; SendAudio walks it by index.
     */
    public static ArrayList<UploadAudioDetails> uploadArray = new ArrayList<UploadAudioDetails>();
    /**
     * The item SendAudio.doInBackground uploads; it is reassigned to the next entry before each
     * chained upload starts and also set by the remove dialog.
     */
    public static UploadAudioDetails ud = new UploadAudioDetails();
    String filesize;
    int arraylistsize;
    public static String aResponse;
    /**
     * Set by getFilename when a recording starts and read back by the Stop handler to find the
     * finished file.
     */
    String MEDIA_PATH = null;
    FloatingActionButton fabRecord, fabPickAudio;
    FloatingActionMenu addAudio;
    int size;
    boolean recordSelected;
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    private TextView recordTimeText;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    int id = 1;
    private Timer timer;
    ImageView imgRec;
    ImageButton ibMic, ibStop;
    MediaRecorder mediaRecorder;
    /**
     * availSize is the byte quota for queued items, and temp is the sum of the sizes currently
     * queued; both are compared on every add.
     */
    long availSize, audioAvail, audioTotal, temp = 0;
    CardView recLay;
    AlertDialog alertDialog;
    List<String> permissionsList;

    /**
     * Menus that get a staggered show animation in onCreateView; only addAudio is ever put in it
     * here.
     */
    private List<FloatingActionMenu> menus = new ArrayList<>();
    private Handler mUiHandler = new Handler();
    private Handler myHandler = new Handler();


    /**
     * Picks the largest 1024-based unit by taking floor(log1024(size)) and formats with at most
     * one decimal. For example, 1536 gives log10(1536)/log10(1024) ≈ 1.06, which rounds down to
     * group 1, and 1536/1024 = 1.5, so the result is "1.5 KB"; 500 gives group 0, "500 Bytes".
     * Zero or negative sizes return "0" so log10 is never taken of them.
     */
    public static String getFileSize(long size) {
        if (size <= 0) {
            return "0";
        }
        final String[] units = new String[]{"Bytes", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_list_fragment_activity, container, false);
        // Both quota values come from string preferences; a missing key leaves the field at 0.
        if (AddSearchFragment.GetStoragePreferences("AUDTOTAL",getActivity()) != null){
            audioTotal = Long.parseLong(AddSearchFragment.GetStoragePreferences("AUDTOTAL",getActivity()));
        }
        if (AddSearchFragment.GetStoragePreferences("AUDAVAIL",getActivity()) != null){
            audioAvail = Long.parseLong(AddSearchFragment.GetStoragePreferences("AUDAVAIL",getActivity()));
        }
        // Quota for this screen is total minus the stored value; for example, 1000 and 300 give
        // availSize 700 bytes.
        availSize = audioTotal - audioAvail;
        act = getActivity();
        audioPlayer = view.findViewById(R.id.Player_Listview);
        recordTimeText = view.findViewById(R.id.recording_time_text);
        addAudio = view.findViewById(R.id.fab_menu_audios);
        fabRecord=view.findViewById(R.id.fab_action_record);
        fabPickAudio=view.findViewById(R.id.fab_action_audio_gallery);
        recLay=view.findViewById(R.id.cardlist_record);
        imgRec=view.findViewById(R.id.record_img);
        ibMic=view.findViewById(R.id.IB_Mic);
        ibStop=view.findViewById(R.id.IB_Stop);

        menus.add(addAudio);
        // The menu starts hidden and is shown by a delayed post so it animates in after the view
        // is laid out; each extra menu would wait 50 ms longer, starting at 100 ms.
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

        // The recording card starts hidden with Stop disabled, so the only way to start is through
        // the Mic button after after_permission shows the card.
        recLay.setVisibility(View.GONE);
        ibStop.setEnabled(false);
        ibStop.setImageResource(R.drawable.ic_stop_disabled);
        // Close button of the recording card: slides the card down by its height plus a margin,
        // brings the add menu back, and resets the buttons and the timer text to the idle state.
        imgRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int lay_margin = getResources().getDimensionPixelSize(R.dimen.lay_margin);
                recLay.animate().translationY(recLay.getHeight() + lay_margin).setInterpolator(new AccelerateInterpolator(2)).start();
                addAudio.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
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
                // Devices without a microphone get a toast instead of a recorder.
                if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                    mediaRecorder = new MediaRecorder();
                    // MediaRecorder requires this order: source, then output format, then encoder,
                    // then output file, all before prepare. getFilename also stores the path in
                    // MEDIA_PATH for the Stop handler.
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    mediaRecorder.setOutputFile(getFilename());
                    try {
                        // If prepare fails, the recorder is released and the handler returns
                        // before start, so the buttons stay in the idle state.
                        mediaRecorder.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        mediaRecorder.release();
                        Toast.makeText(getActivity(), "Recording cannot be started.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    mediaRecorder.start();
                    // startTime is the reference MyTimerTask subtracts from; the timer first fires
                    // after one second and then every second to refresh the mm:ss text.
                    startTime = SystemClock.uptimeMillis();
                    timer = new Timer();
                    MyTimerTask myTimerTask = new MyTimerTask();
                    timer.schedule(myTimerTask, 1000, 1000);

                    ibMic.setEnabled(false);
                    ibMic.setImageResource(R.drawable.ic_mic_disabled);
                    ibStop.setEnabled(true);
                    ibStop.setImageResource(R.drawable.ic_stop);
                    // While recording, Mic and the close icon are disabled, so Stop is the only
                    // way out; the record icon blinks by fading alpha 1 to 0 and back every 800
                    // ms.
                    imgRec.setImageResource(R.drawable.rec);
                    imgRec.setEnabled(false);
                    Animation animation = new AlphaAnimation(1, 0);
                    animation.setDuration(800);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setRepeatMode(Animation.REVERSE);
                    imgRec.startAnimation(animation);

                } else {
                    Toast.makeText(getActivity(), "This device doesn't have a mic!", Toast.LENGTH_LONG).show();
                }
            }
        });

        ibStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop, reset and release end this recorder instance; a new one is created on the
                // next Mic press.
                mediaRecorder.stop();
                mediaRecorder.reset();
                mediaRecorder.release();
                File file = new File(MEDIA_PATH);
                filename = file.getName();
                long length = file.length();
                String size = getFileSize(length);

                // temp is the running byte total of queued items. The new length is added before
                // comparing against availSize, and subtracted again when the file is refused.
                temp = temp + length;
                // The quota check runs first, then the per-file cap. For example, with availSize
                // 700, temp 600 and a 150-byte file, temp becomes 750, the check fails, and temp
                // goes back to 600. Every refusal or read failure below subtracts length again so
                // temp keeps matching what is queued.
                if(temp <= availSize) {
                    // 20971520 is 20 × 1024 × 1024 bytes, the 20 MB cap named in the toast.
                    if (length <= 20971520) {
                        try {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                            //create FileInputStream which obtains input bytes
                            //from a file in a file system
                            //FileInputStream is meant for reading streams of raw bytes
                            //such as image data. For reading streams of characters,
                            //consider using FileReader.

                            FileInputStream fis = new FileInputStream(new File(MEDIA_PATH));

                            //number of bytes read by the last read call
                            int bytesRead = 0;

                            byte[] buf = new byte[1024];

                            try {
                                //Keep reading bytes while the file has any bytes to read

                                while ((bytesRead = fis.read(buf)) != -1) {
                                    baos.write(buf, 0, bytesRead);
                                }
                                fis.close();

                                audioBytes = baos.toByteArray();

                                // Recordings are also kept in bytesAudio; picked files are not
                                // added there.
                                bytesAudio.add(audioBytes);

                                arraylistsize = bytesAudio.size();

                                UploadAudioDetails uds = new UploadAudioDetails();

                                uds.setFileArray(audioBytes);
                                uds.setFileType("Audio");
                                // The upload name gets a millisecond prefix, so a recording saved
                                // as 123.3gp is sent as "<now>_123.3gp".
                                uds.setFileName(System.currentTimeMillis() + "_" + filename);
                                uds.setFileSize(String.valueOf(length));
                                uds.setUserId(SignIn.GetPreferences("ID", getActivity()));
                                uploadArray.add(uds);

                                arraylistsize = uploadArray.size();

                                // Rows of type "rec" store an absolute file path as their uri; the
                                // item click handler relies on this to open them.
                                MusicDetails md = new MusicDetails();
                                md.setUri(MEDIA_PATH);
                                md.setTitle(filename);
                                md.setSize(size);
                                md.setIcon("rec");

                                // values is added after uploadArray so both lists grow together
                                // and keep the same positions.
                                values.add(md);
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                temp = temp - length;
                                Toast.makeText(getActivity(), "File cannot be read.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            temp = temp - length;
                            Toast.makeText(getActivity(), "File cannot be read.", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        temp = temp - length;
                        Toast.makeText(getActivity(), "Max File Size 20MB" ,Toast.LENGTH_LONG).show();
                    }
                }else{
                    temp = temp - length;
                    Toast.makeText(getActivity(),"Storage Limit(1 GB) Exceeded", Toast.LENGTH_LONG).show();
                }

                // The timer is cancelled on every path, including refusals, so the elapsed text
                // stops updating once recording ends.
                if (timer != null) {
                    timer.cancel();
                }
                ibStop.setEnabled(false);
                ibStop.setImageResource(R.drawable.ic_stop_disabled);
                imgRec.clearAnimation();
                imgRec.setEnabled(true);
                imgRec.setImageResource(R.drawable.ic_close);
                // Same hide-and-reset sequence as the close button, returning the screen to the
                // idle state.
                final int lay_margin = getResources().getDimensionPixelSize(R.dimen.lay_margin);
                recLay.animate().translationY(recLay.getHeight() + lay_margin).setInterpolator(new AccelerateInterpolator(2)).start();
                addAudio.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                ibStop.setEnabled(false);
                ibStop.setImageResource(R.drawable.ic_stop_disabled);
                ibMic.setEnabled(true);
                ibMic.setImageResource(R.drawable.ic_mic);
                recordTimeText.setText("00:00");
            }

        });

        // The adapter is bound to the static values list, so rows queued by an earlier instance
        // reappear.
        if (values != null) {
            populateListview();
        }

        audioPlayer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The stored uri is read differently by row type: "rec" holds a file path and
                // "music" holds a content URI that first needs resolving.
                Uri uri = Uri.parse(values.get(position).getUri());

                String type = values.get(position).getIcon();

                if (type.equals("rec")) {
                    Intent target = new Intent();
                    target.setAction(android.content.Intent.ACTION_VIEW);
                    File file = new File(String.valueOf(uri));
                    target.setDataAndType(Uri.fromFile(file), "audio/*");
                    startActivity(target);
                }
                if(type.equals("music")){
                    // Content URIs are turned into a filesystem path before being handed to a
                    // player; when no path can be found a toast is shown instead.
                    String realPath = getRealPathFromURI(uri);
                    if(realPath != null){
                        Intent target = new Intent();
                        target.setAction(android.content.Intent.ACTION_VIEW);
                        File file = new File(realPath);
                        target.setDataAndType(Uri.fromFile(file), "audio/*");
                        startActivity(target);
                    }else{
                        Toast.makeText(getActivity(), "File cannot be played." ,Toast.LENGTH_SHORT).show();
                    }


                }

            }
        });

        audioPlayer.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                // The positive button is labelled Cancel and only dismisses, while the negative
                // button performs the removal.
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
                            public void onClick(DialogInterface dialog, int id) {
                                // The same position indexes uploadArray and values; the stored
                                // size string is parsed back to subtract it from the running
                                // total, freeing quota for new items.
                                ud = uploadArray.get(position);

                                temp = temp - Long.parseLong(ud.getFileSize());

                                Log.i("TEMP--",getFileSize(temp));

                                values.remove(position);
                                uploadArray.remove(position);

                                Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
                                anim.setDuration(500);
                                view.startAnimation(anim);
                                // The adapter refresh waits the 500 ms of the slide-out animation
                                // so the row animates before the list redraws.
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

    /**
     * Returns true only when an active network exists and reports itself connected; a null active
     * network gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // recordSelected is stored before asking for permissions because after_permission may
            // run later from the permission callback and reads this flag to choose recorder or
            // picker.
            switch (v.getId()){
                case R.id.fab_action_record:
                    recordSelected = true;
                    askForPermission();
                    break;
                case R.id.fab_action_audio_gallery:
                    recordSelected = false;
                    askForPermission();
                    break;
            }


        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the one after_permission uses for the audio picker.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){

            Uri selectedUri = data.getData();

            selectedPath = getRealPathFromURI(selectedUri);

            String mimeType = getActivity().getContentResolver().getType(selectedUri);
            // Display name and size come from the provider's OpenableColumns; moveToFirst assumes
            // the query returned a row.
            Cursor returnCursor = getActivity().getContentResolver().query(selectedUri, null, null, null, null);
            if (returnCursor != null) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

                returnCursor.moveToFirst();
                String size = getFileSize(returnCursor.getLong(sizeIndex));


                    try {
                        if (mimeType != null) {
                            // Only audio/mpeg is accepted; other types and a null type both show
                            // "Invalid File Type".
                            if (mimeType.equalsIgnoreCase("audio/mpeg")) {
                                // A null path means the content URI could not be resolved to a
                                // file, so the file cannot be opened with FileInputStream and the
                                // user is asked to pick another way.
                                if (selectedPath != null) {

                                    // The same accounting applies as for recordings. The picked
                                    // size is added to temp first and removed again if the file
                                    // is refused.
                                    temp = temp + returnCursor.getLong(sizeIndex);

                                    if(temp <= availSize) {
                                        if (returnCursor.getLong(sizeIndex) <= 20971520) {
                                            try {
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                                                //create FileInputStream which obtains input bytes
                                                //from a file in a file system
                                                //FileInputStream is meant for reading streams of raw bytes
                                                //such as image data. For reading streams of characters,
                                                //consider using FileReader.

                                                FileInputStream fis = new FileInputStream(new File(selectedPath));

                                                //number of bytes read by the last read call
                                                int bytesRead = 0;

                                                byte[] buf = new byte[1024];

                                                try {
                                                    //Keep reading bytes while the file has any bytes to read
                                                    while ((bytesRead = fis.read(buf)) != -1) {
                                                        baos.write(buf, 0, bytesRead);
                                                    }
                                                    fis.close();

                                                    audioBytes = baos.toByteArray();
                                                    File fi = new File(selectedPath);
                                                    filename = fi.getName();

                                                    UploadAudioDetails uds = new UploadAudioDetails();

                                                    uds.setFileArray(audioBytes);
                                                    uds.setFileType("Audio");
                                                    // Picked files keep their own file name for upload,
                                                    // unlike recordings, which get a time prefix.
                                                    uds.setFileName(filename);
                                                    uds.setFileSize(String.valueOf(returnCursor.getLong(sizeIndex)));
                                                    uds.setUserId(SignIn.GetPreferences("ID", getActivity()));
                                                    uploadArray.add(uds);

                                                    arraylistsize = uploadArray.size();

                                                    MusicDetails md = new MusicDetails();
                                                    // Rows of type "music" store the content URI, not
                                                    // the path; the item click resolves it again.
                                                    md.setUri(String.valueOf(selectedUri));
                                                    md.setTitle(returnCursor.getString(nameIndex));
                                                    md.setSize(size);
                                                    md.setIcon("music");

                                                    returnCursor.close();

                                                    values.add(md);
                                                    adapter.notifyDataSetChanged();
                                                } catch (Exception e) {
                                                    temp = temp - returnCursor.getLong(sizeIndex);
                                                    Toast.makeText(getActivity(), "File cannot be read.", Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (Exception e) {
                                                temp = temp - returnCursor.getLong(sizeIndex);
                                                Toast.makeText(getActivity(), "File cannot be read.", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            temp = temp - returnCursor.getLong(sizeIndex);
                                            Toast.makeText(getActivity(), "Max File Size 20MB", Toast.LENGTH_LONG).show();
                                        }
                                    }else{
                                        temp = temp - returnCursor.getLong(sizeIndex);
                                        Toast.makeText(getActivity(),"Storage Limit(1 GB) Exceeded", Toast.LENGTH_LONG).show();
                                    }
                                }else{
                                    Toast.makeText(getActivity(), "Select audio from your default file explorer application." ,Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), "Invalid File Type" ,Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Invalid File Type" ,Toast.LENGTH_SHORT).show();
                        }
                    }catch (NullPointerException ex){
                        ex.printStackTrace();
                    }

                returnCursor.close();
            }
        }
    }

    /**
     * Builds "<external storage>/Cloud Vault/Cloud Vault Audio/<current millis>.3gp", creating the
     * directories if needed, and stores the result in MEDIA_PATH as a side effect.
     */
    private String getFilename(){
        audiofile = new File(Environment.getExternalStorageDirectory().getPath() + "/Cloud Vault", "Cloud Vault Audio");
        if (!audiofile.exists()) {
            audiofile.mkdirs();
        }
        MEDIA_PATH = audiofile.getAbsolutePath() + "/" + System.currentTimeMillis() + ".3gp";
        return MEDIA_PATH;
    }

    /**
     * Single-choice mode and a transparent cache colour hint are set on the list after binding the
     * adapter over values.
     */
    private void populateListview(){
        adapter = new AudiosAdapter(getActivity(),values);
        audioPlayer.setAdapter(adapter);
        audioPlayer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        audioPlayer.setCacheColorHint(Color.TRANSPARENT);

    }

/**
 * Queries the MediaStore _data column (MediaStore.Images.Media.DATA names it) to get a filesystem
 * path; returns null when the query gives no cursor, and falls back to the URI's own path when the
 * query throws.
 */
public String getRealPathFromURI(Uri contentUri) {
    Cursor cursor = null;
    String path = null;
    try {
        String[] proj = { MediaStore.Images.Media.DATA };
        cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);

        if (cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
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
        // Clearing the static values list empties the rows for the next instance.
        values.clear();
        // A recording still running when the screen goes stops with it.
        if (timer != null) {
            timer.cancel();
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
    }

    /**
     * Adds the permission to the list when it is not granted. Returns false only when it is
     * missing and the system would not show a rationale for it.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        boolean flag = true;
        if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission))
                flag = false;
        }
        return flag;
    }

    /**
     * Builds a new list of every permission still missing; only those are requested.
     */
    private void askForPermission() {
        permissionsList = new ArrayList<String>();
        addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE);
        addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addPermission(permissionsList, android.Manifest.permission.CAMERA);
        addPermission(permissionsList, Manifest.permission.RECORD_AUDIO);

        if (permissionsList.size() > 0) {
            // Below Android M permissions are granted at install time, so the flow goes straight
            // on without a runtime request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_PERMISSIONS);
            } else {
                after_permission();
            }

        } else {
            after_permission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS) {
            // A single denied permission ends the flow silently; after_permission runs only when
            // every requested permission was granted.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            after_permission();
        }
    }


    /**
     * recordSelected true opens the recording card, and false opens the system audio picker. Both stop
     * once the list holds 5 items.
     */
    private void after_permission(){
        if(recordSelected){
            size = values.size();
            if(size<5){
                // The add menu is slid off screen by its height plus a margin while the recording
                // card slides in, so only one of them is reachable at a time.
                int fab_margin = getResources().getDimensionPixelSize(R.dimen.fab_margin);
                addAudio.close(true);
                addAudio.animate().translationY(addAudio.getHeight() + fab_margin).setInterpolator(new AccelerateInterpolator(2)).start();

                recLay.setVisibility(View.VISIBLE);
                recLay.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
            }else{
                Toast.makeText(getActivity(),"Reached max limit",Toast.LENGTH_SHORT).show();
                addAudio.close(true);
            }
        }else {
            size = values.size();
            if(size < 5) {
                addAudio.close(true);
                // Request code 1 routes the chosen item to onActivityResult.
                startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK,
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), "Select Audio"), 1);
            }else{
                Toast.makeText(getActivity(),"Reached max limit",Toast.LENGTH_SHORT).show();
                addAudio.close(true);
            }
        }
    }

    /**
     * Builds and sends one SOAP call per upload, using the namespace and service URL from
     * StaticValues.
     */
    public class WebServicesCalls {
        HttpTransportSE androidHttpTransport;
        SoapSerializationEnvelope envelope;

        // NAMESPACE
        String namespace = StaticValues.NAMESPACE;
        // SOAP Action URI again Namespace + Web method name
        String SOAP_ACTION;
        // SOAP Request Object
        SoapObject request = null;
        /**
         * The SOAP action is the namespace joined to the method name, so SendByteArrayAudio sets
         * it before each call.
         */
        SoapObject objMessages = null;

        // SOAPUrl
        private String url = StaticValues.SERVICE_URL;

        /**
         * Must run after request is built, because setOutputSoapObject takes whatever request
         * holds at this moment. MarshalBase64 lets byte arrays be sent as base64 text, SOAP 1.1 is
         * used, and dotNet is set for .NET-style service encoding.
         */
        protected void SetEnvelope() {

            try {

                // Creating SOAP envelope
                envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                new MarshalBase64().register(envelope); // serialization
                envelope.dotNet = true;
                // You need to set output SOAP object as request
                envelope.setOutputSoapObject(request);
                // Object of HttpTransportSE with specified URL
                androidHttpTransport = new HttpTransportSE(url);

                androidHttpTransport.debug = true;

            } catch (Exception e) {
                System.out.println("Soap Exception---->>>" + e.toString());
            }

        }


        /**
         * Sends the bytes and metadata as named properties of MethodName and returns the
         * response's string form. Any failure while building or calling gives null, which
         * SendAudio reports as "Upload failed".
         */
        public String SendByteArrayAudio(String MethodName, byte[] ByteArray, String FileType, String FileName,
                                    String FileSize, String UserId, String ItemId) {
            String res;
            try {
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
                    res = envelope.getResponse().toString();
                } catch (Exception e) {
                    // Failures are returned as null instead of being thrown.
                    res = null;
                }

            } catch (Exception e) {
                res = null;
            }

            return res;
        }
    }

    /**
     * Uploads one queued item per run and then starts the next run itself. params[0] is the index
     * of the item in uploadArray, but doInBackground sends the static ud, so ud must hold that
     * same item before execute. mNotifyManager and mBuilder must also be set before the first run,
     * because onPreExecute uses them at once.
     */
    public class SendAudio extends AsyncTask<String,Integer,String> {
        int index;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Maximum 0 with indeterminate true shows an indeterminate bar while the request runs.
            mBuilder.setProgress(0, 0, true);
            mNotifyManager.notify(id, mBuilder.build());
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
            // Runs off the main thread; the result goes into the static aResponse, which
            // onPostExecute reads, not into the task's return value. The item id comes from the
            // "ITEMID" preference read through TextFragment.
            aResponse = com.SendByteArrayAudio("Add_Upload_File", ud.getFileArray(), ud.getFileType(),
                    ud.getFileName(), ud.getFileSize(), ud.getUserId(), TextFragment.GetPreferences("ITEMID",getActivity()));

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A null response means WebServicesCalls caught a failure.
            mBuilder.setContentText(aResponse == null ? "Upload failed" : "Upload complete");

            // Removes the progress bar
            mBuilder.setProgress(0, 0, false);
            mNotifyManager.notify(id, mBuilder.build());

            // Chain example with three queued items started at "0": after item 0 the index becomes
            // 1 and the next run starts, then 2, and after item 2 the index becomes 3, which is
            // not below 3, so the chain stops.
            index = index + 1;

            if (index < uploadArray.size()) {
                ud = uploadArray.get(index);
                // Each item gets a new notification id, so the finished item's notification stays
                // with its result while the next one shows progress.
                id = id + 1;
                mNotifyManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(getActivity());

                mBuilder.setContentTitle(ud.getFileName())
                        .setContentText("Upload in progress")
                        .setSmallIcon(R.drawable.ic_backup_white_48dp);

                String indexNew = String.valueOf(index);

                new SendAudio().execute(indexNew);
            }
        }
    }



    /**
     * Runs on the Timer's background thread each second and posts the formatted elapsed time to
     * the UI thread, since views can only be changed there.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            // Minutes are taken modulo the hour and seconds modulo the minute. For example, 125000
            // ms gives 2 − 0 = 2 minutes and 125 − 120 = 5 seconds, "02:05"; 3725000 ms gives 62 −
            // 60 = 2 minutes, also "02:05".
            final String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(updatedTime)
                    - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(updatedTime)), (TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES
                    .toSeconds(TimeUnit.MILLISECONDS.toMinutes(updatedTime))));

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (recordTimeText != null) {
                            recordTimeText.setText(hms);
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Uptime in milliseconds when the current recording started; the Mic handler sets it and
     * MyTimerTask reads it.
     */
    private long startTime = 0L;
    private long finalTime = 0L;
}
