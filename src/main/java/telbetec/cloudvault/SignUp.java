/*
 * Runs account creation: the button checks name, email and a ten-character phone field and
 * requires the password stored under Pass1 before SignMeUp posts the form through AddUserXML on a
 * background thread. The parsed reply gives a status string and, on success, the new id in the
 * activity's userId field, which onPostExecute saves before clearing Pass1 and opening
 * VerifyEmail. Pass1 sits in the app's default shared preferences, the same store SignIn's helpers
 * use, so it survives leaving this screen until a sign-up succeeds.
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
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Creates an account from a name, email, phone and the password set on SetPassword (saved there
 * as "Pass1"), then opens VerifyEmail for the mailed code.
 */
public class SignUp extends AppCompatActivity {

    /**
     * Input wrappers whose error text shows validation failures and the taken-email reply.
     */
    TextInputLayout txtName, txtEmail, txtPhone;
    Button btnSetPass, btnSignUp;
    ProgressDialog pdialog;
    AlertDialog alertDialog;
    /**
     * Written by AddUserXML.parse on the background thread when UserId closes, and read in
     * onPostExecute after it returns.
     */
    String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Sign Up");
        }

        txtName = (TextInputLayout) findViewById(R.id.text_Name);
        txtEmail = (TextInputLayout) findViewById(R.id.text_Email);
        txtPhone = (TextInputLayout) findViewById(R.id.text_Phone);
        btnSetPass = (Button) findViewById(R.id.btn_SetPassword);
        btnSignUp = (Button) findViewById(R.id.btn_SignUp);

        btnSetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SetPassword opens on top; the password it saves is read from preferences at
                // sign-up time, not handed back to this screen.
                Intent in = new Intent(getApplicationContext(), SetPassword.class);
                in.putExtra("Level", "1");
                startActivity(in);
            }
        });

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the first failing field, so only that one is marked and focused.
                if (!validateName() || !validateEmail() || !validatePhone()) {
                    return;
                }
                // Checked before the network, so a missing password is reported even when offline.
                if (GetPreferences("Pass1", SignUp.this) == null) {
                    Toast.makeText(getApplicationContext(), "Set Password", Toast.LENGTH_SHORT).show();
                } else if (StaticValues.isNetworkAvailable(SignUp.this)) {
                    // A new task per click, since an AsyncTask instance runs only once.
                    new SignMeUp().execute();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            SignUp.this, R.style.AppTheme_Dark_Dialog);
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
        });
    }

    private boolean validateName() {
        if (txtName.getEditText().getText().toString().trim().isEmpty()) {
            txtName.setError("Enter Your Name");
            requestFocus(txtName.getEditText());
            return false;
        }
        txtName.setErrorEnabled(false);
        return true;
    }

    private boolean validateEmail() {
        if (txtEmail.getEditText().getText().toString().trim().isEmpty()) {
            txtEmail.setError("Enter Email");
            requestFocus(txtEmail.getEditText());
            return false;
        }
        txtEmail.setErrorEnabled(false);
        return true;
    }

    private boolean validatePhone() {
        // Exactly ten characters after trimming; only length is checked, so "98765 4321" (ten with
        // a space) passes and "+919876543210" (thirteen) fails.
        if (txtPhone.getEditText().getText().toString().trim().length() != 10) {
            txtPhone.setError("Enter Valid Phone Number");
            requestFocus(txtPhone.getEditText());
            return false;
        }
        txtPhone.setErrorEnabled(false);
        return true;
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only when the view took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    public class SignMeUp extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Back and outside touches cannot dismiss it, so it stays until onPostExecute.
            pdialog = new ProgressDialog(SignUp.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Creating Account...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The background thread reads the field contents and Pass1 itself rather than
            // receiving them as params.
            AddUserXML parseData = new AddUserXML(StaticValues.SERVICE_URL + "/AddUser");
            return parseData.parse();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pdialog.dismiss();

            // A null result and "error" fall through to the generic dialog.
            if ("valid".equals(result)) {
                SavePreferences("USERID", userId, SignUp.this);
                // Must run before Pass1 is removed on the next line, or PASSW would be saved as
                // null.
                SavePreferences("PASSW", GetPreferences("Pass1", SignUp.this), SignUp.this);
                // The next sign-up sets its own password on SetPassword.
                SignIn.RemovePreferences("Pass1", SignUp.this);
                // Finishing first means back from VerifyEmail does not return to this form.
                finish();
                Intent in = new Intent(getApplicationContext(), VerifyEmail.class);
                in.putExtra("LOGIN", "register");
                // The trimmed email, the same value that was posted.
                in.putExtra("Email", txtEmail.getEditText().getText().toString().trim());
                startActivity(in);
            } else if ("exists".equals(result)) {
                // "exists" keeps the form open with the error on the email field.
                txtEmail.setError("Email Already Exists");
                requestFocus(txtEmail.getEditText());
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        SignUp.this, R.style.AppTheme_Dark_Dialog);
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
     * Posts the account to AddUser. parse() returns "valid" (with userId set), "exists", "error",
     * "timeout" or null when nothing could be read.
     */
    public class AddUserXML {

        /**
         * Closing UserId means success and its text is the new id; closing Exists means the email
         * is taken; both are matched ignoring case.
         */
        public static final String TAG_USER = "UserId", TAG_EXISTS = "Exists";
        private XmlPullParserFactory factory;
        private XmlPullParser parser;
        /**
         * value starts null for each new AddUserXML; signMeUp may set "error" or "timeout" before
         * parsing begins.
         */
        private String tagName, urlString, text, value;
        private InputStream urlStream;

        public AddUserXML(String urlString) {
            this.urlString = urlString;
        }

        /**
         * Returns the response body stream, or null after a timeout, with value then set to
         * "timeout".
         */
        public InputStream signMeUp(String urlString) throws IOException {
            InputStream inputStream = null;
            try {
                URL url = new URL(urlString);
                // A static, process-wide setting that turns off redirects for every later
                // HttpURLConnection.
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Read limit 10 s, connect limit 15 s; either expiry raises
                // SocketTimeoutException, caught below.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Builds a body such as
                // Name=A%20B&Email=a%40b.com&ContactNo=9876543210&Password1=pw; the password comes
                // from preferences, not from a field.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("Name", txtName.getEditText().getText().toString().trim())
                        .appendQueryParameter("Email", txtEmail.getEditText().getText().toString().trim())
                        .appendQueryParameter("ContactNo", txtPhone.getEditText().getText().toString().trim())
                        .appendQueryParameter("Password1", GetPreferences("Pass1", SignUp.this));
                String query = builder.build().getEncodedQuery();

                // Opening the output stream starts the request, so all settings must come before
                // it.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                // A 5xx status sets "error" before getInputStream throws for the error status;
                // parse catches that and returns "error", while a 4xx status leaves value null.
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
            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();

                urlStream = signMeUp(urlString);
                // After a timeout urlStream is null; the catch blocks only log, so any failure
                // from here on keeps value as signMeUp left it.
                parser.setInput(urlStream, null);

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    tagName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // Resetting here makes an empty UserId element give "" as the id,
                            // still reported as "valid".
                            text = "";
                            break;

                        case XmlPullParser.TEXT:
                            text = parser.getText();
                            break;

                        case XmlPullParser.END_TAG:
                            // Example: <UserId>17</UserId> sets userId to "17" and value to
                            // "valid"; if both tags appear, whichever closes last decides value.
                            if (tagName.equalsIgnoreCase(TAG_USER)) {
                                userId = text;
                                value = "valid";
                            } else if (tagName.equalsIgnoreCase(TAG_EXISTS)) {
                                // All other tags are ignored; unlike SignIn, no map of reply
                                // fields is kept.
                                value = "exists";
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
            // Null when neither tag closed and no timeout or 5xx status was seen.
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
        // apply() updates memory at once and writes to disk later, so reads right after see the
        // value.
        editor.apply();
    }

    public static String GetPreferences(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when the key is absent, which the Pass1 check before sign-up relies on.
        return preferences.getString(key, null);
    }
}
