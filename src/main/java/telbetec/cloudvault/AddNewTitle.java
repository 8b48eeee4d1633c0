/*
 * Lets the user change an existing item's title and description and save the change to the web
 * service. The Update button requires a non-blank title and a network, then runs UpdateItem.
 * UpdateItem's background step has UpdateItemXML post the trimmed fields with the current time and
 * scan the XML reply. The shared field value carries the outcome between them: UpdateItemXML sets
 * it to error, timeout or valid, and onPostExecute uses it to choose between the toast and return
 * or the error dialog.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Edits the title and description (extras TITLES, DESCS) of item ItemsListDetails.ItemID. On
 * success it goes back to ItemsList, which fetches the items again.
 */
public class AddNewTitle extends AppCompatActivity {

    ProgressDialog pdialog;
    AlertDialog alertDialog;
    TextInputLayout etTitle, etDesc;
    Button btnUpdate;
    // Status of the last request ("error", "timeout", "valid")
    String value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_title);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Edit");
        }

        etTitle = (TextInputLayout) findViewById(R.id.input_title);
        etDesc = (TextInputLayout) findViewById(R.id.input_desc);
        btnUpdate = (Button) findViewById(R.id.btn_update);

        // The current values arrive as extras and are shown for editing; a missing extra leaves
        // the field empty.
        etTitle.getEditText().setText(getIntent().getStringExtra("TITLES"));
        etDesc.getEditText().setText(getIntent().getStringExtra("DESCS"));

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank title stops here with the error shown on the field, and no request is
                // sent.
                if (!validateTitle()) {
                    return;
                }
                if (StaticValues.isNetworkAvailable(AddNewTitle.this)) {
                    new UpdateItem().execute();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddNewTitle.this, R.style.AppTheme_Dark_Dialog);
                    alertDialogBuilder.setTitle("Network Problem!");
                    alertDialogBuilder.setMessage("Check your Internet Connection.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });
    }

    private boolean validateTitle() {
        // The title is trimmed first, so a title made only of spaces counts as empty.
        if (etTitle.getEditText().getText().toString().trim().isEmpty()) {
            etTitle.setError("Enter Title");
            etTitle.getEditText().requestFocus();
            return false;
        } else {
            // Turning the error off removes a message left from an earlier failed attempt.
            etTitle.setErrorEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts Update_Item off the main thread; on success returns to the refreshed ItemsList.
     */
    public class UpdateItem extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdialog = new ProgressDialog(AddNewTitle.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Updating...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Resets the shared status so the result of an earlier attempt cannot carry into this
            // one.
            value = null;
            String finalUrl = StaticValues.SERVICE_URL + "/Update_Item";
            UpdateItemXML parseData = new UpdateItemXML(finalUrl);
            return parseData.parse();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pdialog.dismiss();
            // No status recorded means the connection failed
            if (s == null) {
                s = "";
            }
            if (s.equalsIgnoreCase("valid")) {
                Toast.makeText(getApplicationContext(), "Item Updated", Toast.LENGTH_SHORT).show();
                // Closes ItemsListDetails too, whose title and description are now old.
                Intent in = new Intent(getApplicationContext(), ItemsList.class);
                in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(in);
                finish();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddNewTitle.this, R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder
                        .setMessage(s.equalsIgnoreCase("timeout") ? "Connection Timeout!" : "Failed to make connection to server.")
                        .setCancelable(false)
                        .setPositiveButton("Try Again",
                                new DialogInterface.OnClickListener() {
                                    // Try Again only closes the dialog; the user presses Update
                                    // again to resend.
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Posts the new title and description of the item and reads the reply; Updated means success.
     */
    public class UpdateItemXML {

        private String urlString;
        private XmlPullParserFactory factory;
        private XmlPullParser parser;
        private InputStream urlStream;
        private String tagName;

        /**
         * The reply element whose end tag marks a successful update.
         */
        public static final String TAG_UPDATED = "Updated";

        public UpdateItemXML(String url) {
            urlString = url;
        }

        /**
         * Opens the POST and returns the reply stream, or null after a timeout or a
         * FileNotFoundException. value records a timeout or a 5xx code for parse to return.
         */
        public InputStream updateItem(String url) throws IOException {
            InputStream is = null;
            try {
                URL new_url = new URL(url);
                // setFollowRedirects is a static setting, so it applies to every HttpURLConnection
                // the process opens afterwards, not just this one.
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection conn = (HttpURLConnection) new_url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The same date format as Reminder's AddedDateTime.
                String datetime = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US)
                        .format(Calendar.getInstance().getTime());
                // All five fields are sent form-encoded in the POST body. The item id comes from
                // the static ItemsListDetails.ItemID, not from an extra.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("UserId", SignIn.GetPreferences("ID", AddNewTitle.this))
                        .appendQueryParameter("ItemId", ItemsListDetails.ItemID)
                        .appendQueryParameter("Title", etTitle.getEditText().getText().toString().trim())
                        .appendQueryParameter("Description", etDesc.getEditText().getText().toString().trim())
                        .appendQueryParameter("UpdatedDateTime", datetime);
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                // The connection is already open once getOutputStream has been called, so
                // connect() here has no further effect.
                conn.connect();
                int serverResponseCode = conn.getResponseCode();

                // For a 5xx code, getInputStream throws an IOException that is not caught here and
                // reaches parse, so value is left at "error".
                if (serverResponseCode >= 500) {
                    value = "error";
                }

                is = conn.getInputStream();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // parse only ever changes value to "valid", so a timeout recorded here stays the
                // result unless an Updated tag is read.
                value = "timeout";
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return is;
        }

        /**
         * Scans the whole reply for an Updated end tag and returns value. A parse or I/O failure
         * is caught and also returns value, which is null unless updateItem recorded an error or a
         * timeout.
         */
        public String parse() {
            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                urlStream = updateItem(urlString);
                parser.setInput(urlStream, null);
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    tagName = parser.getName();
                    // The event type is tested first, so the name is only compared on end tags.
                    // Text events have a null name and would otherwise throw a
                    // NullPointerException.
                    if (event == XmlPullParser.END_TAG && tagName.equalsIgnoreCase(TAG_UPDATED)) {
                        value = "valid";
                    }
                    event = parser.next();
                }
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
}
