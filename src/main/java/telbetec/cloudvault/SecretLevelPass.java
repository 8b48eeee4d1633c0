/*
 * Lets the user choose a secret-level password, checks it on the device, and sends it to the
 * ChangePassword web service. A submit click runs validatePassword and then
 * validateConfirmPassword. Only when both pass and a network is available does it start ChangeMe,
 * which runs UpdatePasswordXML on a background thread. The POST and the XML reading record their
 * outcome in the shared field value, which doInBackground passes to onPostExecute. That result
 * picks an error dialog, a retry dialog, or the success path back to SignIn. The FROM extra, read
 * once in onCreate, decides whether skip is shown, which stored password counts as a conflict, and
 * how SignIn is started.
 */
package telbetec.cloudvault;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SecretLevelPass extends AppCompatActivity {

    AlertDialog alertDialog;
    Button btnSubmit;
    ImageButton ibPass,ibConPass;
    TextInputLayout txtPass,txtConPass;
    List<User> parsedList;
    ProgressDialog pdialog;
    Intent in;
    /**
     * from holds the FROM extra; the code treats "nav" and "verify" specially, and other values
     * take the default branches.
     */
    String from,passw;
    TextView tvSkip;
    /**
     * Created by the XML parser each time a StartElement tag opens; its id is set from the text
     * read before a closing UserId tag.
     */
    private User users;
    /**
     * Status string written by the background work and read in onPostExecute: null until set,
     * "error" for an HTTP status of 500 or more, "timeout" on a socket timeout, and "valid" once
     * an Updated closing tag is parsed.
     */
    String value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_level_pass);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Create Secret Level");
        }
        txtPass=(TextInputLayout)findViewById(R.id.text_input_password);
        txtConPass=(TextInputLayout)findViewById(R.id.text_password_confirm);
        ibPass=(ImageButton)findViewById(R.id.imgbtn_password_info);
        ibConPass=(ImageButton)findViewById(R.id.imgbtn_confirm_password);
        btnSubmit=(Button)findViewById(R.id.btn_Verify);
        tvSkip=(TextView)findViewById(R.id.txt_Skip);

        in=getIntent();
        from=in.getStringExtra("FROM");

        // Arriving from "nav" hides the skip link, so the user must complete the form; any other
        // source lets them skip straight to SignIn.
        if(from.equals("nav")){
            tvSkip.setVisibility(View.GONE);
        }
        else{
            tvSkip.setVisibility(View.VISIBLE);
        }

        ibPass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        SecretLevelPass.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Password Guidelines");
                alertDialogBuilder
                        .setMessage("★ Password must contain at least 1 digit.\n\n★ Password must be at least 5 characters long.")
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                    }
                                });

                // create alert dialog
                alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });

        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing before starting SignIn removes this screen from the back stack, so
                // Back from SignIn does not return here.
                finish();
                Intent in=new Intent(getApplicationContext(), SignIn.class);
                startActivity(in);
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because && short-circuits, the confirmation field is checked only after the
                // password itself passes, so at most one field shows a new error per click.
                if(validatePassword() && validateConfirmPassword()){
                    // The network check runs before any task starts; when offline, only a dialog
                    // is shown and no request is made.
                    if (StaticValues.isNetworkAvailable(SecretLevelPass.this)) {
                        new ChangeMe().execute();
                    } else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                SecretLevelPass.this, R.style.AppTheme_Dark_Dialog);
                        alertDialogBuilder.setTitle("Network Problem!");
                        alertDialogBuilder
                                .setMessage("Check your Internet Connection.")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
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
    }

    /**
     * Returns true only when the trimmed password is non-empty, matches the guideline pattern and
     * does not equal the stored password for the current FROM source; every failure sets an error
     * on the field and moves focus to it.
     */
    private boolean validatePassword() {
        boolean valid=false;
        // The lookahead requires a digit anywhere, and .{5,} requires five or more characters of
        // any kind: "abc12" matches, "abcde" fails for lack of a digit, and "ab1" fails for being
        // too short.
        String Password_Pattern = "^(?=.*\\d).{5,}$";
        String passwords=txtPass.getEditText().getText().toString().trim();
        Pattern pattern = Pattern.compile(Password_Pattern);
        Matcher m = pattern.matcher(passwords);
        // Emptiness is tested first, so a blank field gets "Enter Password" instead of the
        // guidelines dialog.
        if (passwords.isEmpty()) {
            txtPass.setError("Enter Password");
            requestFocus(txtPass.getEditText());
        }
        else if (!m.matches()) {
            txtPass.setError("Enter Valid Password");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    this, R.style.AppTheme_Dark_Dialog);
            alertDialogBuilder.setTitle("Password Guidelines");
            alertDialogBuilder
                    .setMessage("★ Password must contain at least 1 digit.\n\n★ Password must be at least 5 characters long.")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                }
                            });

            // create alert dialog
            alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
            requestFocus(txtPass.getEditText());
        }
        else {
            // From "nav" the new password must differ from the value stored under PASS1 through
            // SignIn; this comparison uses the untrimmed field text.
            if(from.equals("nav") && txtPass.getEditText().getText().toString().equals(SignIn.GetPreferences("PASS1",SecretLevelPass.this))){
                txtPass.setError("Password Conflict");
                requestFocus(txtPass.getEditText());
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Password Conflict!");
                alertDialogBuilder
                        .setMessage(Html.fromHtml("Password has already been used for <b>Account</b>"))
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Clearing both fields on OK makes the user type the
                                        // password and its confirmation again.
                                        txtPass.getEditText().setText("");
                                        txtConPass.getEditText().setText("");
                                        dialog.dismiss();
                                    }
                                });
                // create alert dialog
                alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            }
            else if(from.equals("verify") && txtPass.getEditText().getText().toString().equals(SignUp.GetPreferences("PASSW",SecretLevelPass.this))){
                txtPass.setError("Password Conflict");
                requestFocus(txtPass.getEditText());
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Password Conflict!");
                alertDialogBuilder
                        .setMessage(Html.fromHtml("Password has already been used for <b>Account</b>"))
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        txtPass.getEditText().setText("");
                                        txtConPass.getEditText().setText("");
                                        dialog.dismiss();
                                    }
                                });
                // create alert dialog
                alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            }
            else {
                // Disabling the error clears both the message and the space it reserved under the
                // field.
                txtPass.setErrorEnabled(false);
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Compares the trimmed confirmation with the trimmed password, so "abc12 " and "abc12" count
     * as a match; an empty confirmation is reported before any mismatch.
     */
    private boolean validateConfirmPassword() {
        boolean valid=false;
        String conpass = txtConPass.getEditText().getText().toString().trim();
        if (conpass.isEmpty()) {
            txtConPass.setError("Enter Password");
            requestFocus(txtConPass.getEditText());
        }
        else if(!conpass.equals(txtPass.getEditText().getText().toString().trim())){
            txtConPass.setError("Passwords Does Not Match");
            requestFocus(txtConPass.getEditText());
        }
        else {
            txtConPass.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    /**
     * The soft keyboard is forced visible only when the view actually accepted focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs the password update off the UI thread. It is started with no arguments, and its String
     * result is the shared status field rather than anything parsed into a list.
     */
    public class ChangeMe extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new non-cancelable dialog is built on each run, blocking further input until
            // onPostExecute dismisses it.
            pdialog = new ProgressDialog(SecretLevelPass.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Please Wait...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }
        @Override
        protected String doInBackground(String... params) {
            String finalUrl = StaticValues.SERVICE_URL
                    + "/ChangePassword";
            UpdatePasswordXML parseData = new UpdatePasswordXML(finalUrl);
            // parse performs both the HTTP POST and the XML reading; as a side effect it sets
            // value and users.
            parsedList = parseData.parse();
            // Returns the status left in the outer field by updateMe and parse.
            return value;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            pdialog.dismiss();

            // A null result means no status was set. This happens, for example, when the reply had
            // no Updated tag, or when a failure was caught without setting value. Both cases are
            // reported as a connection failure.
            if (result == null || result.equalsIgnoreCase("error")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        SecretLevelPass.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder
                        .setMessage("Failed to make connection to server.")
                        .setCancelable(false)
                        .setPositiveButton("Try Again",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                    }
                                });
                // create alert dialog
                alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            }
            else if(result.equalsIgnoreCase("timeout")){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        SecretLevelPass.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder
                        .setMessage("Connection Timeout!")
                        .setCancelable(false)
                        .setPositiveButton("Try Again",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                        // Try Again checks the network again and starts a fresh
                                        // ChangeMe, because an AsyncTask instance can be executed
                                        // only once.
                                        if (StaticValues.isNetworkAvailable(SecretLevelPass.this)) {
                                            new ChangeMe().execute();
                                        } else {
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                                    SecretLevelPass.this, R.style.AppTheme_Dark_Dialog);
                                            alertDialogBuilder.setTitle("Network Problem!");
                                            alertDialogBuilder
                                                    .setMessage("Check your Internet Connection.")
                                                    .setCancelable(false)
                                                    .setPositiveButton("OK",
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(
                                                                        DialogInterface dialog, int id) {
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
                // create alert dialog
                alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            }
            else {
                    // Any other result, such as "valid", is treated as success.
                    Toast.makeText(getApplicationContext(),"Secret Level created.",Toast.LENGTH_SHORT).show();

                // From "nav", NEW_TASK together with CLEAR_TASK starts SignIn as the only activity
                // in a new task. Other sources just finish and open SignIn on top of the existing
                // stack.
                if(from.equals("nav")){
                    finish();
                    Intent intent = new Intent(getApplicationContext(), SignIn.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else {
                    finish();
                    Intent in = new Intent(getApplicationContext(), SignIn.class);
                    startActivity(in);
                }
           }

        }


    }


    /**
     * Sends the change-password request and reads the XML reply. It writes the activity's value
     * and users fields rather than returning its findings.
     */
    public class UpdatePasswordXML {

        /**
         * UserId is used both as the form field name in the request and as the reply tag holding
         * the user id.
         */
        public static final String TAG_USER = "UserId", TAG_VALID = "Updated",
                TAG_START = "StartElement";
        private XmlPullParserFactory factory;
        private XmlPullParser parser;
        private String tagName, urlString, text;
        private InputStream urlStream;

        public UpdatePasswordXML(String urlString) {
            this.urlString = urlString;
        }

        /**
         * POSTs a form-encoded body and returns the response stream. On a socket timeout or a
         * FileNotFoundException it returns null, and other IOExceptions propagate to parse.
         */
        public InputStream updateMe(String urlString) throws IOException {
            URL url;
            HttpURLConnection conn = null;
            InputStream inputStream = null;

            try {
                url = new URL(urlString);
                // setFollowRedirects is static, so it turns off automatic redirects for every
                // HttpURLConnection created later in the process, not only this one.
                HttpURLConnection.setFollowRedirects(false);
                conn = (HttpURLConnection) url.openConnection();


                conn.setRequestMethod("POST");
                // Reading may wait 10 s and connecting 15 s; if either expires, a
                // SocketTimeoutException is thrown and caught below.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The user id comes from the USERID preference stored through SignUp. Only
                // Password3 carries the typed password; the other password and hint fields are
                // sent as empty strings.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter(TAG_USER, SignUp.GetPreferences("USERID",SecretLevelPass.this))
                        .appendQueryParameter("Password1","")
                        .appendQueryParameter("Hint1","")
                        .appendQueryParameter("Password2","")
                        .appendQueryParameter("Hint2","")
                        .appendQueryParameter("Password3",txtPass.getEditText().getText().toString().trim())
                        .appendQueryParameter("Hint3","");

                Log.i("VALUE",SignUp.GetPreferences("USERID",SecretLevelPass.this));

                // getEncodedQuery yields URL-encoded pairs joined by & with no leading ?, which is
                // the layout of a form-encoded request body.
                String query = builder.build().getEncodedQuery();

                // The body has to be written and closed before getResponseCode, which sends the
                // request and waits for the status.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter (new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                int serverResponseCode = conn.getResponseCode();
                // A 5xx status records "error" here. getInputStream then normally throws for such
                // a status, and that IOException propagates to parse, so the stored status
                // survives.
                if (serverResponseCode >= 500) {
                    value = "error";
                }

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
         * Creates a namespace-aware pull parser over the response stream and walks events until
         * END_DOCUMENT, updating value and users as tags close. Parser, I/O, state and argument
         * exceptions are printed and swallowed, so the caller relies on value alone.
         */
        public List<User> parse() {
            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();

                urlStream = updateMe(urlString);

                // A null encoding lets the parser work out the character set from the XML
                // declaration or its default.
                parser.setInput(urlStream, null);

                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // getName returns null for TEXT events; tagName is only used in the START_TAG
                    // and END_TAG cases, where it is set.
                    tagName = parser.getName();

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (tagName.equalsIgnoreCase(TAG_START)) {
                                users = new User();
                            }
                            break;

                        case XmlPullParser.TEXT:
                            // Only the most recent text node is kept, so a closing tag sees the
                            // text just before it: <UserId>42</UserId> leads to setId("42").
                            text = parser.getText();
                            break;

                        case XmlPullParser.END_TAG:

                            if (tagName.equalsIgnoreCase(TAG_VALID)) {
                                // The closing Updated tag is the only success signal; the text it
                                // contains is ignored.
                                value = "valid";
                            } else if (tagName.equalsIgnoreCase(TAG_USER)) {
                                users.setId(text);
                            }

                            break;

                        default:
                            break;
                    }
                    eventType = parser.next();

                }
                urlStream.close();

            } catch (XmlPullParserException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            } catch (IllegalStateException se) {
                se.printStackTrace();

            } catch (IllegalArgumentException ie) {
                ie.printStackTrace();

            }

            return parsedList;
        }

    }
}
