/*
 * Runs the main screen after sign-in: a navigation drawer swaps five content fragments in one
 * frame, and the toolbar menu either opens search, sends feedback by mail, or fetches storage
 * quotas before starting the upload screen. The fetch runs in GetStorage, which calls
 * GetStorageDetails.parse on a background thread; parse posts the saved user id, reads the XML
 * reply into the shared storageDetails field and records the outcome in the shared value field.
 * onPostExecute reads that value to choose an error dialog, a retry dialog, or saving the eight
 * quota numbers to preferences. mCurrentSelectedPosition ties drawer selection, menu visibility,
 * back handling and saved instance state together.
 */
package telbetec.cloudvault;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import telbetec.cloudvault.NavFragments.AboutUsFragment;
import telbetec.cloudvault.NavFragments.AddSearchFragment;
import telbetec.cloudvault.NavFragments.ContactUsFragment;
import telbetec.cloudvault.NavFragments.InfoFragment;
import telbetec.cloudvault.NavFragments.StorageFragment;
import telbetec.cloudvault.POJO.StorageDetails;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Activity owning the drawer, the content frame and the toolbar menu; its inner classes write into
 * its fields, so a fetch result is shared state rather than a return value.
 */
public class NavDashBoard extends AppCompatActivity {

    /**
     * Preference key recording that the drawer has already been auto-opened once, so first-run
     * behaviour happens a single time.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Drawer container; every navigation handler closes it through this reference after acting.
     */
    private DrawerLayout mDrawerLayout;
    private Toolbar mToolbar;

    /**
     * Frame whose id is the target of every fragment replace transaction.
     */
    FrameLayout mContentFrame;
    NavigationView mNavigationView;

    RelativeLayout profile;

    /**
     * Name of the private preferences file used only by saveSharedSetting and readSharedSetting,
     * separate from the files behind SignIn and AddSearchFragment helpers.
     */
    private static final String PREFERENCES_FILE = "mymaterialapp_settings";

    //Fragments
    Fragment fragment = null;
    FragmentManager fragmentManager = null;
    /**
     * Loaded from preferences in onCreate before setUpNavDrawer reads it; false means the drawer
     * is opened automatically on this launch.
     */
    private boolean mUserLearnedDrawer;

    /**
     * Filled by GetStorageDetails.parse on the background thread and read by
     * GetStorage.onPostExecute on the main thread; it is only replaced when a StartElement tag
     * begins.
     */
    StorageDetails storageDetails;

    //Getting Storage Details

    List<StorageDetails> parsedList;
    /**
     * Outcome flag shared by the fetch: null after reset, then "error", "timeout" or "valid";
     * GetStorage.doInBackground returns it so onPostExecute can branch on it.
     */
    String value;

    /**
     * Posts the user id to the given service URL and pulls the storage totals and used sizes out
     * of the XML reply into storageDetails, setting value to describe success or failure.
     */
    public class GetStorageDetails {

        /**
         * Tag names are matched with equalsIgnoreCase, so the reply may use any letter case for
         * them.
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
        private XmlPullParserFactory factory;
        private XmlPullParser parser;

        /**
         * text keeps the content of the most recent TEXT event, so at an END_TAG it holds the
         * value of the element that just closed.
         */
        private String text, tagName, urlString;
        private InputStream urlStream;

        /**
         * Only stores the URL; no network work happens until parse is called.
         */
        public GetStorageDetails(String urlString) {
            this.urlString = urlString;
        }

