/*
 * Shows one stored item: its title and description come from the launching intent, and its files
 * are fetched from the server and grouped into image, audio, video and document cards. onCreate
 * records the item id, hides the cards and, when a network is up, starts GetItemListDetails. That
 * task posts the id to GetFileList, lets SendItemID.parse fill the four static lists on a
 * background thread, then binds the lists to the grids and shows the cards. The delete menu action
 * runs DeleteItem the same way through DeleteItemID and closes the screen once the reply reports
 * the item deleted. Both tasks pass their outcome through the shared field value, which postForm
 * and parse write and onPostExecute reads, and both reuse pdialog and alertDialog.
 */
package telbetec.cloudvault;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import telbetec.cloudvault.POJO.GetAudioDetails;
import telbetec.cloudvault.POJO.GetDocDetails;
import telbetec.cloudvault.POJO.GetImageDetails;
import telbetec.cloudvault.POJO.GetVideoDetails;
import telbetec.cloudvault.ServerDisplayAdapters.AudioDisplayAdapter;
import telbetec.cloudvault.ServerDisplayAdapters.DocDisplayAdapter;
import telbetec.cloudvault.ServerDisplayAdapters.ImageDisplayAdapter;
import telbetec.cloudvault.ServerDisplayAdapters.VideoDisplayAdapter;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ItemsListDetails extends AppCompatActivity {

    /**
     * Progress dialog of the task that runs now; each onPreExecute replaces it and the matching
     * onPostExecute dismisses it.
     */
    ProgressDialog pdialog;
    /**
     * Last alert built; every dialog branch overwrites it, and the delete confirmation's show
     * listener reads it back to reach its button.
     */
    AlertDialog alertDialog;
    TextView tvTitle, tvDesc;
    CardView cvImage, cvAudio, cvVideo, cvDoc, cvDesc;
    ImageButton ibAddImage, ibAddAudio, ibAddVideo, ibAddDoc, ibEdit;
    Intent intent;
    /**
     * Id taken from the ITEMID extra; both requests send it as the ItemId form field.
     */
    String ItemId;
    /**
     * Status word shared by both tasks and their parsers: null, error, timeout, valid, invalid or
     * deleted. Each doInBackground resets it to null before its request, and onPostExecute turns
     * null into the empty string.
     */
    String value;
    /**
     * Type named by the latest Image, Audio, Video or Document start tag in the file list; it
     * decides which record a field tag is written into.
     */
    String fileType;
    /**
     * Taken from the TITLE and DESC extras; either may be null when the launching intent did not
     * set it.
     */
    String Title, Desc;
    /**
     * Static copy of the current item id, written in onCreate; it outlives this instance and is
     * overwritten by the next details screen that opens.
     */
    public static String ItemID;
    /**
     * Holds what DeleteItemID.parse returns, which is the same string as value.
     */
    String result;
    ExpandableHeightGridView gvImages, gvAudio, gvVideo, gvDoc;
    List<GetImageDetails> parsedList;
    ImageDisplayAdapter ImageAdapter;
    AudioDisplayAdapter AudioAdapter;
    VideoDisplayAdapter VideoAdapter;
    DocDisplayAdapter DocAdapter;
    /** Set by an add screen that uploaded files, so this screen loads the item's files again. */
    public static boolean filesAdded = false;

    /**
     * Writes one string into the app's default preferences; apply updates the in-memory copy at
     * once and writes to disk in the background. A null value removes the key, because
     * SharedPreferences.Editor treats putString with null like remove.
     */
    public static void SavePreferences(String key, String value, Context ctx) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Deletes one key from the default preferences; removing a key that is absent changes nothing.
     */
    public static void RemovePreferences(String key, Context ctx) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Reads a string from the default preferences, or null when the key was never saved or has
     * been removed.
     */
    public static String GetPreferences(String key, Context ctx) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        return preferences.getString(key, null);
    }

    /**
     * Sets the screen up in a fixed order: views, toolbar, intent data, first load, listeners.
     * Attaching the listeners after the load starts works because the task's results are delivered
     * later on the main thread, after onCreate has returned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items_list_details);

        tvDesc = (TextView) findViewById(R.id.txt_description);
        tvTitle = (TextView) findViewById(R.id.txt_title);

        cvDesc = (CardView) findViewById(R.id.card_description);
        cvImage = (CardView) findViewById(R.id.card_images);
        cvAudio = (CardView) findViewById(R.id.card_audios);
        cvVideo = (CardView) findViewById(R.id.card_videos);
        cvDoc = (CardView) findViewById(R.id.card_docs);

        ibAddImage = (ImageButton) findViewById(R.id.btn_edit_image);
        ibAddAudio = (ImageButton) findViewById(R.id.btn_edit_audio);
        ibAddVideo = (ImageButton) findViewById(R.id.btn_edit_video);
        ibAddDoc = (ImageButton) findViewById(R.id.btn_edit_docs);
        ibEdit = (ImageButton) findViewById(R.id.btn_edit_title_desc);

        gvImages = (ExpandableHeightGridView) findViewById(R.id.gridview_img);
        gvImages.setExpanded(true);
        gvAudio = (ExpandableHeightGridView) findViewById(R.id.gridview_audio);
        gvAudio.setExpanded(true);
        gvVideo = (ExpandableHeightGridView) findViewById(R.id.gridview_video);
        gvVideo.setExpanded(true);
        gvDoc = (ExpandableHeightGridView) findViewById(R.id.gridview_doc);
        gvDoc.setExpanded(true);

        // Cards start hidden and only GetItemListDetails.onPostExecute shows them, on a valid or
        // invalid reply; with no network or a failed load they stay hidden, so their click
        // listeners cannot be reached.
        cvDesc.setVisibility(View.GONE);
        cvImage.setVisibility(View.GONE);
        cvAudio.setVisibility(View.GONE);
        cvVideo.setVisibility(View.GONE);
        cvDoc.setVisibility(View.GONE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setTitle("Details");

        intent = getIntent();
        ItemId = intent.getStringExtra("ITEMID");
        Title = intent.getStringExtra("TITLE");
        Desc = intent.getStringExtra("DESC");
        // The id is kept in three places: the ItemId field used by both requests, the static
        // ItemID and the ITEM_ID preference. The add screens below are started without extras, so
        // this shared state is the only id this screen hands them.
        ItemID = ItemId;
        SavePreferences("ITEM_ID", ItemId, ItemsListDetails.this);
        // A null extra leaves the TextView's text from the layout unchanged; an empty description
        // is still set and shows blank.
        if (Desc!=null)
            tvDesc.setText(Desc);
        if (Title!=null)
            tvTitle.setText(Title);

        // With no connection the load never starts and the alert only closes; the cards stay
        // hidden until a later reload, such as the one onRestart runs when filesAdded is set.
        if (isNetworkAvailable()) {
            new GetItemListDetails().execute();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemsListDetails.this, R.style.AppTheme_Dark_Dialog);
            alertDialogBuilder.setTitle("Network Problem!");
            alertDialogBuilder.setMessage("Check your Internet Connection.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        // Each card checks its static list before opening FilesDisplay. Only the TYPE extra is
        // passed, one of Image, Audio, Video or Doc, and the entries stay in the static lists; the
        // document card sends Doc while the parser's own type word is Document.
        cvImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list, after a load that found no files of this type or while no load
                // has finished, gives a toast instead.
                if (arrayListImageDetails.size() == 0)
                    Toast.makeText(getApplicationContext(), "No Image Files Available", Toast.LENGTH_SHORT).show();
                else {
                    Intent intent = new Intent(getApplicationContext(), FilesDisplay.class);
                    intent.putExtra("TYPE", "Image");
                    startActivity(intent);
                }
            }
        });
        cvAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (arrayListAudioDetails.size() == 0)
                    Toast.makeText(getApplicationContext(), "No Audio Files Available", Toast.LENGTH_SHORT).show();
                else {
                    Intent intent = new Intent(getApplicationContext(), FilesDisplay.class);
                    intent.putExtra("TYPE", "Audio");
                    startActivity(intent);
                }
            }
        });
        cvVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (arrayListVideoDetails.size() == 0)
                    Toast.makeText(getApplicationContext(), "No Video Files Available", Toast.LENGTH_SHORT).show();
                else {
                    Intent intent = new Intent(getApplicationContext(), FilesDisplay.class);
                    intent.putExtra("TYPE", "Video");
                    startActivity(intent);
                }
            }
        });
        cvDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (arrayListDocDetails.size() == 0)
                    Toast.makeText(getApplicationContext(), "No Document Files Available", Toast.LENGTH_SHORT).show();
                else {
                    Intent intent = new Intent(getApplicationContext(), FilesDisplay.class);
                    intent.putExtra("TYPE", "Doc");
                    startActivity(intent);
                }
            }
        });

        // Each add button opens its upload screen with no extras; when that screen sets
        // filesAdded, onRestart reloads the list on return.
        ibAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(getApplicationContext(), AddImageServer.class);
                startActivity(in);
            }
        });
        ibAddAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(getApplicationContext(), AddAudioServer.class);
                startActivity(in);
            }
        });
        ibAddVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(getApplicationContext(), AddVideoServer.class);
                startActivity(in);
            }
        });
        ibAddDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(getApplicationContext(), AddDocServer.class);
                startActivity(in);
            }
        });


        // The edit screen gets the title under TITLES even when it is null, and DESCS only when
        // the description is neither null nor empty.
        ibEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getApplicationContext(), AddNewTitle.class);
                in.putExtra("TITLES",Title);
                if(Desc != null && !Desc.equals(""))
                    in.putExtra("DESCS",Desc);
                startActivity(in);
            }
        });
    }

    /**
     * True only when an active network exists and reports itself connected; a network still
     * connecting counts as unavailable. It checks the device only, not whether the server answers.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_item_details, menu);
        return true;
    }

    /**
     * Home closes the screen, delete asks for confirmation first, and every other item goes to the
     * superclass; the two handled cases return true to mark the event consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_delete) {
            // The dialog puts Cancel on the positive button and Delete on the negative one, so the
            // first only closes it and the second starts the deletion after a fresh network check.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemsListDetails.this, R.style.AppTheme_Dark_Dialog);
            alertDialogBuilder.setTitle("Alert!");
            alertDialogBuilder.setMessage("Are you sure you want to delete this item ?")
                    .setCancelable(false)
                    .setPositiveButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton("Delete",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The network is checked again at the moment of confirming,
                                    // through StaticValues rather than this class's own
                                    // isNetworkAvailable.
                                    if (StaticValues.isNetworkAvailable(ItemsListDetails.this)) {
                                        new DeleteItem().execute();
                                    } else {
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemsListDetails.this, R.style.AppTheme_Dark_Dialog);
                                        alertDialogBuilder.setTitle("Network Problem!");
                                        alertDialogBuilder
                                                .setMessage("Check your Internet Connection.")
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
                            });
            alertDialog = alertDialogBuilder.create();
            // An AlertDialog's buttons exist only once it is shown, so the positive (Cancel)
            // button is recolored in the show listener rather than right after create.
            alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.text_color));
                }
            });
            alertDialog.show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Runs when the screen returns from being stopped, for example after an add screen closes. The
     * flag is cleared before the reload, so one upload triggers exactly one reload and a return
     * without uploads reloads nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (filesAdded) {
            filesAdded = false;
            new GetItemListDetails().execute();
        }
    }

    /**
     * Because the lists are static, emptying them here means the next details screen, even for
     * another item, never shows these files before its own load has run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        arrayListImageDetails.clear();
        arrayListAudioDetails.clear();
        arrayListVideoDetails.clear();
        arrayListDocDetails.clear();
    }

    /**
     * These lists are shared by all instances. They are filled by SendItemID.parse on a background
     * thread, read by the card listeners and adapters, and emptied before each load and in
     * onDestroy.
     */
    public static ArrayList<GetImageDetails> arrayListImageDetails = new ArrayList<>();
    /**
     * Record being filled while an image entry is parsed: created at the FileDetailImage start tag
     * and appended to arrayListImageDetails at its end tag.
     */
    GetImageDetails gid;

    public static ArrayList<GetAudioDetails> arrayListAudioDetails = new ArrayList<>();
    /**
     * Record for the current audio entry, created and appended the same way as gid.
     */
    GetAudioDetails gad;

    public static ArrayList<GetVideoDetails> arrayListVideoDetails = new ArrayList<>();
    /**
     * Record for the current video entry, created and appended the same way as gid.
     */
    GetVideoDetails gvd;

    public static ArrayList<GetDocDetails> arrayListDocDetails = new ArrayList<>();
    /**
     * Record for the current document entry, created and appended the same way as gid.
     */
    GetDocDetails gdd;

    /**
     * Sends the delete request for the current item and reads the reply. Callers use parse, which
     * calls postForm itself; the outcome comes back as the status word, and the parser state lives
     * in fields, so one instance serves one request.
     */
    public class DeleteItemID {

        private String urlString;
        private XmlPullParserFactory factory;
        private XmlPullParser parser;
        private InputStream urlStream;
        private String text;
        private String tagName;

        public static final String TAG_START = "StartElement";
        /**
         * An end tag with this name, in any letter case, is the only thing in the reply that marks
         * the delete as done.
         */
        public static final String TAG_DELETED = "Deleted";

        public DeleteItemID(String url) {
            urlString = url;
        }

        /**
         * Posts the form to url and returns the reply body, or null after a timeout or a
         * FileNotFoundException. The body comes from ItemsListDetails state: the user id from
         * SignIn's ID preference and the ItemId field, e.g. UserId=5&ItemId=12.
         */
        public InputStream postForm(String url) throws IOException {
            InputStream is = null;
            try {
                URL new_url = new URL(url);
                // setFollowRedirects is static, so it turns off redirect following for every
                // HttpURLConnection created afterwards in the process, not only this one; a 3xx
                // reply is then handled as is.
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection conn = (HttpURLConnection) new_url.openConnection();
                conn.setRequestMethod("POST");
                // A connect taking over 15 s, or a reply that stays silent for over 10 s, raises
                // SocketTimeoutException, which becomes the timeout status.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Uri.Builder serves only for its encoding: getEncodedQuery yields percent-encoded
                // name=value pairs joined by &, so an item id of a b is sent as ItemId=a%20b.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("UserId", SignIn.GetPreferences("ID",ItemsListDetails.this))
                        .appendQueryParameter("ItemId", ItemId);
                String query = builder.build().getEncodedQuery();

                // The body is written and the stream closed before the reply is asked for;
                // getOutputStream already opens the connection, so the connect call after it has
                // nothing left to do.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                // getResponseCode waits for the server's reply, so a read timeout can surface here
                // as well as in the write above.
                int serverResponseCode = conn.getResponseCode();

                // Only codes of 500 and above are tagged here. For any code of 400 or more,
                // getInputStream below throws. A FileNotFoundException is caught below and leaves
                // is null. Any other IOException leaves postForm and is caught in parse, so
                // "error" set here is still what onPostExecute sees.
                if (serverResponseCode >= 500) {
                    value = "error";
                }

                is = conn.getInputStream();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                value = "timeout";
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return is;
        }

        /**
         * Runs the request and walks the XML reply event by event. It returns value: deleted when
         * the reply has a Deleted element, the word postForm set on failure, or null when neither
         * happened. Each exception it catches is printed and swallowed, so the caller sees only
         * that word.
         */
        public String parse() {
            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                urlStream = postForm(urlString);
                // A null encoding lets the parser detect it from the stream. When postForm
                // returned null, the parse ends in one of the catch blocks and value keeps only
                // what postForm recorded.
                parser.setInput(urlStream, null);
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    // getName is null for text and document events; it is compared only in the tag
                    // cases, where the parser sets it.
                    tagName = parser.getName();
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            if (tagName.equalsIgnoreCase(TAG_START)) {
                            }
                            break;
                        case XmlPullParser.TEXT:
                            text = parser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            if (tagName.equalsIgnoreCase(TAG_DELETED)) {
                                value = "deleted";
                            }
                            break;
                            default:
                            break;
                    }
                    event = parser.next();
                }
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
            return value;
        }
    }

    /**
     * Runs the delete off the main thread and reacts to the status on it. Each retry starts a new
     * DeleteItem, as an AsyncTask instance can be executed only once, and each run builds its own
     * DeleteItemID.
     */
    public class DeleteItem extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled by back or by touching outside, so the screen waits
            // for onPostExecute to dismiss it.
            pdialog = new ProgressDialog(ItemsListDetails.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Deleting Item...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            value = null;
            String finalUrl = StaticValues.SERVICE_URL + "/Delete_Item";
            DeleteItemID parseData = new DeleteItemID(finalUrl);
            result = parseData.parse();
            // The status travels through the shared field value, emptied above. postForm writes
            // "error" or "timeout", and parse writes "deleted" and then returns that same field, so
            // result and the string returned here are always equal.
            return value;
        }

        /**
         * Maps the status to the screen: error shows a plain alert, the empty string and timeout
         * show alerts whose button retries after a network check, and deleted closes the screen.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pdialog.dismiss();
            // No status recorded means the connection failed
            if (s == null) {
                s = "";
            }
            // For error the Try Again button only closes the alert and starts no new request,
            // unlike the two branches below.
            if (s.equalsIgnoreCase("error")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemsListDetails.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder
                        .setMessage("Failed to make connection to server.")
                        .setCancelable(false)
                        .setPositiveButton("Try Again",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else if (s.equalsIgnoreCase("")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemsListDetails.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder
                        .setMessage("Failed to make connection to server.")
                        .setCancelable(false)
                        .setPositiveButton("Try Again",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        if (isNetworkAvailable()) {
                                            new DeleteItem().execute();
                                        } else {
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemsListDetails.this, R.style.AppTheme_Dark_Dialog);
                                            alertDialogBuilder.setTitle("Network Problem!");
                                            alertDialogBuilder
                                                    .setMessage("Check your Internet Connection.")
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
                                });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else if (s.equalsIgnoreCase("timeout")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemsListDetails.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder
                        .setMessage("Connection Timeout!")
                        .setCancelable(false)
                        .setPositiveButton("Try Again",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        if (isNetworkAvailable()) {
                                            new DeleteItem().execute();
                                        } else {
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemsListDetails.this, R.style.AppTheme_Dark_Dialog);
                                            alertDialogBuilder.setTitle("Network Problem!");
                                            alertDialogBuilder
                                                    .setMessage("Check your Internet Connection.")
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
                                });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else if (s.equalsIgnoreCase("deleted")) {
                finish();
                Toast.makeText(getApplicationContext(), "Item Deleted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the file list for the current item and sorts each entry into the matching static
     * list. The reply is read as sections opened by an Image, Audio, Video or Document tag,
     * holding records opened by a FileDetail tag whose child tags set the record's fields; a
     * record is appended to its list at its own closing tag.
     */
    public class SendItemID {

        private String urlString;
        private XmlPullParserFactory factory;
        private XmlPullParser parser;
        private InputStream urlStream;
        private String text;
        private String tagName;

        /**
         * Every tag name is compared with equalsIgnoreCase, so FILEID or fileid match TAG_FILE_ID
         * as well.
         */
        public static final String TAG_START_IMAGE = "Image";
        public static final String TAG_START_AUDIO = "Audio";
        public static final String TAG_START_VIDEO = "Video";
        public static final String TAG_START_DOC = "Document";
        public static final String TAG_FILE_DETAILS_IMAGE = "FileDetailImage";
        public static final String TAG_FILE_DETAILS_AUDIO = "FileDetailAudio";
        public static final String TAG_FILE_DETAILS_VIDEO = "FileDetailVideo";
        public static final String TAG_FILE_DETAILS_DOC = "FileDetailDocument";
        public static final String TAG_FILE_ID = "FileID";
        public static final String TAG_FILE_NAME = "FileName";
        public static final String TAG_FILE_PATH = "FilePath";
        public static final String TAG_FILE_SIZE = "FileSize";
        /**
         * Read only into image records; a thumbnail path in any other section is ignored.
         */
        public static final String TAG_THUMB_PATH = "ThumbFilePath";
        /**
         * Marks a reply with no files; its end tag sets the status to invalid.
         */
        public static final String TAG_NO_DATA = "NoData";

        public SendItemID(String url) {
            urlString = url;
        }

        /**
         * Same request as DeleteItemID.postForm, with the same timeouts and status words, but the
         * body holds only the item id, e.g. ItemId=12.
         */
        public InputStream postForm(String url) throws IOException {
            InputStream is = null;
            try {
                URL new_url = new URL(url);
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection conn = (HttpURLConnection) new_url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("ItemId", ItemId);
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

                // Only codes of 500 and above are tagged here. For any code of 400 or more,
                // getInputStream below throws. A FileNotFoundException is caught below and leaves
                // is null. Any other IOException leaves postForm and is caught in parse, so
                // "error" set here survives.
                if (serverResponseCode >= 500) {
                    value = "error";
                }

                is = conn.getInputStream();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                value = "timeout";
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return is;
        }

        /**
         * Walks the reply and returns parsedList, created anew at the start; the entries are
         * appended to the four static lists and the outcome goes to value. Exceptions are printed
         * and swallowed, leaving the lists with whatever records were complete by then.
         */
        public List<GetImageDetails> parse() {
            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                urlStream = postForm(urlString);
                // A null encoding lets the parser detect it from the stream. When postForm
                // returned null, the parse ends in one of the catch blocks and value keeps only
                // what postForm recorded.
                parser.setInput(urlStream, null);
                int event = parser.getEventType();
                parsedList = new ArrayList<>();
                while (event != XmlPullParser.END_DOCUMENT) {
                    tagName = parser.getName();
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            // text is reset at every start tag, so an empty element such as
                            // FileName with no content stores an empty string rather than the
                            // whitespace or value read before it.
                            text = "";
                            // The section and record checks are separate ifs, so every tag is
                            // tested against each name, and at most one of them matches.
                            if (tagName.equalsIgnoreCase(TAG_START_IMAGE)) {
                                fileType = "Image";
                            }
                            if (tagName.equalsIgnoreCase(TAG_START_AUDIO)) {
                                fileType = "Audio";
                            }
                            if (tagName.equalsIgnoreCase(TAG_START_VIDEO)) {
                                fileType = "Video";
                            }
                            if (tagName.equalsIgnoreCase(TAG_START_DOC)) {
                                fileType = "Document";
                            }
                            // A FileDetail start tag begins a new record of that type in the
                            // matching field; the previous record is already in its list if its
                            // end tag was seen.
                            if (tagName.equalsIgnoreCase(TAG_FILE_DETAILS_IMAGE)) {
                                gid = new GetImageDetails();
                            }
                            if (tagName.equalsIgnoreCase(TAG_FILE_DETAILS_AUDIO)) {
                                gad = new GetAudioDetails();
                            }
                            if (tagName.equalsIgnoreCase(TAG_FILE_DETAILS_VIDEO)) {
                                gvd = new GetVideoDetails();
                            }
                            if (tagName.equalsIgnoreCase(TAG_FILE_DETAILS_DOC)) {
                                gdd = new GetDocDetails();
                            }
                            break;
                        case XmlPullParser.TEXT:
                            text = parser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            // Each FileID end tag sets the status to valid, so one file in the
                            // reply is enough for the grids to be bound; a NoData tag read later
                            // turns it to invalid, and the last one read wins.
                            if (tagName.equalsIgnoreCase(TAG_FILE_ID)) {
                                value = "valid";
                                // Field tags go to the record of the type in fileType, so a reply
                                // must open a section before its fields, and each field lands in
                                // the record of that type started last.
                                if (fileType.equals("Image")) {
                                    gid.setFile_ID(text);
                                }
                                if (fileType.equals("Audio")) {
                                    gad.setFile_ID(text);
                                }
                                if (fileType.equals("Video")) {
                                    gvd.setFile_ID(text);
                                }
                                if (fileType.equals("Document")) {
                                    gdd.setFile_ID(text);
                                }
                            }
                            if (tagName.equalsIgnoreCase(TAG_FILE_NAME)) {
                                if (fileType.equals("Image")) {
                                    gid.setFile_Name(text);
                                }
                                if (fileType.equals("Audio")) {
                                    gad.setFile_Name(text);
                                }
                                if (fileType.equals("Video")) {
                                    gvd.setFile_Name(text);
                                }
                                if (fileType.equals("Document")) {
                                    gdd.setFile_Name(text);
                                }
                            }
                            if (tagName.equalsIgnoreCase(TAG_FILE_PATH)) {
                                if (fileType.equals("Image")) {
                                    gid.setFile_Path(text);
                                }
                                if (fileType.equals("Audio")) {
                                    gad.setFile_Path(text);
                                }
                                if (fileType.equals("Video")) {
                                    gvd.setFile_Path(text);
                                }
                                if (fileType.equals("Document")) {
                                    gdd.setFile_Path(text);
                                }
                            }
                            if (tagName.equalsIgnoreCase(TAG_FILE_SIZE)) {
                                if (fileType.equals("Image")) {
                                    gid.setFile_Size(text);
                                }
                                if (fileType.equals("Audio")) {
                                    gad.setFile_Size(text);
                                }
                                if (fileType.equals("Video")) {
                                    gvd.setFile_Size(text);
                                }
                                if (fileType.equals("Document")) {
                                    gdd.setFile_Size(text);
                                }
                            }
                            if (tagName.equalsIgnoreCase(TAG_THUMB_PATH)) {
                                if (fileType.equals("Image")) {
                                    gid.setThumb_Path(text);
                                }
                            }
                            if (tagName.equalsIgnoreCase(TAG_NO_DATA)) {
                                value = "invalid";
                            }
                            // A screen closing or being recreated adds nothing more: its onDestroy
                            // has emptied the shared lists, and a new screen loads them again.
                            if (isFinishing() || isChangingConfigurations()) {
                                break;
                            }
                            // Adding at the record's end tag means a record is listed only after
                            // all its fields were read; one whose end tag is never reached,
                            // because parsing stopped, is left out.
                            if (tagName.equalsIgnoreCase(TAG_FILE_DETAILS_IMAGE)) {
                                arrayListImageDetails.add(gid);
                            }
                            if (tagName.equalsIgnoreCase(TAG_FILE_DETAILS_AUDIO)) {
                                arrayListAudioDetails.add(gad);
                            }
                            if (tagName.equalsIgnoreCase(TAG_FILE_DETAILS_VIDEO)) {
                                arrayListVideoDetails.add(gvd);
                            }
                            if (tagName.equalsIgnoreCase(TAG_FILE_DETAILS_DOC)) {
                                arrayListDocDetails.add(gdd);
                            }
                            break;
                            default:
                            break;
                    }
                    event = parser.next();
                }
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
            return parsedList;
        }
    }

    /**
     * Loads the item's files: onPreExecute empties the lists and blocks the screen with a dialog,
     * doInBackground runs SendItemID, and onPostExecute shows the grids or an alert. It is started
     * from onCreate, onRestart and the retry buttons, each time as a new instance.
     */
    public class GetItemListDetails extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // parse only appends, so a load again starts from empty lists.
            arrayListImageDetails.clear();
            arrayListAudioDetails.clear();
            arrayListVideoDetails.clear();
            arrayListDocDetails.clear();
            pdialog = new ProgressDialog(ItemsListDetails.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Loading Data...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Cleared so that no status left by an earlier request can leak into this one.
            value = null;
            String finalUrl = StaticValues.SERVICE_URL + "/GetFileList";
            SendItemID parseData = new SendItemID(finalUrl);
            parsedList = parseData.parse();
            // The status again travels through value: "valid" for each FileID, "invalid" on
            // NoData, or "error" or "timeout" from postForm. The file entries reach the screen
            // through the four static lists, not through this return value.
            return value;
        }

        /**
         * Uses the same failure mapping as DeleteItem.onPostExecute; both valid and invalid reveal
         * all five cards, and valid also binds the four grids.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pdialog.dismiss();
            // No status recorded means the connection failed
            if (s == null) {
                s = "";
            }
            // As in DeleteItem, Try Again here only closes the alert and starts no new load.
            if (s.equalsIgnoreCase("error")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemsListDetails.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder
                        .setMessage("Failed to make connection to server.")
                        .setCancelable(false)
                        .setPositiveButton("Try Again",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else if (s.equalsIgnoreCase("")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemsListDetails.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder
                        .setMessage("Failed to make connection to server.")
                        .setCancelable(false)
                        .setPositiveButton("Try Again",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        if (isNetworkAvailable()) {
                                            new GetItemListDetails().execute();
                                        } else {
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemsListDetails.this, R.style.AppTheme_Dark_Dialog);
                                            alertDialogBuilder.setTitle("Network Problem!");
                                            alertDialogBuilder
                                                    .setMessage("Check your Internet Connection.")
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
                                });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else if (s.equalsIgnoreCase("timeout")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemsListDetails.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder
                        .setMessage("Connection Timeout!")
                        .setCancelable(false)
                        .setPositiveButton("Try Again",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        if (isNetworkAvailable()) {
                                            new GetItemListDetails().execute();
                                        } else {
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemsListDetails.this, R.style.AppTheme_Dark_Dialog);
                                            alertDialogBuilder.setTitle("Network Problem!");
                                            alertDialogBuilder
                                                    .setMessage("Check your Internet Connection.")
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
                                });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else if (s.equalsIgnoreCase("invalid")) {
                cvDesc.setVisibility(View.VISIBLE);
                cvImage.setVisibility(View.VISIBLE);
                cvAudio.setVisibility(View.VISIBLE);
                cvVideo.setVisibility(View.VISIBLE);
                cvDoc.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), "No Files Available", Toast.LENGTH_SHORT).show();
            } else if ((s.equalsIgnoreCase("valid"))) {
                if (arrayListImageDetails != null) {
                    populateImageGridView();
                }
                if (arrayListAudioDetails != null) {
                    populateAudioListView();
                }
                if (arrayListVideoDetails != null) {
                    populateVideoListView();
                }
                if (arrayListDocDetails != null) {
                    populateDocListView();
                }
                cvDesc.setVisibility(View.VISIBLE);
                cvImage.setVisibility(View.VISIBLE);
                cvAudio.setVisibility(View.VISIBLE);
                cvVideo.setVisibility(View.VISIBLE);
                cvDoc.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates a new adapter over the static image list on each load, replacing any earlier one.
     * Single choice mode lets at most one cell be checked, and a transparent cache color hint
     * keeps the grid from painting an opaque color behind its cells while scrolling.
     */
    private void populateImageGridView() {
        ImageAdapter = new ImageDisplayAdapter(this, arrayListImageDetails);
        gvImages.setAdapter(ImageAdapter);
        gvImages.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gvImages.setCacheColorHint(Color.TRANSPARENT);
    }

    /**
     * Same binding as populateImageGridView, for the audio grid and arrayListAudioDetails.
     */
    private void populateAudioListView() {
        AudioAdapter = new AudioDisplayAdapter(this, arrayListAudioDetails);
        gvAudio.setAdapter(AudioAdapter);
        gvAudio.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gvAudio.setCacheColorHint(Color.TRANSPARENT);
    }

    /**
     * Same binding as populateImageGridView, for the video grid and arrayListVideoDetails.
     */
    private void populateVideoListView() {
        VideoAdapter = new VideoDisplayAdapter(this, arrayListVideoDetails);
        gvVideo.setAdapter(VideoAdapter);
        gvVideo.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gvVideo.setCacheColorHint(Color.TRANSPARENT);
    }

    /**
     * Same binding as populateImageGridView, for the document grid and arrayListDocDetails.
     */
    private void populateDocListView() {
        DocAdapter = new DocDisplayAdapter(this, arrayListDocDetails);
        gvDoc.setAdapter(DocAdapter);
        gvDoc.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gvDoc.setCacheColorHint(Color.TRANSPARENT);
    }
}
