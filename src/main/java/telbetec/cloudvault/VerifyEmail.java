/*
 * Lets a user enter the email verification code and posts it, together with their user id, to the
 * service's VerifyUser endpoint, then acts on the reply. The LOGIN extra picks the flow. In the
 * login flow Skip is hidden and a verified code just closes the screen. In the register flow,
 * Skip, back and a verified code each close this screen and open SecretLevelPass with FROM set to
 * verify. The Verify button runs VerifyEmailCode only when a connected network exists. Its
 * background step uses EmailVerifyXML to send the request and pull-parse the XML reply, and the
 * outcome travels through the shared field value as validcode, invalidcode or null.
 */
package telbetec.cloudvault;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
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

public class VerifyEmail extends AppCompatActivity {

    Button btnVerify;
    /**
     * The LOGIN extra, read in onCreate and compared again on verify and on back. onCreate calls
     * equals on it, so the extra must be present.
     */
    String frm;
    String sentTo;
    Intent in;
    TextView txtSkip, txtSent;
    /**
     * value carries the parse outcome from EmailVerifyXML to onPostExecute; verification receives
     * the same string as parse's return value.
     */
    String verification, value;
    /**
     * Created in onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog pdialog;
    AlertDialog alertDialog;
    TextInputLayout txtCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Email Verification");
        }

        txtCode = (TextInputLayout) findViewById(R.id.text_email_verify_code);
        txtSent = (TextView) findViewById(R.id.sent_to);

        btnVerify = (Button) findViewById(R.id.btn_Verify);
        txtSkip = (TextView) findViewById(R.id.txt_Skip);

        in = getIntent();
        frm = in.getStringExtra("LOGIN");

        //If user logged in through Login Screen
        if (frm.equals("login")) {
            txtSkip.setVisibility(View.GONE);
            // The address sits between b tags, and Html.fromHtml renders it bold.
            sentTo = "Verification code has been sent to " + "<b>" + in.getStringExtra("Email") + "</b>";
            txtSent.setText(Html.fromHtml(sentTo));
        }

        //If user came from the Sign Up flow
        if (frm.equals("register")) {
            // Both known flows show the same text; any other LOGIN value sets no text and leaves
            // Skip as the layout defines it.
            txtSkip.setVisibility(View.VISIBLE);
            sentTo = "Verification code has been sent to " + "<b>" + in.getStringExtra("Email") + "</b>";
            txtSent.setText(Html.fromHtml(sentTo));
        }

        //Button Verify Click Action
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only a connected active network is checked; whether the service can be reached
                // is found out by the request itself.
                if (isNetworkAvailable()) {

                    // A new task on each click, since an AsyncTask instance can be executed only
                    // once.
                    new VerifyEmailCode().execute();

                } else {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VerifyEmail.this, R.style.AppTheme_Dark_Dialog);

                    // set title
                    alertDialogBuilder.setTitle("Network Problem!");

                    // set dialog message
                    alertDialogBuilder
                            .setMessage("Check your Internet Connection.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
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

        //Skip Text Click Action
        txtSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // finish is called first, so this screen leaves the back stack before
                // SecretLevelPass opens.
                finish();
                Intent in = new Intent(getApplicationContext(), SecretLevelPass.class);
                in.putExtra("FROM", "verify");
                startActivity(in);

            }
        });

    }

    //Check Network Connectivity
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, and that counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //Verfiying Email with Code
    public class VerifyEmailCode extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Progress Dialog - Show
            pdialog = new ProgressDialog(VerifyEmail.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Verifying Email...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();

        }

        @Override
        protected String doInBackground(String... params) {
            // parse() stores its outcome in the outer field value, and that field is what reaches
            // onPostExecute. It is cleared first, so a response without a closing Valid or Invalid
            // tag, or no response at all, leaves it null.
            value = null;
            // The code is posted to StaticValues.SERVICE_URL followed by /VerifyUser.
            final String FINAL_URL = StaticValues.SERVICE_URL + "/VerifyUser";
            EmailVerifyXML parseData = new EmailVerifyXML(FINAL_URL);
            verification = parseData.parse();
            return value;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Dismissed before the routing below, since some branches finish the activity.
            pdialog.dismiss();

            // Calling equals on the constant handles a null result: a failed request or a reply
            // with neither tag falls through to Server Error.
            if ("validcode".equals(result)) {

                //If user logged in through Login Screen
                if (frm.equals("login")) {

                    finish();

                    Toast.makeText(getApplicationContext(), "Email Verified Successfully", Toast.LENGTH_SHORT).show();
                }

                // If user logged in through after Sign Up screen
                else {
                    // Any flow other than "login" continues to SecretLevelPass, the same target as
                    // Skip and back in the sign-up flow.
                    finish();
                    Intent in = new Intent(getApplicationContext(), SecretLevelPass.class);
                    in.putExtra("FROM", "verify");
                    startActivity(in);


                    Toast.makeText(getApplicationContext(), "Email Verified Successfully", Toast.LENGTH_SHORT).show();
                }

            } else if ("invalidcode".equals(result)) {
                // The error shows on the code field, and the screen stays open for another try.
                txtCode.setError("Enter Valid Code");
            } else {

                Toast.makeText(getApplicationContext(), "Server Error", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Holds the endpoint URL; signMeUp performs the POST and parse reads its reply. As an inner
     * class it reads the enclosing activity's code field and preferences, and writes its outcome
     * to the activity's value field.
     */
    public class EmailVerifyXML {