        /**
         * Sends one form-encoded POST and returns the response body stream, or null when the
         * request times out or the server answers with a not-found style error.
         */
        public InputStream postForm(String urlString) throws IOException {
            HttpURLConnection conn;
            InputStream stream = null;
            try {
                URL url = new URL(urlString);
                // setFollowRedirects is static, so this turns off redirect following for every
                // HttpURLConnection created afterwards in the process, not just this one.
                HttpURLConnection.setFollowRedirects(false);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Read timeout of 10 seconds and connect timeout of 15 seconds; exceeding either
                // raises SocketTimeoutException, handled below as "timeout".
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Builds the body as a single UserId parameter taken from the sign-in preferences
                // under "ID"; getEncodedQuery then yields a string like UserId=42 with special
                // characters percent-encoded.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("UserId", SignIn.GetPreferences("ID", NavDashBoard.this));
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                // The writer and stream are closed before reading the response, which completes
                // the request body.
                writer.close();
                os.close();
                conn.connect();
                int serverResponseCode = conn.getResponseCode();
                // A 5xx status marks value as "error" up front; getInputStream then normally
                // throws for such a status, and that IOException propagates to parse, which also
                // sets "error".
                if (serverResponseCode >= 500) {
                    value = "error";
                }
                // For a successful status this is the XML body the parser reads.
                stream = conn.getInputStream();
            } catch (SocketTimeoutException e) {
                // A timeout leaves stream null and value as "timeout"; the later parse steps may
                // overwrite that only through a catch block that assigns value.
                e.printStackTrace();
                value = "timeout";
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // The caller receives null on any handled failure and must cope with it.
            return stream;
        }

        /**
         * Pull-parses the posted reply event by event, building one StorageDetails per
         * StartElement tag and filling its fields as each known end tag closes.
         */
        public List<StorageDetails> parse() {
            try {
                // Namespace awareness is on, so getName returns local tag names without prefixes.
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                // The request is made here, on whatever thread calls parse; GetStorage calls it
                // from doInBackground so the main thread is never blocked.
                urlStream = postForm(urlString);
                // A null encoding lets the parser detect the character set from the XML itself.
                parser.setInput(urlStream, null);
                int eventType = parser.getEventType();
                // Loops until END_DOCUMENT, advancing with next at the bottom of each pass;
                // tagName is null for TEXT events, which is why it is only compared inside the tag
                // cases.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    tagName = parser.getName();
                    switch (eventType) {

                        case XmlPullParser.START_TAG:

                            // A StartElement tag discards any previous object, so fields from an
                            // earlier block do not leak into the next one.
                            if ((tagName).equalsIgnoreCase(TAG_START)) {
                                storageDetails = new StorageDetails();
                            }
                            break;

                        // Whitespace between tags also arrives as TEXT, so only the text seen just
                        // before an END_TAG is meaningful.
                        case XmlPullParser.TEXT:
                            text = parser.getText();
                            break;

                        // End tags are the point where values are assigned, using text captured
                        // from the preceding TEXT event.
                        case XmlPullParser.END_TAG:

                            // End tags before any StartElement are skipped, which also guards the
                            // setters below against a null object.
                            if (storageDetails == null) {
                                break;
                            }
                            // ImageTotal is the only tag that sets value to "valid"; a reply
                            // lacking it leaves value null, which onPostExecute treats as a server
                            // error.
                            if ((tagName).equalsIgnoreCase(TAG_IMAGE_TOTAL)) {
                                storageDetails.setTotal_image(text);
                                value = "valid";
                            }
                            if ((tagName).equalsIgnoreCase(TAG_AUDIO_TOTAL)) {
                                storageDetails.setTotal_audio(text);
                            }
                            if ((tagName).equalsIgnoreCase(TAG_VIDEO_TOTAL)) {
                                storageDetails.setTotal_video(text);
                            }
                            if ((tagName).equalsIgnoreCase(TAG_DOCUMENT_TOTAL)) {
                                storageDetails.setTotal_docs(text);
                            }
                            // The four *Used tags are stored through the setAvail_* setters, and
                            // later saved under the *AVAIL preference keys.
                            if ((tagName).equalsIgnoreCase(TAG_IMAGE_USED)) {
                                storageDetails.setAvail_image(text);
                            }
                            if ((tagName).equalsIgnoreCase(TAG_AUDIO_USED)) {
                                storageDetails.setAvail_audio(text);
                            }
                            if ((tagName).equalsIgnoreCase(TAG_VIDEO_USED)) {
                                storageDetails.setAvail_video(text);
                            }
                            if ((tagName).equalsIgnoreCase(TAG_DOCUMENT_USED)) {
                                storageDetails.setAvail_docs(text);
                            }
                            // Runs on every end tag after StartElement, so any used size the reply
                            // omits becomes "0"; for example a reply without VideoUsed ends with
                            // avail_video "0", which parses to 0 later.
                            if (storageDetails.getAvail_image() == null) {
                                storageDetails.setAvail_image("0");
                            }
                            if (storageDetails.getAvail_audio() == null) {
                                storageDetails.setAvail_audio("0");
                            }
                            if (storageDetails.getAvail_video() == null) {
                                storageDetails.setAvail_video("0");
                            }
                            if (storageDetails.getAvail_docs() == null) {
                                storageDetails.setAvail_docs("0");
                            }
                            break;

                    }
                    // next returns the following event type; START_DOCUMENT at the beginning falls
                    // through the switch without action.
                    eventType = parser.next();
                }
                // Only reached when the whole document parsed without an exception.
                urlStream.close();

            } catch (XmlPullParserException e) {
                e.printStackTrace();
                // Malformed XML and any I/O failure, including an HTTP error status from postForm,
                // both map to "error".
                value = "error";
            } catch (IOException e) {
                e.printStackTrace();
                value = "error";
            } catch (IllegalStateException e) {
                // These two handlers leave value untouched, so an earlier "timeout" or null stays
                // as the reported outcome.
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // The data of interest is delivered through storageDetails and value; the returned
            // list comes from the parsedList field.
            return parsedList;
        }
    }

