/*
 * Lists the signed-in user's items on a search screen. Each time the activity resumes, GetItems
 * posts the user id and level to the GetItemList service on a background thread. GetItemList
 * parses the XML reply into ItemServerDetails, and onPostExecute copies them into arrayListItems.
 * filterItems rebuilds arrayListShown from the search box after each fetch and after each edit.
 * The field value carries the request status from getItems and parse to onPostExecute, which picks
 * a retry dialog, a toast or a list update from it.
 */
package telbetec.cloudvault;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import telbetec.cloudvault.Adapter.ItemsListAdapter;
import telbetec.cloudvault.POJO.ItemServerDetails;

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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The signed-in user's items of the signed-in level, narrowed by a search text on the title. The
 * list is fetched again each time the screen comes back, so edits and deletions show.
 */
public class ItemsList extends AppCompatActivity {

    /**
     * Shown from onPreExecute until onPostExecute and not cancelable by back or outside taps, so
     * the screen is blocked while a fetch runs.
     */
    ProgressDialog pdialog;
    /**
     * Holds the most recent network or retry dialog; each new dialog replaces the reference.
     */
    AlertDialog alertDialog;
    EditText etSearch;
    ListView lvItems;
    ItemsListAdapter adapter;
    // Every item fetched, and the ones whose title holds the search text (the adapter's list).
    ArrayList<ItemServerDetails> arrayListItems = new ArrayList<>();
    /**
     * filterItems clears and refills this same instance rather than replacing it, because it is
     * the one handed to the adapter in onCreate.
     */
    ArrayList<ItemServerDetails> arrayListShown = new ArrayList<>();
    // Status of the last request ("error", "timeout", "invalid", "valid")
    String value;

