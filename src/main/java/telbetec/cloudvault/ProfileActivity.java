/*
 * Shows the signed-in user's profile from SignIn's stored preferences and lets the user edit name
 * and phone, ask for account deletion, or open ChangePassword. Saving and deleting each run an
 * AsyncTask that posts a form to StaticValues.SERVICE_URL on a background thread through a nested
 * XML helper. The helper reports its result by writing the shared status string value.
 * onPostExecute then maps that string to a dialog or, after a successful edit, stores the new name
 * and phone and closes the activity. The edit menu item and fieldsLocked together decide whether
 * the fields are editable and the save button is shown, and the change-password item resets that
 * state before leaving.
 */
package telbetec.cloudvault;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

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
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Profile screen whose cached preference values are read once in onCreate and serve as the
 * baseline that the save button compares edits against.
 */
public class ProfileActivity extends AppCompatActivity {

    TextInputLayout etName, etPhone, etMail;
    FrameLayout proFrame;
    Button btnDelete, btnSave;
    /**
     * Copies of stored preferences loaded in onCreate, plus passvals from the launching intent; id
     * is sent as UserId by both server calls, and email appears in the deletion success message.
     */
    String name, email, phone, user, pass1, pass2, pass3, hint1, hint2, hint3, passvals, id, access;
    AlertDialog alertDialog;
    MenuItem item_change, item_close;
    ProgressDialog pdialog;
    /**
     * Shared by DeleteUsers and UpdateMe, and assigned from parse() on their background threads.
     */
    List<User> parsedList;

    Intent ins;
    /**
     * Written by both parsers: a new User is created whenever a StartElement tag opens, and
     * UpdateInfoXML sets its id from a UserId element.
     */
    private User users;
    /**
     * Starts true to match onCreate, which disables the fields and hides the save button.
     */
    boolean fieldsLocked = true;

    // Status of the last server request ("error", "timeout", "invalid", "valid")
    String value = "";