    /**
     * Background task that shows a blocking progress dialog, runs the storage fetch, and on
     * success saves the eight quota values and opens the upload screen.
     */
    public class GetStorage extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // The progress dialog is stored in the activity field pdialog so onPostExecute can
            // dismiss it; it cannot be cancelled, which keeps the user on this screen until the
            // fetch ends.
            super.onPreExecute();
            pdialog = new ProgressDialog(NavDashBoard.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Please Wait...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Endpoint is the shared service base plus the storage details path; the params passed
            // to execute are ignored.
            String finalUrl = StaticValues.SERVICE_URL + "/GetStorage_Details";
            GetStorageDetails parseData = new GetStorageDetails(finalUrl);
            // Resetting value here clears the outcome of any previous fetch, so a stale "valid"
            // cannot be reported if this run fails silently.
            value = null;
            parsedList = parseData.parse();
            return value;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pdialog.dismiss();
            // null covers a reply with no ImageTotal, a not-found response and any handler that
            // did not set value; the dialog's button only closes it without retrying.
            if (s == null || s.equalsIgnoreCase("error")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NavDashBoard.this, R.style.AppTheme_Dark_Dialog);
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
            } else {
                // Only the timeout case offers a real retry, and it first checks connectivity; a
                // new GetStorage is created because an AsyncTask instance can run only once.
                if (s.equalsIgnoreCase("timeout")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NavDashBoard.this, R.style.AppTheme_Dark_Dialog);
                    alertDialogBuilder.setTitle("Server Error!");
                    alertDialogBuilder.setMessage("Connection Timeout!").setCancelable(false)
                            .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (StaticValues.isNetworkAvailable(NavDashBoard.this)) {
                                        new GetStorage().execute();
                                    } else {
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NavDashBoard.this, R.style.AppTheme_Dark_Dialog);
                                        alertDialogBuilder.setTitle("Network Problem!");
                                        alertDialogBuilder.setMessage("Check your Internet Connection.").setCancelable(false)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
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
                } else {
                    // Reached only when value is "valid"; every field is parsed as a long, so each
                    // total and used value must be a whole number string, with used values
                    // defaulting to "0" from parse.
                    imgTotal = Long.parseLong(storageDetails.getTotal_image());
                    audioTotal = Long.parseLong(storageDetails.getTotal_audio());
                    videoTotal = Long.parseLong(storageDetails.getTotal_video());
                    docTotal = Long.parseLong(storageDetails.getTotal_docs());
                    imgAvail = Long.parseLong(storageDetails.getAvail_image());
                    audioAvail = Long.parseLong(storageDetails.getAvail_audio());
                    videoAvail = Long.parseLong(storageDetails.getAvail_video());
                    docAvail = Long.parseLong(storageDetails.getAvail_docs());
                    // Keys pair IMG, AUD, VID and DOC with TOTAL and AVAIL; the upload screen
                    // started next can read them from those storage preferences.
                    AddSearchFragment.SaveStoragePreferences("IMGTOTAL", String.valueOf(imgTotal), NavDashBoard.this);
                    AddSearchFragment.SaveStoragePreferences("AUDTOTAL", String.valueOf(audioTotal), NavDashBoard.this);
                    AddSearchFragment.SaveStoragePreferences("VIDTOTAL", String.valueOf(videoTotal), NavDashBoard.this);
                    AddSearchFragment.SaveStoragePreferences("DOCTOTAL", String.valueOf(docTotal), NavDashBoard.this);
                    AddSearchFragment.SaveStoragePreferences("IMGAVAIL", String.valueOf(imgAvail), NavDashBoard.this);
                    AddSearchFragment.SaveStoragePreferences("AUDAVAIL", String.valueOf(audioAvail), NavDashBoard.this);
                    AddSearchFragment.SaveStoragePreferences("VIDAVAIL", String.valueOf(videoAvail), NavDashBoard.this);
                    AddSearchFragment.SaveStoragePreferences("DOCAVAIL", String.valueOf(docAvail), NavDashBoard.this);
                    // Starting from the application context still works here because the started
                    // activity is a regular screen in this task.
                    Intent in = new Intent(getApplicationContext(), AddNew.class);
                    startActivity(in);
                }
            }
        }
    }

    //Save Shared Preferences Method

    public static void saveSharedSetting(Context ctx, String settingName, String settingValue) {
        // Writes with apply, so the value is visible to readers at once while the disk write
        // completes in the background.
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(settingName, settingValue);
        editor.apply();
    }

    //Read Shared Preferences

    public static String readSharedSetting(Context ctx, String settingName, String defaultValue) {
        // Returns defaultValue when the key has never been written, as on first launch for the
        // drawer flag.
        SharedPreferences sharedPref =
                ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPref.getString(settingName, defaultValue);
    }

    /**
     * Wires the header views, level button, profile click and drawer listeners, then shows the
     * Home fragment; setUpToolbar must run before setUpNavDrawer because the drawer setup needs
     * mToolbar.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_dash_board);

        //SetUp Toolbar
        setUpToolbar();

        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mContentFrame = (FrameLayout) findViewById(R.id.nav_contentframe);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.nav_drawer);
        // All header widgets come from header view 0 of the NavigationView, so the header layout
        // must contain these ids.
        tvname = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.Name);
        tvemail = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.email);
        profile = (RelativeLayout) mNavigationView.getHeaderView(0).findViewById(R.id.nav_header_view);
        lvlType = (ImageButton) mNavigationView.getHeaderView(0).findViewById(R.id.lvl_type);
        tvname.setText(SignIn.GetPreferences("NAME", NavDashBoard.this));
        tvemail.setText(SignIn.GetPreferences("EMAIL", NavDashBoard.this));
        // Access levels "1", "2" and "3" each pick an icon; any other value keeps the icon from
        // the layout.
        String lvl = SignIn.GetPreferences("ACCESS", NavDashBoard.this);
        if (lvl.equalsIgnoreCase("1")) {
            lvlType.setImageResource(R.drawable.level_1);
        }
        if (lvl.equalsIgnoreCase("2")) {
            lvlType.setImageResource(R.drawable.level_2);
        }
        if (lvl.equalsIgnoreCase("3")) {
            lvlType.setImageResource(R.drawable.level_3);
        }

        // Tapping the level icon asks for the account password, then opens either the level setup
        // screen or the created-level screen depending on the HINT3 preference.
        lvlType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // "Not Created" leads to SecretLevelPass; any other HINT3 value takes the else
                // branch to SecretLevelCreated. Both branches verify against the PASS1 preference.
                if (SignIn.GetPreferences("HINT3", NavDashBoard.this).equals("Not Created")) {
                    LayoutInflater li = LayoutInflater.from(NavDashBoard.this);
                    View promptsView = li.inflate(R.layout.email_dialog_layout, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NavDashBoard.this);
                    alertDialogBuilder.setView(promptsView);

                    final TextInputLayout passwordLayout = (TextInputLayout) promptsView
                            .findViewById(R.id.text_password_verify);
                    // Buttons are registered with null listeners and rewired in onShow, because
                    // the builder's own button handling always dismisses the dialog, while these
                    // handlers must keep it open after an empty or wrong password.
                    alertDialogBuilder.setCancelable(false)
                            .setPositiveButton("Submit", null)
                            .setNegativeButton("Cancel", null);

                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    // getButton returns the buttons only once the dialog is shown, which is why
                    // colours and click handlers are set inside onShow.
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.text_color));
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.accentColor));
                            Button pos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            Button neg = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            // Input is trimmed, so a password made only of spaces counts as empty;
                            // a match closes the dialog and the drawer after starting the next
                            // screen.
                            pos.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String pass = passwordLayout.getEditText().getText().toString().trim();
                                    if (pass.equals("")) {
                                        passwordLayout.setErrorEnabled(true);
                                        passwordLayout.setError("Enter Password");
                                    } else {
                                        if (pass.equals(SignIn.GetPreferences("PASS1", NavDashBoard.this))) {
                                            passwordLayout.setErrorEnabled(false);
                                            Intent in = new Intent(getApplicationContext(), SecretLevelPass.class);
                                            in.putExtra("FROM", "nav");
                                            startActivity(in);
                                            alertDialog.dismiss();
                                            mDrawerLayout.closeDrawers();
                                        } else {
                                            passwordLayout.setErrorEnabled(true);
                                            passwordLayout.setError("Incorrect Password");
                                        }
                                    }
                                }
                            });
                            neg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                }
                            });
                        }
                    });
                    alertDialog.show();
                } else {
                    // Same password dialog as above; only the started activity differs.
                    LayoutInflater li = LayoutInflater.from(NavDashBoard.this);
                    View promptsView = li.inflate(R.layout.email_dialog_layout, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NavDashBoard.this);
                    alertDialogBuilder.setView(promptsView);

                    final TextInputLayout passwordLayout = (TextInputLayout) promptsView
                            .findViewById(R.id.text_password_verify);
                    alertDialogBuilder.setCancelable(false)
                            .setPositiveButton("Submit", null)
                            .setNegativeButton("Cancel", null);

                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.text_color));
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.accentColor));
                            Button pos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            Button neg = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            pos.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String pass = passwordLayout.getEditText().getText().toString().trim();
                                    if (pass.equals("")) {
                                        passwordLayout.setErrorEnabled(true);
                                        passwordLayout.setError("Enter Password");
                                    } else {
                                        if (pass.equals(SignIn.GetPreferences("PASS1", NavDashBoard.this))) {
                                            passwordLayout.setErrorEnabled(false);
                                            // The "FROM" extra set to "nav" tells the started
                                            // screen it was opened from this drawer.
                                            Intent in = new Intent(getApplicationContext(), SecretLevelCreated.class);
                                            in.putExtra("FROM", "nav");
                                            startActivity(in);
                                            alertDialog.dismiss();
                                            mDrawerLayout.closeDrawers();
                                        } else {
                                            passwordLayout.setErrorEnabled(true);
                                            passwordLayout.setError("Incorrect Password");
                                        }
                                    }
                                }
                            });
                            neg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                }
                            });
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        // The launching intent's PassLvl extra is kept in passval and forwarded to the profile
        // screen as PassVal.
        ins = getIntent();
        passval = ins.getStringExtra("PassLvl");
        profile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            Intent in = new Intent(getApplication(), ProfileActivity.class);
            in.putExtra("PassVal", passval);
            startActivity(in);
            mDrawerLayout.closeDrawers();
            }
       });
        // The stored string "true" or "false" becomes the boolean; Boolean.valueOf yields false
        // for anything other than "true" ignoring case.
        mUserLearnedDrawer = Boolean.valueOf(readSharedSetting(this, PREF_USER_LEARNED_DRAWER, "false"));

        // On recreation the saved drawer position is restored before the menu is built, so
        // onCreateOptionsMenu sets the toolbar items for that position.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);

        }
        //Setup NavigationDrawer
        setUpNavDrawer();

        // Home content is placed in the frame at every creation of the activity.
        fragment = new AddSearchFragment();
        fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.nav_contentframe, fragment).commit();
        setTitle("Home");

        // Each drawer item records its index in mCurrentSelectedPosition, replaces the frame
        // content, sets the title and toolbar item visibility, and closes the drawer.
        mNavigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {

                        // Checking the item highlights it in the drawer; returning true below
                        // keeps that highlight.
                        menuItem.setChecked(true);

                        switch (menuItem.getItemId()) {

                            // Positions 0 to 4 match the item order used by onBackPressed and
                            // onRestoreInstanceState, which look items up by this index.
                            case R.id.navigation_item_1:
                                mCurrentSelectedPosition = 0;
                                fragment = new AddSearchFragment();
                                fragmentManager = getFragmentManager();
                                fragmentManager.beginTransaction().replace(R.id.nav_contentframe, fragment).commit();
                                setTitle("Home");
                                item_upload.setVisible(true);
                                item_search.setVisible(true);
                                item_feedback.setVisible(false);
                                mDrawerLayout.closeDrawers();

                                break;
                            case R.id.navigation_item_2:
                                mCurrentSelectedPosition = 1;
                                fragment = new AboutUsFragment();
                                fragmentManager = getFragmentManager();
                                fragmentManager.beginTransaction().replace(R.id.nav_contentframe, fragment).commit();
                                setTitle("About Us");
                                item_upload.setVisible(true);
                                item_search.setVisible(true);
                                item_feedback.setVisible(false);
                                mDrawerLayout.closeDrawers();

                                break;
                            case R.id.navigation_item_3:
                                mCurrentSelectedPosition = 2;
                                fragment = new ContactUsFragment();
                                fragmentManager = getFragmentManager();
                                fragmentManager.beginTransaction().replace(R.id.nav_contentframe, fragment).commit();
                                setTitle("Contact Us");
                                item_upload.setVisible(true);
                                item_search.setVisible(true);
                                item_feedback.setVisible(false);
                                mDrawerLayout.closeDrawers();

                                break;
                            // Info at position 3 is the one screen where upload and search are
                            // hidden and feedback is shown, matching onCreateOptionsMenu.
                            case R.id.navigation_item_4:
                                mCurrentSelectedPosition = 3;
                                fragment = new InfoFragment();
                                fragmentManager = getFragmentManager();
                                fragmentManager.beginTransaction().replace(R.id.nav_contentframe, fragment).commit();
                                setTitle("Info");
                                item_upload.setVisible(false);
                                item_search.setVisible(false);
                                item_feedback.setVisible(true);
                                mDrawerLayout.closeDrawers();

                                break;
                            case R.id.navigation_item_5:
                                mCurrentSelectedPosition = 4;
                                fragment = new StorageFragment();
                                fragmentManager = getFragmentManager();
                                fragmentManager.beginTransaction().replace(R.id.nav_contentframe, fragment).commit();
                                setTitle(R.string.storage);
                                item_upload.setVisible(true);
                                item_search.setVisible(true);
                                item_feedback.setVisible(false);
                                mDrawerLayout.closeDrawers();
                                break;

                            // Logout changes no position or fragment; it only asks for
                            // confirmation.
                            case R.id.navigation_item_6:
                                mDrawerLayout.closeDrawers();

                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NavDashBoard.this, R.style.AppTheme_Dark_Dialog);
                                alertDialogBuilder.setTitle("Logout");
                                alertDialogBuilder.setMessage("Are you sure you want to logout?").setCancelable(false)
                                        .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming finishes this activity, removes the
                                                // PASS3 preference and returns to the sign-in
                                                // screen.
                                                finish();
                                                SignIn.RemovePreferences("PASS3", NavDashBoard.this);
                                                Intent in = new Intent(getApplicationContext(), SignIn.class);
                                                startActivity(in);
                                            }
                                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog = alertDialogBuilder.create();
                                // The negative button colour can only be set after show, when
                                // getButton returns a real button.
                                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.text_color));
                                    }
                                });
                                alertDialog.show();

                                break;
                        }

                        return true;
                    }
                });
    }
    //Menu
    MenuItem item_search, item_upload, item_feedback;

    /**
     * Level value received from the launching intent, handed on unchanged to ProfileActivity.
     */
    String passval;

    /**
     * Captures the three toolbar items into fields for the drawer and back handlers, whose
     * setVisible calls depend on this menu having been created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_nav_dash_board, menu);

        item_feedback = menu.findItem(R.id.action_feedback);
        item_search = menu.findItem(R.id.action_search);
        item_upload = menu.findItem(R.id.action_upload);
        // Position 3 is the Info screen; every other position shows upload and search and hides
        // feedback.
        if (mCurrentSelectedPosition == 3) {
            item_upload.setVisible(false);
            item_search.setVisible(false);
            item_feedback.setVisible(true);
        } else {
            item_upload.setVisible(true);
            item_search.setVisible(true);
            item_feedback.setVisible(false);
        }
        return true;
    }

    /**
     * Back first closes an open drawer, then returns any other screen to Home, and only on Home
     * asks before leaving.
     */
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawers();
        } else if (mCurrentSelectedPosition != 0) {
            // Resets to position 0 and checks the drawer's first item, so the drawer menu's first
            // entry must be Home.
            mCurrentSelectedPosition = 0;
            Menu menu = mNavigationView.getMenu();
            menu.getItem(mCurrentSelectedPosition).setChecked(true);
            fragment = new AddSearchFragment();
            fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.nav_contentframe, fragment).commit();
            setTitle("Home");

            item_upload.setVisible(true);
            item_search.setVisible(true);
            item_feedback.setVisible(false);
        } else {
            // Exit confirmation is non-cancellable, so only its two buttons close it.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NavDashBoard.this, R.style.AppTheme_Dark_Dialog);
            alertDialogBuilder.setTitle("Exit!");
            alertDialogBuilder.setMessage("Are you sure you want to exit?").setCancelable(false)
                    .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Exiting also removes the PASS3 preference, the same step logout
                            // performs.
                            finish();
                            SignIn.RemovePreferences("PASS3", NavDashBoard.this);
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog = alertDialogBuilder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.text_color));
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Holds the most recently built dialog; several handlers reuse this field, and onShow
     * listeners read it to colour buttons.
     */
    AlertDialog alertDialog;

    /**
     * Header button whose icon reflects the ACCESS level and which opens the password dialog.
     */
    ImageButton lvlType;

    /**
     * Intent that launched this activity, read once in onCreate for the PassLvl extra.
     */
    Intent ins;

    /**
     * Upload needs connectivity and runs GetStorage, search opens the items list, and feedback
     * opens a mail composer; each handled action returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Upload does not start the upload screen directly; GetStorage opens it only after the
        // quotas are fetched and saved.
        if (id == R.id.action_upload) {
            if (StaticValues.isNetworkAvailable(NavDashBoard.this)) {
                new GetStorage().execute();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NavDashBoard.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Network Problem!");
                alertDialogBuilder.setMessage("Check your Internet Connection.").setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            return true;
        }

        // Search always starts ItemsList, with no network check here.
        if (id == R.id.action_search) {
            Intent in = new Intent(getApplicationContext(), ItemsList.class);
            startActivity(in);
            return true;
        }

        // ACTION_SENDTO with a mailto URI lets only mail apps handle the intent, with the subject
        // pre-filled.
        if (id == R.id.action_feedback) {

            try {
                // The subject is URL-encoded with UTF-8 before being appended as a query parameter
                // of the mailto URI.
                String uriText =
                        "mailto:feedback@mail.example" +
                                "?subject=" + URLEncoder.encode("Cloud Vault Feedback", "UTF-8") ;


                Uri uri = Uri.parse(uriText);

                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(intent);
                return true;
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported on the platform, so this handler is only there because
                // URLEncoder.encode declares the exception.
                e.printStackTrace();
            }
        }

        // Items not handled above, including the feedback path if encoding failed, go to the
        // default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Bundle key for the drawer position saved across recreation.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Index of the current drawer screen, 0 for Home up to 4 for Storage; it defaults to 0 on a
     * fresh start.
     */
    private int mCurrentSelectedPosition;

    /**
     * Stores the position so onCreate and onRestoreInstanceState can read it back after
     * recreation.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key falls back to 0, Home.
        mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, 0);

        //Update the menu items checked state
        Menu menu = mNavigationView.getMenu();
        // The position is used as an index into the drawer menu, so it must stay within the number
        // of menu items.
        menu.getItem(mCurrentSelectedPosition).setChecked(true);

    }

    /**
     * Installs the toolbar as the action bar only if the layout has one; setUpNavDrawer then skips
     * its icon setup when mToolbar is null.
     */
    private void setUpToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
    }

    /**
     * Gives the toolbar a drawer icon that opens the drawer and auto-opens the drawer once on the
     * first launch.
     */
    private void setUpNavDrawer() {

        // Both the toolbar and the drawer open from the start edge; the back handler checks the
        // left edge, which is the same side in left-to-right layouts.
        if (mToolbar != null) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            mToolbar.setNavigationIcon(R.drawable.ic_drawer);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            });
        }

        // After the first automatic opening, the flag is saved as "true" so later launches leave
        // the drawer closed.
        if (!mUserLearnedDrawer) {
            // Open the navigation drawer to make the user aware it's existence
            mDrawerLayout.openDrawer(GravityCompat.START);
            mUserLearnedDrawer = true;
            saveSharedSetting(this, PREF_USER_LEARNED_DRAWER, "true");
        }
    }

    /**
     * Header text views for the signed-in name and email, refreshed from SignIn preferences in
     * onCreate and onResume.
     */
    TextView tvemail, tvname;

    /**
     * Reloads the header name and email on every return to this screen, so edits made on another
     * screen, such as the profile screen, show up.
     */
    protected void onResume() {
        super.onResume();
        tvname.setText(SignIn.GetPreferences("NAME", NavDashBoard.this));
        tvemail.setText(SignIn.GetPreferences("EMAIL", NavDashBoard.this));


    }

    /**
     * Progress dialog created in GetStorage.onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog pdialog;

    /**
     * Long values parsed from storageDetails in onPostExecute; they are kept only long enough to
     * be written to preferences as strings.
     */
    long imgTotal, audioTotal, videoTotal, docTotal, imgAvail, audioAvail, videoAvail, docAvail;

}