        private XmlPullParserFactory factory;
        private XmlPullParser parser;
        private InputStream urlStream;
        private String urlString;
        private String tagName;
        private String text;

        /**
         * Only TAG_VALID and TAG_INVALID affect the result; a matching StartElement start tag does
         * nothing.
         */
        public static final String TAG_NAME = "StartElement";
        public static final String TAG_VALID = "Valid";
        public static final String TAG_INVALID = "Invalid";

        public EmailVerifyXML(String urlString) {

            this.urlString = urlString;

        }

        /**
         * POSTs UserId and EmailVCode as a form-encoded body and returns the response stream. A
         * socket timeout is caught here and yields null; other IOExceptions go to the caller.
         */
        public InputStream signMeUp(String urlString) throws IOException {

            InputStream urlStream = null;

            try {

                URL url = new URL(urlString);

                // setFollowRedirects is static, so this turns off redirect following for every
                // HttpURLConnection created afterwards in the process, not only this one.
                HttpURLConnection.setFollowRedirects(false);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // A read that stalls for 10 s, or a connect that takes over 15 s, ends in
                // SocketTimeoutException.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder();

                //Use the sign-up user id if stored, otherwise the sign-in id
                if (SignUp.GetPreferences("USERID", VerifyEmail.this) == null) {
                    // Both branches send the trimmed text of the code field; only where UserId
                    // comes from differs.
                    builder.appendQueryParameter("UserId", SignIn.GetPreferences("ID", VerifyEmail.this));
                    builder.appendQueryParameter("EmailVCode", txtCode.getEditText().getText().toString().trim());

                } else {
                    builder.appendQueryParameter("UserId", SignUp.GetPreferences("USERID", VerifyEmail.this));
                    builder.appendQueryParameter("EmailVCode", txtCode.getEditText().getText().toString().trim());
                }

                // Gives the percent-encoded form body, for example UserId=7&EmailVCode=4821 for
                // user 7 and code 4821.
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // Writing to getOutputStream has already opened the connection, so the connect
                // call below does nothing more.
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                // For an HTTP error status this throws an IOException, which parse catches and
                // prints.
                urlStream = conn.getInputStream();


            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            }

            return urlStream;

        }

        /**
         * Walks the reply event by event, and the last closing Valid or Invalid tag, matched
         * ignoring case, decides value. A parse or I/O error is printed, and whatever value held
         * by then is returned.
         */
        public String parse() {
            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);

                parser = factory.newPullParser();

                //Parse data from XML
                urlStream = signMeUp(urlString);
                parser.setInput(urlStream, null);
                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // getName is null for text events; tagName is only compared under START_TAG
                    // and END_TAG, where it is set.
                    tagName = parser.getName();

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (tagName.equalsIgnoreCase(TAG_NAME)) {

                                //EMPTY
                            }
                            break;

                        case XmlPullParser.TEXT:

                            text = parser.getText();
                            break;

                        case XmlPullParser.END_TAG:


                            if (tagName.equalsIgnoreCase(TAG_VALID)) {
                                // For example, a reply of <Result><Valid/></Result> gives
                                // validcode, because an empty element still reports an END_TAG.
                                value = "validcode";
                            } else if (tagName.equalsIgnoreCase(TAG_INVALID)) {
                                value = "invalidcode";
                            }
                            break;
                    }
                    eventType = parser.next();
                }
                // Reached only when parsing gets to the end of the document; an exception skips
                // the close.
                urlStream.close();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                // setInput rejects the null stream signMeUp returns on a timeout.
                e.printStackTrace();
            }


            return value;
        }

    }

    //Back Press Action
    @Override
    public void onBackPressed() {

        // In the login flow, where Skip is hidden, back only closes this screen and returns to
        // SignIn. In the sign-up flow it behaves like Skip: SecretLevelPass opens.
        finish();
        if (frm.equals("login")) {
            return;
        }

        Intent in = new Intent(getApplicationContext(), SecretLevelPass.class);
        in.putExtra("FROM", "verify");
        startActivity(in);

    }

}
