/*
 * Runs the sign-in flow: the button checks that both fields are non-empty and that a network is
 * connected, then SignMeIn shows a blocking progress dialog while LoginXML posts the form on a
 * background thread and pull-parses the XML reply. Parsing fills the activity's reply map and
 * returns a status string, which onPostExecute turns into saved preferences and a next screen, a
 * field error, or a retry dialog. reply is shared between the background parse and the UI callback
 * and is rebuilt on each attempt. The static preference helpers work on the app's default shared
 * preferences, the same store SignUp uses.
 */
package telbetec.cloudvault;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The launcher: signs in with an email and one of the account's level passwords. The reply's user
 * details are saved to preferences, and the dashboard opens, or VerifyEmail when the email is not
 * verified yet.
 */
public class SignIn extends AppCompatActivity {

    /**
     * Input wrappers; their error text shows both validation failures and a rejected login.
     */
    TextInputLayout txtEmail, txtPass;
    Button btnSignIn;
    TextView txtSignUp;
    /**
     * Created anew in each SignMeIn.onPreExecute and dismissed in its onPostExecute.
     */
    ProgressDialog pdialog;
    AlertDialog alertDialog;
    /**
     * Maps tag names to text from the last login reply; written by LoginXML.parse on the
     * background thread and read only after it returns, in onPostExecute.
     */
    HashMap<String, String> reply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Sign In");
        }

        txtEmail = (TextInputLayout) findViewById(R.id.text_input_email);
        txtPass = (TextInputLayout) findViewById(R.id.text_input_password);
        btnSignIn = (Button) findViewById(R.id.btn_SignIn);
        txtSignUp = (TextView) findViewById(R.id.txt_SignUp);

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // && short-circuits, so with both fields empty only the email field gets an error
                // and focus.
                if (validateEmail() && validatePassword()) {
                    // Only checks that some network is connected; whether the server answers is
                    // learned from the request itself.
                    if (StaticValues.isNetworkAvailable(SignIn.this)) {
                        // A new task per click, because an AsyncTask instance can run only once;
                        // the non-cancelable progress dialog blocks further clicks meanwhile.
                        new SignMeIn().execute();
                    } else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                SignIn.this, R.style.AppTheme_Dark_Dialog);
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
                        // create alert dialog
                        alertDialog = alertDialogBuilder.create();
                        // show it
                        alertDialog.show();
                    }
                }
            }
        });

        txtSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up opens on top of this screen, so back returns here.
                startActivity(new Intent(getApplicationContext(), SignUp.class));
            }
        });
    }

    private boolean validateEmail() {
        // Only emptiness after trimming is checked; no format check is made here.
        if (txtEmail.getEditText().getText().toString().trim().isEmpty()) {
            txtEmail.setError("Enter Email");
            requestFocus(txtEmail.getEditText());
            return false;
        }
        txtEmail.setErrorEnabled(false);
        return true;
    }

    private boolean validatePassword() {
        // A whitespace-only password is rejected, yet the password posted and passed on is
        // untrimmed, so " abc " goes out with its spaces.
        if (txtPass.getEditText().getText().toString().trim().isEmpty()) {
            txtPass.setError("Enter Password");
            requestFocus(txtPass.getEditText());
            return false;
        }
        txtPass.setErrorEnabled(false);
        return true;
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    public class SignMeIn extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground; back and outside touches cannot dismiss
            // it, so it stays until onPostExecute.
            pdialog = new ProgressDialog(SignIn.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Signing In...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The background thread reads the EditText contents itself inside signMeIn instead of
            // receiving them as params.
            LoginXML parseData = new LoginXML(StaticValues.SERVICE_URL + "/UserLogin");
            return parseData.parse();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pdialog.dismiss();

            // A null result (nothing readable) and "error" both fall through to the last branch.
            if ("valid".equals(result)) {
                // Keys here are matched case-sensitively, while the status tags in parse are
                // matched ignoring case.
                String id = reply.get("UserId");
                SavePreferences("ID", id, SignIn.this);
                SavePreferences("USERID", id, SignIn.this);
                SavePreferences("NAME", reply.get("Name"), SignIn.this);
                SavePreferences("EMAIL", reply.get("Email"), SignIn.this);
                SavePreferences("CONTACT", reply.get("ContactNo"), SignIn.this);
                SavePreferences("ACCESS", reply.get("Access"), SignIn.this);
                // SecretLevelPass (FROM "verify") compares against the account password under PASSW.
                SavePreferences("PASSW", reply.get("Password1"), SignIn.this);
                // i from 1 to 3 stores PASS1..PASS3 from Password1..Password3 and HINT1..HINT3
                // from Hint1..Hint3; a tag absent from the reply gives null, and putString with
                // null removes that key.
                for (int i = 1; i <= 3; i++) {
                    SavePreferences("PASS" + i, reply.get("Password" + i), SignIn.this);
                    SavePreferences("HINT" + i, reply.get("Hint" + i), SignIn.this);
                }

                String email = txtEmail.getEditText().getText().toString().trim();
                String pass = txtPass.getEditText().getText().toString();
                // A missing EmailVerified tag gives null, which counts as not verified.
                if ("true".equalsIgnoreCase(reply.get("EmailVerified"))) {
                    // Finishing first takes sign-in off the back stack, so back from the dashboard
                    // does not return here.
                    finish();
                    Intent in = new Intent(getApplicationContext(), NavDashBoard.class);
                    // The typed password travels on as PassLvl exactly as entered, untrimmed.
                    in.putExtra("PassLvl", pass);
                    startActivity(in);
                } else {
                    // VerifyEmail finishes back to this screen, where the user signs in again.
                    Intent in = new Intent(getApplicationContext(), VerifyEmail.class);
                    in.putExtra("LOGIN", "login");
                    in.putExtra("Email", email);
                    startActivity(in);
                }
            } else if ("invalid".equals(result)) {
                // "invalid" marks only the password field, with one message that covers both
                // fields.
                txtPass.setError("Invalid Email or Password");
                requestFocus(txtPass.getEditText());
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        SignIn.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder
                        .setMessage("timeout".equals(result) ? "Connection Timeout!" : "Failed to make connection to server.")
                        .setCancelable(false)
                        .setPositiveButton("Try Again",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                // create alert dialog
                alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            }
        }
    }

    /**
     * Posts Email and Password to UserLogin. The reply's fields land in reply, and parse() returns
     * "valid", "invalid", "error", "timeout" or null when nothing could be read.
     */
    public class LoginXML {

        /**
         * Closing StartElement means success and closing Invalid means rejected; both are matched
         * ignoring case and never stored in reply.
         */
        public static final String TAG_START = "StartElement", TAG_INVALID = "Invalid";
        private XmlPullParserFactory factory;
        private XmlPullParser parser;
        /**
         * value holds the status; it starts null for each new LoginXML, and signMeIn may set it
         * before parsing does.
         */
        private String tagName, urlString, text, value;
        private InputStream urlStream;

        public LoginXML(String urlString) {
            this.urlString = urlString;
        }

        /**
         * Returns the response body stream, or null after a timeout, with value then set to
         * "timeout".
         */
        public InputStream signMeIn(String urlString) throws IOException {
            InputStream inputStream = null;
            try {
                URL url = new URL(urlString);
                // This is a static setting: it turns off redirect following for every
                // HttpURLConnection created afterwards in the process, not only this one.
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Read limit 10 s, connect limit 15 s; either expiry raises
                // SocketTimeoutException, caught below.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Builds a form body such as Email=a%40b.com&Password=pw, each value
                // percent-encoded; getEncodedQuery returns it without a leading '?'.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("Email", txtEmail.getEditText().getText().toString().trim())
                        .appendQueryParameter("Password", txtPass.getEditText().getText().toString());
                String query = builder.build().getEncodedQuery();

                // Opening the output stream starts the request, so method, timeouts and flags must
                // all be set before this point.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                // A 5xx status marks "error" first because getInputStream then throws IOException
                // for the error status, which parse catches and returns value as it stands; a 4xx
                // status leaves value unset, so the caller sees null.
                if (conn.getResponseCode() >= 500) {
                    value = "error";
                }
                inputStream = conn.getInputStream();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                value = "timeout";
            }
            return inputStream;
        }

        public String parse() {
            // A fresh map each attempt, so fields from an earlier reply never carry over.
            reply = new HashMap<String, String>();
            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();

                urlStream = signMeIn(urlString);
                // After a timeout urlStream is null; the catch blocks below only log, so any
                // failure from here on leaves value as signMeIn set it. A null encoding lets the
                // parser detect it from the document.
                parser.setInput(urlStream, null);

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    tagName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // Resetting on each start tag makes an empty element map to "" rather
                            // than to the previous element's text.
                            text = "";
                            break;

                        case XmlPullParser.TEXT:
                            // Whitespace between elements also arrives here, so an enclosing
                            // element other than StartElement or Invalid is stored with whatever
                            // text came last before its closing tag.
                            text = parser.getText();
                            break;

                        case XmlPullParser.END_TAG:
                            // Example: <StartElement><UserId>42</UserId></StartElement> puts
                            // UserId→42 into reply when </UserId> closes, then sets "valid" at
                            // </StartElement>.
                            if (tagName.equalsIgnoreCase(TAG_START)) {
                                value = "valid";
                            } else if (tagName.equalsIgnoreCase(TAG_INVALID)) {
                                value = "invalid";
                            } else {
                                reply.put(tagName, text);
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
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Null when neither status tag closed and no timeout or 5xx status was seen.
            return value;
        }
    }

    /**
     * Helpers for storing values in the default shared preferences
     */
    public static void SavePreferences(String key, String value, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // GetPreferences call right after already sees the new value.
        editor.apply();
    }

    public static String GetPreferences(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when the key was never set or has been removed.
        return preferences.getString(key, null);
    }

    public static void RemovePreferences(String key, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // SignUp calls this to clear Pass1 once an account is created.
        editor.remove(key);
        editor.apply();
    }
}