    /**
     * Only wires views and listeners; the first fetch happens in onResume, which runs after
     * onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Search");
        }

        etSearch = (EditText) findViewById(R.id.edit_search);
        lvItems = (ListView) findViewById(R.id.list_items);

        // The adapter starts over an empty list, and rows appear only after the first fetch
        // reaches filterItems.
        adapter = new ItemsListAdapter(this, arrayListShown);
        lvItems.setAdapter(adapter);

        // Only afterTextChanged does work, so each keystroke re-scans every fetched item against
        // the new text.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filterItems();
            }
        });

        // position indexes the filtered list the adapter shows, not arrayListItems, so the tapped
        // row maps to the item seen there.
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItemServerDetails isd = adapter.getItem(position);
                Intent in = new Intent(getApplicationContext(), ItemsListDetails.class);
                // The details screen gets only the id, title and description; the dates and counts
                // are not passed.
                in.putExtra("ITEMID", isd.getItem_ID());
                in.putExtra("TITLE", isd.getTitle());
                in.putExtra("DESC", isd.getDescription());
                startActivity(in);
            }
        });
    }

    /**
     * Refetching here also covers returning from ItemsListDetails, so the list reflects whatever
     * changed there.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadItems();
    }

    /**
     * Starts a fetch only when StaticValues reports a network. Otherwise it shows a dismiss-only
     * dialog and leaves both lists untouched, so earlier results stay visible.
     */
    private void loadItems() {
        if (StaticValues.isNetworkAvailable(ItemsList.this)) {
            new GetItems().execute();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemsList.this, R.style.AppTheme_Dark_Dialog);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the items whose title contains the search text, ignoring case.
     */
    private void filterItems() {
        // Example: "  TAX " becomes "tax", which matches the title "My Tax Papers". Empty text
        // matches every non-null title.
        String search = etSearch.getText().toString().trim().toLowerCase();
        arrayListShown.clear();
        for (ItemServerDetails isd : arrayListItems) {
            // Items with a null title are left out for every search text, including an empty one.
            if (isd.getTitle() != null && isd.getTitle().toLowerCase().contains(search)) {
                arrayListShown.add(isd);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches the items off the main thread, then lists them or shows a message for the status.
     */
    public class GetItems extends AsyncTask<String, Void, String> {
        /**
         * Set by doInBackground and read by onPostExecute, which the framework runs afterwards on
         * the main thread.
         */
        ArrayList<ItemServerDetails> items;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdialog = new ProgressDialog(ItemsList.this, R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Loading Items...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Cleared first so a status from an earlier request cannot carry over; getItems and
            // parse then set it.
            value = null;
            String finalUrl = StaticValues.SERVICE_URL + "/GetItemList";
            GetItemList parseData = new GetItemList(finalUrl);
            items = parseData.parse();
            return value;
        }

        /**
         * Maps the status to the UI: "error" or empty brings a retry dialog, "timeout" brings a
         * retry dialog with its own message, "invalid" empties the list, and "valid" replaces it.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pdialog.dismiss();
            // No status recorded means the connection failed
            if (s == null) {
                s = "";
            }
            // Empty covers the case where no step recorded anything, for example a failure that
            // only printed a stack trace.
            if (s.equalsIgnoreCase("error") || s.equalsIgnoreCase("")) {
                showRetry("Failed to make connection to server.");
            } else if (s.equalsIgnoreCase("timeout")) {
                showRetry("Connection Timeout!");
            } else if (s.equalsIgnoreCase("invalid")) {
                // Clearing makes items from an earlier fetch disappear when the server now reports
                // none.
                arrayListItems.clear();
                filterItems();
                Toast.makeText(getApplicationContext(), "No Items Available", Toast.LENGTH_SHORT).show();
            } else if (s.equalsIgnoreCase("valid")) {
                // Replaces the whole fetched list, then filterItems reapplies the current search
                // text, so a search typed before the reload still applies.
                arrayListItems.clear();
                arrayListItems.addAll(items);
                filterItems();
            }
        }
    }

    /**
     * Try Again goes back through loadItems, so a lost network brings the network dialog instead
     * of a new request.
     */
    private void showRetry(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemsList.this, R.style.AppTheme_Dark_Dialog);
        alertDialogBuilder.setTitle("Server Error!");
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Try Again",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                loadItems();
                            }
                        });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Posts the user id and the signed-in level to GetItemList and reads one ItemServerDetails per
     * Item element.
     */
    public class GetItemList {

        /**
         * Parser state lives in fields because it is carried across iterations of the loop in
         * parse.
         */
        private String urlString;
        private XmlPullParserFactory factory;
        private XmlPullParser parser;
        private InputStream urlStream;
        /**
         * Text of the most recent TEXT event, read when the enclosing element closes.
         */
        private String text;
        private String tagName;
        /**
         * The item being filled; replaced at each opening Item tag.
         */
        private ItemServerDetails isd;

        /**
         * Tag names are compared ignoring case, so "ITEMID" also matches TAG_ITEM_ID.
         */
        public static final String TAG_ITEM = "Item";
        public static final String TAG_ITEM_ID = "ItemId";
        public static final String TAG_TITLE = "Title";
        public static final String TAG_DESC = "Description";
        public static final String TAG_CREATED = "CreatedDate";
        public static final String TAG_UPDATED = "UpdatedDate";
        public static final String TAG_IMAGE_COUNT = "ImageCount";
        public static final String TAG_AUDIO_COUNT = "AudioCount";
        public static final String TAG_VIDEO_COUNT = "VideoCount";
        public static final String TAG_DOC_COUNT = "DocCount";
        /**
         * An element with this name closing sets the status to "invalid".
         */
        public static final String TAG_NO_DATA = "NoData";

        public GetItemList(String url) {
            urlString = url;
        }

        /**
         * Sends the POST and returns the reply stream. It returns null after a timeout or a
         * FileNotFoundException, and lets other IOExceptions pass to parse.
         */
        public InputStream getItems(String url) throws IOException {
            InputStream is = null;
            try {
                URL new_url = new URL(url);
                // This is a static setting, so it turns off redirect following for every
                // HttpURLConnection in the process, not just this one.
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection conn = (HttpURLConnection) new_url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Form-encodes the body from the stored preferences, for example
                // UserId=12&Level=3, with values percent-escaped by the builder.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("UserId", SignIn.GetPreferences("ID", ItemsList.this))
                        .appendQueryParameter("Level", SignIn.GetPreferences("ACCESS", ItemsList.this));
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                // Blocks until the server answers with a status line.
                int serverResponseCode = conn.getResponseCode();

                // For such codes getInputStream throws an IOException, which getItems does not
                // catch, so parse ends and "error" stands.
                if (serverResponseCode >= 500) {
                    value = "error";
                }

                is = conn.getInputStream();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // Either a connect or a read timeout lands here; the method returns null with the
                // status "timeout".
                value = "timeout";
            } catch (FileNotFoundException e) {
                // HttpURLConnection throws this for 404 and 410 replies; the method returns null
                // with no status recorded here.
                e.printStackTrace();
            }
            return is;
        }

        /**
         * Pulls events until the end of the document, building one ItemServerDetails per Item and
         * setting the status as elements close.
         */
        public ArrayList<ItemServerDetails> parse() {
            ArrayList<ItemServerDetails> items = new ArrayList<>();
            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                urlStream = getItems(urlString);
                // A null encoding lets the parser work it out from the stream or the XML
                // declaration.
                parser.setInput(urlStream, null);
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    // getName is null for TEXT events, but it is read only on the START_TAG and
                    // END_TAG branches.
                    tagName = parser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            // Resetting on each opening tag makes an empty element such as
                            // <Title></Title> give "" instead of the previous element's text.
                            text = "";
                            if (tagName.equalsIgnoreCase(TAG_ITEM)) {
                                isd = new ItemServerDetails();
                            }
                            break;
                        case XmlPullParser.TEXT:
                            text = parser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            // Each child element's closing tag copies the buffered text into the
                            // current item.
                            if (tagName.equalsIgnoreCase(TAG_ITEM_ID)) {
                                isd.setItem_ID(text);
                            } else if (tagName.equalsIgnoreCase(TAG_TITLE)) {
                                isd.setTitle(text);
                            } else if (tagName.equalsIgnoreCase(TAG_DESC)) {
                                isd.setDescription(text);
                            } else if (tagName.equalsIgnoreCase(TAG_CREATED)) {
                                isd.setCreated_Date(text);
                            } else if (tagName.equalsIgnoreCase(TAG_UPDATED)) {
                                isd.setUpdated_Date(text);
                            } else if (tagName.equalsIgnoreCase(TAG_IMAGE_COUNT)) {
                                isd.setImage_Count(text);
                            } else if (tagName.equalsIgnoreCase(TAG_AUDIO_COUNT)) {
                                isd.setAudio_Count(text);
                            } else if (tagName.equalsIgnoreCase(TAG_VIDEO_COUNT)) {
                                isd.setVideo_Count(text);
                            } else if (tagName.equalsIgnoreCase(TAG_DOC_COUNT)) {
                                isd.setDoc_Count(text);
                            } else if (tagName.equalsIgnoreCase(TAG_ITEM)) {
                                // Added only when the Item closes, so a reply with three complete
                                // Items yields three entries and the status "valid".
                                items.add(isd);
                                value = "valid";
                            } else if (tagName.equalsIgnoreCase(TAG_NO_DATA)) {
                                // If both Item and NoData appear, whichever closes last decides
                                // the status.
                                value = "invalid";
                            }
                            break;
                        default:
                            break;
                    }
                    event = parser.next();
                }
            } catch (XmlPullParserException e) {
                // Any parse or read failure ends the loop; the items completed so far are returned
                // with whatever status was already set.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return items;
        }
    }
}