    /**
     * Builds the screen in locked, read-only mode: it fills the three fields from preferences,
     * disables them, hides save and wires the delete and save buttons. No network call happens
     * here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Keeps the soft keyboard closed when the screen opens, since all fields start disabled.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        etName = (TextInputLayout) findViewById(R.id.text_Name_Pro);
        etMail = (TextInputLayout) findViewById(R.id.text_Email_Pro);
        etPhone = (TextInputLayout) findViewById(R.id.text_Phone_Pro);
        proFrame = (FrameLayout) findViewById(R.id.Profile_Frame);
        btnDelete = (Button) findViewById(R.id.btn_Delete);
        btnSave = (Button) findViewById(R.id.btn_Save);

        // Save stays hidden until edit mode is entered from the menu.
        btnSave.setVisibility(View.GONE);

        ins = getIntent();
        // Password value the user unlocked with; onOptionsItemSelected compares it with PASS1 to
        // PASS3 to choose the ChangePassword level.
        passvals = ins.getStringExtra("PassVal");

        // These values are read only here, so changes stored elsewhere show up only when the
        // activity is created again.
        name = SignIn.GetPreferences("NAME", this);
        email = SignIn.GetPreferences("EMAIL", this);
        phone = SignIn.GetPreferences("CONTACT", this);
        user = SignIn.GetPreferences("USERNAME", this);
        access = SignIn.GetPreferences("ACCESS", this);
        id = SignIn.GetPreferences("ID", this);

        pass1 = SignIn.GetPreferences("PASS1", this);
        hint1 = SignIn.GetPreferences("HINT1", this);

        pass2 = SignIn.GetPreferences("PASS2", this);
        hint2 = SignIn.GetPreferences("HINT2", this);

        pass3 = SignIn.GetPreferences("PASS3", this);
        hint3 = SignIn.GetPreferences("HINT3", this);

        etName.getEditText().setText(name);
        etMail.getEditText().setText(email);
        etPhone.getEditText().setText(phone);

        // Email is disabled here and never re-enabled in this class, so only name and phone can be
        // edited.
        etName.getEditText().setEnabled(false);
        etMail.getEditText().setEnabled(false);
        etPhone.getEditText().setEnabled(false);

        // Deletion goes through a non-cancelable confirm dialog, and only its Delete button starts
        // DeleteUsers. Unlike save, no connectivity check runs before the first attempt, so a
        // failed connection surfaces as a status dialog in onPostExecute.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder =
                        new AlertDialog.Builder(ProfileActivity.this, R.style.AppTheme_Dark_Dialog);

                alertDialogBuilder.setTitle("Alert!");

                alertDialogBuilder.setMessage("Are you sure you want to delete your account?")
                        .setCancelable(false)
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs only after confirmation; the task blocks the screen with
                                // its own progress dialog while the request runs.
                                new DeleteUsers().execute();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                ProfileActivity.this.alertDialog = alertDialogBuilder.create();
                ProfileActivity.this.alertDialog.show();
            }
        });

        // Save applies three checks in order: unchanged values show a snackbar, invalid input
        // shows field errors, and otherwise the update is sent if a network is active.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String etname = etName.getEditText().getText().toString();
                String etphone = etPhone.getEditText().getText().toString();

                // Compares the raw text with the values loaded in onCreate, without trimming; for
                // example, a name "abc" edited to "abc " counts as a change.
                if (name.equals(etname) && phone.equals(etphone)) {
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    };
                    // The DISMISS action's listener does nothing, so tapping it only closes the
                    // snackbar, which Snackbar does for any action.
                    Snackbar.make(proFrame, "NO CHANGES", Snackbar.LENGTH_LONG)
                            .setAction("DISMISS", clickListener)
                            .show();
                } else if (!validateName() || !validatePhone()) {

                } else {
                    // Reached only when at least one field changed and both validators passed.
                    // Because || short-circuits, a bad name stops validatePhone from running, so
                    // only the name error shows until the name is fixed.
                    if (isNetworkAvailable()) {
                        new UpdateMe().execute();
                    } else {
                        AlertDialog.Builder alertDialogBuilder =
                                new AlertDialog.Builder(ProfileActivity.this, R.style.AppTheme_Dark_Dialog);

                        alertDialogBuilder.setTitle("Network Problem!");

                        alertDialogBuilder.setMessage("Check your Internet Connection.")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        ProfileActivity.this.alertDialog = alertDialogBuilder.create();
                        ProfileActivity.this.alertDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Fails on an empty or whitespace-only name, showing the error on the layout and focusing the
     * field. On success it clears any earlier error by turning the error display off.
     */
    private boolean validateName() {
        if (etName.getEditText().getText().toString().trim().isEmpty()) {
            etName.setError("Enter Your Name");
            requestFocus(etName.getEditText());
            return false;
        } else {
            etName.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Accepts exactly 10 characters after trimming the ends, because length is the only test. For
     * example, "98765 4321" (10 characters) passes, while "+919876543210" (13 characters) fails.
     */
    private boolean validatePhone() {
        String phone = etPhone.getEditText().getText().toString().trim();

        if (phone.isEmpty() || phone.length() > 10 || phone.length() < 10) {
            etPhone.setError("Enter Valid Phone Number");
            requestFocus(etPhone.getEditText());
            return false;
        } else {
            etPhone.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Forces the keyboard visible only when the view actually took focus, so the user can correct
     * the flagged field at once.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);

        // Kept so onOptionsItemSelected can reset the edit item's icon and title when leaving for
        // ChangePassword; the menu exists before any item can be selected.
        item_change = menu.findItem(R.id.change_password);
        item_close = menu.findItem(R.id.action_edit_mode);

        return true;
    }

    /**
     * The edit toggle returns true directly, while home and change password fall through to super,
     * and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();

        if (id == R.id.action_edit_mode) {
            // fieldsLocked is true while the fields are locked, meaning the next tap unlocks them.
            // The flag flips on every tap of this item.
            if (fieldsLocked) {
                // Entering edit mode makes name and phone editable, shows save and turns the item
                // into a Cancel action.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                etName.getEditText().setEnabled(true);
                etPhone.getEditText().setEnabled(true);
                btnSave.setVisibility(View.VISIBLE);

                item.setIcon(R.drawable.ic_close_white);
                item.setTitle("Cancel");

                this.fieldsLocked = false;
            } else {
                // Cancel only relocks the fields; text typed so far stays in them and is not reset
                // to the stored values.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                etName.getEditText().setEnabled(false);
                etPhone.getEditText().setEnabled(false);
                btnSave.setVisibility(View.GONE);

                item.setIcon(R.drawable.ic_mode_edit);
                item.setTitle("Edit");

                this.fieldsLocked = true;
            }

            return true;
        } else {
            if (id == android.R.id.home) {
                // finish() runs before super is called below, so the return value still comes from
                // super.
                this.finish();
            }

            if (id == R.id.change_password) {

                // Level "one" is chosen when the intent's value matches PASS1, and a match with
                // PASS2 or PASS3 gives level "three". If none match, nothing starts and only super
                // handles the item.
                if (passvals.equals(pass1)) {
                    // Same reset as Cancel, so the profile is locked when the user comes back from
                    // ChangePassword.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    etName.getEditText().setEnabled(false);
                    etPhone.getEditText().setEnabled(false);
                    btnSave.setVisibility(View.GONE);

                    // item here is the change-password item, so the edit item's icon and title are
                    // reset through item_close instead.
                    item_close.setIcon(R.drawable.ic_mode_edit);
                    item_close.setTitle("Edit");

                    this.fieldsLocked = true;

                    Intent in = new Intent(getApplicationContext(), ChangePassword.class);
                    in.putExtra("LEVEL", "one");
                    startActivity(in);
                } else if (passvals.equals(pass2) || passvals.equals(pass3)) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    etName.getEditText().setEnabled(false);
                    etPhone.getEditText().setEnabled(false);
                    btnSave.setVisibility(View.GONE);

                    item_close.setIcon(R.drawable.ic_mode_edit);
                    item_close.setTitle("Edit");

                    this.fieldsLocked = true;

                    Intent in = new Intent(getApplicationContext(), ChangePassword.class);
                    in.putExtra("LEVEL", "three");
                    startActivity(in);
                }
            }

            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Sends the deletion request in the background while a blocking progress dialog is shown, then
     * turns the returned status string into a dialog.
     */
    public class DeleteUsers extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is created on each run and stored in the shared pdialog, which
            // onPostExecute dismisses.
            pdialog = new ProgressDialog(ProfileActivity.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Please Wait...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Posts to the UserDelete endpoint; the only form field is UserId.
            String finalUrl = StaticValues.SERVICE_URL + "/UserDelete";

            value = "";
            DeleteUserXML parseData = new DeleteUserXML(finalUrl);
            parsedList = parseData.parse();
            // value is cleared above, then written by deleteUser() and parse() on this background
            // thread and read here once parsing returns. A run that sets no status leaves it empty.
            return value;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Dismissed before branching, so the spinner is removed whatever status came back.
            pdialog.dismiss();

            // "invalid" means the server replied with an Invalid tag, "error" or empty means no
            // usable reply, "timeout" offers a retry and "valid" confirms that a deletion link was
            // emailed. Any other string shows no dialog.
            if (s.equals("invalid")) {
                AlertDialog.Builder alertDialogBuilder =
                        new AlertDialog.Builder(ProfileActivity.this, R.style.AppTheme_Dark_Dialog);

                alertDialogBuilder.setTitle("Server Error");

                alertDialogBuilder.setMessage("Something went wrong please try again.")
                        .setCancelable(false)
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                ProfileActivity.this.alertDialog = alertDialogBuilder.create();
                ProfileActivity.this.alertDialog.show();
            } else if (s.equalsIgnoreCase("error") || s.isEmpty()) {
                AlertDialog.Builder alertDialogBuilder =
                        new AlertDialog.Builder(ProfileActivity.this, R.style.AppTheme_Dark_Dialog);

                alertDialogBuilder.setTitle("Server Error!");

                alertDialogBuilder.setMessage("Failed to make connection to server.")
                        .setCancelable(false)
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                ProfileActivity.this.alertDialog = alertDialogBuilder.create();
                ProfileActivity.this.alertDialog.show();
            } else if (s.equalsIgnoreCase("timeout")) {
                // Only this dialog is cancelable, and its button re-runs the whole task after
                // rechecking connectivity.
                AlertDialog.Builder alertDialogBuilder =
                        new AlertDialog.Builder(ProfileActivity.this, R.style.AppTheme_Dark_Dialog);

                alertDialogBuilder.setTitle("Server Error!");

                alertDialogBuilder.setMessage("Connection Timeout!")
                        .setCancelable(true)
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // A new task instance is needed here because an AsyncTask can
                                // execute only once.
                                if (isNetworkAvailable()) {
                                    new DeleteUsers().execute();
                                } else {
                                    AlertDialog.Builder alertDialogBuilder =
                                            new AlertDialog.Builder(ProfileActivity.this, R.style.AppTheme_Dark_Dialog);

                                    alertDialogBuilder.setTitle("Network Problem!");

                                    alertDialogBuilder.setMessage("Check your Internet Connection.")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    ProfileActivity.this.alertDialog = alertDialogBuilder.create();
                                    ProfileActivity.this.alertDialog.show();
                                }
                            }
                        });

                ProfileActivity.this.alertDialog = alertDialogBuilder.create();
                ProfileActivity.this.alertDialog.show();
            } else if (s.equalsIgnoreCase("valid")) {

                AlertDialog.Builder alertDialogBuilder;

                alertDialogBuilder =
                        new AlertDialog.Builder(ProfileActivity.this, R.style.AppTheme_Dark_Dialog);

                alertDialogBuilder.setTitle("Success");

                // The email from preferences is placed between bold tags and rendered by
                // Html.fromHtml, so it shows in bold within the message.
                alertDialogBuilder.setMessage(Html.fromHtml("Link to delete account has been sent successfully " +
                        "on your registered email id <b>" + email + "</b>"))
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                ProfileActivity.this.alertDialog = alertDialogBuilder.create();
                ProfileActivity.this.alertDialog.show();
            }
        }
    }

    /**
     * Performs the delete request and reads the XML reply with a pull parser; its results go only
     * into the activity's value and users fields.
     */
    public class DeleteUserXML {

        /**
         * Tag names are compared case-insensitively in parse(); Sent maps to "valid" and Invalid
         * maps to "invalid".
         */
        public static final String TAG_START = "StartElement";
        public static final String TAG_SENT = "Sent";
        public static final String TAG_INVALID = "Invalid";

        private XmlPullParserFactory factory;
        private XmlPullParser parser;
        private String tagName;
        private String urlString, text;
        private InputStream urlStream;

        /**
         * Stores the endpoint; nothing is sent until parse() runs.
         */
        public DeleteUserXML(String urlString) {
            this.urlString = urlString;
        }

        /**
         * Returns the reply stream, or null when a timeout or FileNotFoundException is caught. As
         * a side effect it writes the status to value: "error" for a 5xx code, "timeout" on
         * SocketTimeoutException. Other IOExceptions propagate to parse().
         */
        public InputStream deleteUser(String urlString) throws IOException {

            InputStream stream = null;

            try {
                URL url = new URL(urlString);
                // setFollowRedirects is static, so this turns off automatic redirects for every
                // HttpURLConnection created afterwards in the process, not just this one.
                HttpURLConnection.setFollowRedirects(false);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Reading may wait 10 s and connecting 15 s; going past either throws
                // SocketTimeoutException, which is caught below as "timeout".
                conn.setReadTimeout(10000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Builds a URL-encoded form body; for example, id "42" gives "UserId=42".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("UserId", id);

                String query = builder.build().getEncodedQuery();

                // The body is written as UTF-8 and the writer closed before the response code is
                // read, so the whole request is sent before the reply is awaited.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                int serverResponseCode = conn.getResponseCode();

                // A 5xx code marks "error" before the stream is requested, so that status remains
                // even if reading the body then fails.
                if (serverResponseCode >= 500) {
                    value = "error";
                }

                stream = conn.getInputStream();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                value = "timeout";
            } catch (FileNotFoundException e) {
                // Leaves stream null and value unchanged.
                e.printStackTrace();
            }
            return stream;
        }

        /**
         * Runs the request and steps through every pull event until END_DOCUMENT. On a caught
         * exception it stops early and keeps whatever value was set up to that point.
         */
        public List<User> parse() {
            try {
                factory = XmlPullParserFactory.newInstance();
                // With namespaces on, getName() yields the local tag name, so a prefixed element
                // still matches the tag constants.
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                urlStream = deleteUser(urlString);
                // A null encoding lets the parser detect the encoding from the stream itself.
                parser.setInput(urlStream, null);
                int event = parser.getEventType();

                while (event != XmlPullParser.END_DOCUMENT) {
                    // getName() is null for TEXT and document events; it is compared only inside
                    // the tag cases, where it is set.
                    tagName = parser.getName();
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;

                        case XmlPullParser.START_TAG:
                            if (tagName.equalsIgnoreCase(TAG_START)) {
                                users = new User();
                            }
                            break;

                        // Keeps the most recent text, including whitespace between tags; no status
                        // here depends on it.
                        case XmlPullParser.TEXT:
                            text = parser.getText();
                            break;

                        case XmlPullParser.END_TAG:

                            // Statuses come from closing tags, and if both appear the later one
                            // wins. A successful reply with neither leaves value empty, which
                            // DeleteUsers shows as a connection failure.
                            if (tagName.equalsIgnoreCase(TAG_INVALID)) {
                                value = "invalid";
                            } else if (tagName.equalsIgnoreCase(TAG_SENT)) {
                                value = "valid";
                            }
                            break;
                    }
                    event = parser.next();
                }
                urlStream.close();

            } catch (XmlPullParserException e) {
                // Parse errors are only logged, and the status set before the failure is what
                // doInBackground returns.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // The activity's parsedList is returned unchanged, so assigning the result back to
            // parsedList has no effect. Parsing only writes value, users and text.
            return parsedList;
        }
    }

    /**
     * Sends the edited name and phone in the background behind a blocking progress dialog. On
     * success it saves them locally and closes the screen.
     */
    public class UpdateMe extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdialog = new ProgressDialog(ProfileActivity.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Updating...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Posts to the EditUser endpoint with the form fields built in updateMe().
            String finalUrl = StaticValues.SERVICE_URL + "/EditUser";

            value = "";
            UpdateInfoXML parseData = new UpdateInfoXML(finalUrl);
            parsedList = parseData.parse();
            // value is cleared above, then written by updateMe() and parse() on this background
            // thread and read here once parsing returns. A run that sets no status leaves it empty.
            return value;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pdialog.dismiss();

            AlertDialog.Builder alertDialogBuilder;

            if (s.equalsIgnoreCase("error") || s.isEmpty()) {
                // Also reached when parsing fails before any status was set, since value then
                // stays empty.
                alertDialogBuilder =
                        new AlertDialog.Builder(ProfileActivity.this, R.style.AppTheme_Dark_Dialog);

                alertDialogBuilder.setTitle("Server Error!");

                alertDialogBuilder.setMessage("Failed to make connection to server.")
                        .setCancelable(false)
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                ProfileActivity.this.alertDialog = alertDialogBuilder.create();
                ProfileActivity.this.alertDialog.show();
            } else if (s.equalsIgnoreCase("timeout")) {
                alertDialogBuilder =
                        new AlertDialog.Builder(ProfileActivity.this, R.style.AppTheme_Dark_Dialog);

                alertDialogBuilder.setTitle("Server Error!");

                // Unlike the delete task's timeout dialog, this one is not cancelable; its button
                // re-runs the update after a connectivity check.
                alertDialogBuilder.setMessage("Connection Timeout!")
                        .setCancelable(false)
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (isNetworkAvailable()) {
                                    new UpdateMe().execute();
                                } else {
                                    AlertDialog.Builder alertDialogBuilder =
                                            new AlertDialog.Builder(ProfileActivity.this, R.style.AppTheme_Dark_Dialog);

                                    alertDialogBuilder.setTitle("Network Problem!");

                                    alertDialogBuilder.setMessage("Check your Internet Connection.")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    ProfileActivity.this.alertDialog = alertDialogBuilder.create();
                                    ProfileActivity.this.alertDialog.show();
                                }
                            }
                        });

                ProfileActivity.this.alertDialog = alertDialogBuilder.create();
                ProfileActivity.this.alertDialog.show();
            } else {
                // Reached for "valid", the only other status this path sets. It reads the fields
                // again rather than the sent values; the non-cancelable progress dialog blocked
                // input while the request ran, so they hold the same text.
                SignIn.SavePreferences("NAME", etName.getEditText().getText().toString(), ProfileActivity.this);
                SignIn.SavePreferences("CONTACT", etPhone.getEditText().getText().toString(), ProfileActivity.this);

                Toast.makeText(getApplicationContext(), "Updated Successfully", Toast.LENGTH_SHORT).show();

                // Returns to the previous screen; the stored preferences now hold the new values
                // for the next time the profile opens.
                ProfileActivity.this.finish();
            }
        }
    }

    /**
     * Performs the update request and parses its XML reply as DeleteUserXML does, but with Updated
     * as the success tag and a UserId element copied into users.
     */
    public class UpdateInfoXML {

        public static final String TAG_USER = "UserId";
        public static final String TAG_START = "StartElement";
        public static final String TAG_VALID = "Updated";

        private XmlPullParserFactory factory;
        private XmlPullParser parser;
        private String tagName;
        private String urlString, text;
        private InputStream urlStream;

        public UpdateInfoXML(String urlString) {
            this.urlString = urlString;
        }

        /**
         * Same connection settings and status handling as deleteUser(), with the edit form as the
         * body.
         */
        public InputStream updateMe(String urlString) throws IOException {

            InputStream stream = null;

            try {
                URL url = new URL(urlString);
                HttpURLConnection.setFollowRedirects(false);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(10000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Fields are URL-encoded in order; for example, id 42, name "A B" and phone
                // 9876543210 give "UserId=42&Name=A%20B&ContactNo=9876543210&AlternateContactNo=".
                // The field texts are read here, on the background thread.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("UserId", id)
                        .appendQueryParameter("Name", etName.getEditText().getText().toString())
                        .appendQueryParameter("ContactNo", etPhone.getEditText().getText().toString())
                        .appendQueryParameter("AlternateContactNo", "");

                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                int serverResponseCode = conn.getResponseCode();

                if (serverResponseCode >= 500) {
                    value = "error";
                }

                stream = conn.getInputStream();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                value = "timeout";
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return stream;
        }

        public List<User> parse() {
            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                urlStream = updateMe(urlString);
                parser.setInput(urlStream, null);
                int event = parser.getEventType();

                while (event != XmlPullParser.END_DOCUMENT) {
                    tagName = parser.getName();
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;

                        case XmlPullParser.START_TAG:
                            // Each StartElement creates a fresh User in the shared users field,
                            // which a later UserId closing tag fills in.
                            if (tagName.equalsIgnoreCase(TAG_START)) {
                                users = new User();
                            }
                            break;

                        case XmlPullParser.TEXT:
                            text = parser.getText();
                            break;

                        case XmlPullParser.END_TAG:

                            // Only "Updated" sets value here. A response without it leaves value
                            // empty, and UpdateMe treats that like "error".
                            if (tagName.equalsIgnoreCase(TAG_VALID)) {
                                value = "valid";
                            } else if (tagName.equalsIgnoreCase(TAG_USER)) {
                                // Uses the last TEXT seen, so <UserId>42</UserId> sets the id to
                                // "42"; a StartElement must open before this so that users holds
                                // this reply's User.
                                users.setId(text);
                            }

                            break;

                    }
                    event = parser.next();
                }
                // Closed only when the loop reaches END_DOCUMENT; a caught exception skips this
                // line.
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
     * Checks only that an active network reports itself connected; it does not confirm that the
     * server is reachable, so request failures still arrive as status strings.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
