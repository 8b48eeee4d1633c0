/*
 * Lets the user change the password of one level, named by the LEVEL extra. The Done button checks
 * the new password and its confirmation, then checks the network, then starts ChangeMe. ChangeMe
 * reads the password on the UI thread and runs UpdatePasswordXML off it. UpdatePasswordXML posts
 * the form, parses the XML reply and writes its outcome into the activity's shared value field.
 * ChangeMe returns that value to the UI thread, which either shows an error dialog or stores the
 * new password locally and closes.
 */
package telbetec.cloudvault;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Changes the password of one level (LEVEL "one" or "three") on SetPassword's layout and rule.
 */
public class ChangePassword extends AppCompatActivity {

    /**
     * Holds the most recent dialog from showDialog; pdialog is the progress dialog, created again
     * for each ChangeMe run.
     */
    AlertDialog alertDialog;
    ProgressDialog pdialog;
    Button btnDone;
    ImageButton ibPass;
    ImageView ivclose;
    TextView tvtitle;
    TextInputLayout txtPass, txtConPass;
    /**
     * value is written on the background thread by UpdatePasswordXML and returned by
     * doInBackground: null, "error", "timeout" or "valid".
     */
    String level, value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);

        btnDone = (Button) findViewById(R.id.button_Done);
        txtPass = (TextInputLayout) findViewById(R.id.text_input_password);
        txtConPass = (TextInputLayout) findViewById(R.id.text_password_confirm);
        ibPass = (ImageButton) findViewById(R.id.imgbtn_password_info);
        ivclose = (ImageView) findViewById(R.id.iv_close);
        tvtitle = (TextView) findViewById(R.id.tv_title);

        // Only "one" counts as the main level; any other value gets the secret title here, and
        // later Password3 and the PASS3 key.
        level = getIntent().getStringExtra("LEVEL");
        if (level.equals("one")) {
            tvtitle.setText("Change Password");
        } else {
            tvtitle.setText("Change Secret Password");
        }

        ivclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ibPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGuidelines();
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because of &&, the confirmation is checked, and its error shown, only once the
                // first password is valid.
                if (validatePassword() && validateConfirmPassword()) {
                    if (StaticValues.isNetworkAvailable(ChangePassword.this)) {
                        new ChangeMe().execute();
                    } else {
                        showDialog("Network Problem!", "Check your Internet Connection.", "OK");
                    }
                }
            }
        });
    }

    private void showGuidelines() {
        // The two rules shown here are the ones the pattern in validatePassword enforces.
        showDialog("Password Guidelines",
                "★ Password must contain at least 1 digit.\n\n★ Password must be at least 5 characters long.", "OK");
    }

    private void showDialog(String title, String message, String button) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChangePassword.this, R.style.AppTheme_Dark_Dialog);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message).setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private boolean validatePassword() {
        String passwords = txtPass.getEditText().getText().toString().trim();
        // A lookahead needs at least one digit somewhere, and .{5,} needs five or more characters:
        // "abc12" matches, "abcde" has no digit and "ab1" is too short.
        Matcher m = Pattern.compile("^(?=.*\\d).{5,}$").matcher(passwords);
        // Empty is tested before the pattern, so an empty field gets "Enter Password" rather than
        // the guidelines dialog.
        if (passwords.isEmpty()) {
            txtPass.setError("Enter Password");
            requestFocus(txtPass.getEditText());
            return false;
        } else if (!m.matches()) {
            txtPass.setError("Enter Valid Password");
            showGuidelines();
            requestFocus(txtPass.getEditText());
            return false;
        }
        txtPass.setErrorEnabled(false);
        return true;
    }

    private boolean validateConfirmPassword() {
        String conpass = txtConPass.getEditText().getText().toString().trim();
        if (conpass.isEmpty()) {
            txtConPass.setError("Enter Password");
            requestFocus(txtConPass.getEditText());
            return false;
        } else if (!conpass.equals(txtPass.getEditText().getText().toString().trim())) {
            txtConPass.setError("Passwords Does Not Match");
            requestFocus(txtConPass.getEditText());
            return false;
        }
        txtConPass.setErrorEnabled(false);
        return true;
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only when the field actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Runs the change off the UI thread; the params are unused, since the password is read in
     * onPreExecute.
     */
    public class ChangeMe extends AsyncTask<String, Void, String> {

        String password;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The field is read here on the UI thread, because doInBackground must not touch
            // views.
            password = txtPass.getEditText().getText().toString().trim();
            // Resetting value keeps the result of an earlier run from being taken as this run's
            // result.
            value = null;
            pdialog = new ProgressDialog(ChangePassword.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Please Wait...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // parse fills value as a side effect, so value is read only after parse returns.
            new UpdatePasswordXML(StaticValues.SERVICE_URL + "/ChangePassword").parse(password);
            return value;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pdialog.dismiss();
            // A null result means no Updated element was read, for example when the reply could
            // not be parsed; it gets the same dialog as "error".
            if (result == null || result.equalsIgnoreCase("error")) {
                showDialog("Server Error!", "Failed to make connection to server.", "Try Again");
            } else if (result.equalsIgnoreCase("timeout")) {
                showDialog("Server Error!", "Connection Timeout!", "Try Again");
            } else {
                // Any other result is "valid"; the new password is then saved locally under the
                // level's key, matching the field it was posted in.
                SignIn.SavePreferences(level.equals("one") ? "PASS1" : "PASS3", password, ChangePassword.this);
                Toast.makeText(getApplicationContext(), "Password Changed Successfully", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Posts the new password under this level's field (the others empty) and reads Updated.
     */
    public class UpdatePasswordXML {

        private String urlString;

        public UpdatePasswordXML(String urlString) {
            this.urlString = urlString;
        }

        public InputStream updateMe(String password) throws IOException {
            InputStream stream = null;
            try {
                // This setting is static, so it applies to every HttpURLConnection the process
                // opens afterwards, not just this one.
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
                conn.setRequestMethod("POST");
                // 10 s to read and 15 s to connect; exceeding either throws
                // SocketTimeoutException, which becomes "timeout" below.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // For level "one" the encoded body reads
                // UserId=<id>&Password1=<new>&Hint1=&Password2=&Hint2=&Password3=&Hint3=; for
                // other levels, the password moves to Password3.
                boolean one = level.equals("one");
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("UserId", SignIn.GetPreferences("ID", ChangePassword.this))
                        .appendQueryParameter("Password1", one ? password : "")
                        .appendQueryParameter("Hint1", "")
                        .appendQueryParameter("Password2", "")
                        .appendQueryParameter("Hint2", "")
                        .appendQueryParameter("Password3", one ? "" : password)
                        .appendQueryParameter("Hint3", "");
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                // A 5xx status marks "error"; getInputStream then throws an IOException, which
                // passes to parse's catch, so "error" stays the result.
                if (conn.getResponseCode() >= 500) {
                    value = "error";
                }
                // A 404 or 410 reply throws FileNotFoundException here; it is caught below, so
                // null is returned and value stays as it was.
                stream = conn.getInputStream();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                value = "timeout";
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return stream;
        }

        public void parse(String password) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                // A null encoding lets the parser pick the encoding from the XML itself.
                parser.setInput(updateMe(password), null);
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Only the closing Updated tag is looked for, anywhere in the document; the
                    // element's text is ignored.
                    if (eventType == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("Updated")) {
                        value = "valid";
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
        }
    }
}
