/*
 * Shows two buttons: search opens ItemsList at once, while add first fetches the user's storage
 * figures from the server and opens AddNew only after they arrive. The fetch runs in the
 * GetStorage AsyncTask, whose doInBackground drives GetStorageDetails: postForm POSTs the
 * signed-in user's ID, read from preferences, and parse walks the XML reply with a pull parser.
 * Results travel through fragment fields rather than return values: parse fills storageDetails and
 * sets the status string value, and onPostExecute reads that status to choose an error dialog, a
 * retry dialog or success. On success the eight figures are written to default shared preferences
 * under fixed keys, which GetStoragePreferences reads back.
 */
package telbetec.cloudvault.NavFragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import telbetec.cloudvault.AddNew;
import telbetec.cloudvault.ItemsList;
import telbetec.cloudvault.POJO.StorageDetails;
import telbetec.cloudvault.R;
import telbetec.cloudvault.SignIn;
import telbetec.cloudvault.StaticValues;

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

public class AddSearchFragment extends Fragment {

    /**
     * Inflated layout; its context also starts ItemsList and AddNew.
     */
    View root;
    ImageButton ibAdd,ibSearch;
    AlertDialog alertDialog;
    StorageDetails storageDetails;
    /**
     * Assigned from parse(), which returns this same field, so nothing here builds a list.
     */
    List<StorageDetails> parsedList;
    /**
     * Status shared between the background parse and onPostExecute: "error", "timeout", "valid" or
     * null when no step set one.
     */
    String value;

    /**
     * Intermediate numbers used only in onPostExecute, between parsing the record's strings and
     * saving them back as strings.
     */
    long imgTotal,audioTotal,videoTotal,docTotal,imgAvail,audioAvail,videoAvail,docAvail;

    /**
     * A new dialog is made for each task in onPreExecute and closed in onPostExecute.
     */
    ProgressDialog pdialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root =inflater.inflate(R.layout.activity_add_search_fragment,container,false);

        ibAdd=(ImageButton)root.findViewById(R.id.Add_Item);
        ibSearch=(ImageButton)root.findViewById(R.id.Search_Item);

        ibAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked before launching; offline, only a dismiss-only dialog
                // appears and no request is sent.
                if(StaticValues.isNetworkAvailable(getActivity())) {
                    new GetStorage().execute();
                }else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),R.style.AppTheme_Dark_Dialog);
                    alertDialogBuilder.setTitle("Network Problem!");
                    alertDialogBuilder
                            .setMessage("Check your Internet Connection.")
                            .setCancelable(true)
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });

        ibSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search needs no server call here, so it skips the network check.
                Intent in = new Intent(root.getContext(),ItemsList.class);
                startActivity(in);
            }
        });


        return root;
    }


    /**
     * Fetches the storage details in the background and opens AddNew on success
     */
    public class GetStorage extends AsyncTask<String,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground; back and outside touches cannot cancel
            // it, so only onPostExecute closes it.
            pdialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Please Wait...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The params are not read; execute() is called with none.
            String url= StaticValues.SERVICE_URL+"/GetStorage_Details";
            GetStorageDetails parseData=new GetStorageDetails(url);
            // The parsed record lands in the storageDetails field. The returned status is the
            // value field, which postForm and parse set as side effects: "error", "timeout" or
            // "valid". It is cleared first, so a failed fetch never reuses an earlier "valid".
            value = null;
            parsedList=parseData.parse();
            return value;
        }

        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);
            pdialog.dismiss();
            // A fragment left while the request ran has no activity any more; the result is dropped.
            if (getActivity() == null) {
                return;
            }
            // Null means no step recorded a status, for example a reply in which no ImageTotal tag
            // closed inside a StartElement. This branch's button only dismisses, unlike the
            // timeout branch, which fetches again.
            if (value == null || value.equalsIgnoreCase("error") || value.equals("") || value.isEmpty()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder
                        .setMessage("Failed to make connection to server.")
                        .setCancelable(false)
                        .setPositiveButton("Try Again",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else if(value.equalsIgnoreCase("timeout")){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),R.style.AppTheme_Dark_Dialog);
                alertDialogBuilder.setTitle("Server Error!");
                alertDialogBuilder
                        .setMessage("Connection Timeout!")
                        .setCancelable(false)
                        .setPositiveButton("Try Again",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                                if(StaticValues.isNetworkAvailable(getActivity())) {
                                    new GetStorage().execute();
                                }else {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),R.style.AppTheme_Dark_Dialog);
                                    alertDialogBuilder.setTitle("Network Problem!");
                                    alertDialogBuilder
                                            .setMessage("Check your Internet Connection.")
                                            .setCancelable(false)
                                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,int id) {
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
                // "valid" is only set while storageDetails holds a record, and parse gives every
                // avail field at least "0". The totals come as the server sent them. Example:
                // ImageTotal text "0500" parses to 500 and is saved as "500".
                imgTotal = Long.parseLong(storageDetails.getTotal_image());
                audioTotal = Long.parseLong(storageDetails.getTotal_audio());
                videoTotal = Long.parseLong(storageDetails.getTotal_video());
                docTotal = Long.parseLong(storageDetails.getTotal_docs());
                imgAvail = Long.parseLong(storageDetails.getAvail_image());
                audioAvail = Long.parseLong(storageDetails.getAvail_audio());
                videoAvail = Long.parseLong(storageDetails.getAvail_video());
                docAvail = Long.parseLong(storageDetails.getAvail_docs());

                // The AVAIL keys hold the values that came from the XML's *Used tags, since parse
                // stores those through the avail setters.
                SaveStoragePreferences("IMGTOTAL", String.valueOf(imgTotal),getActivity());
                SaveStoragePreferences("AUDTOTAL", String.valueOf(audioTotal),getActivity());
                SaveStoragePreferences("VIDTOTAL", String.valueOf(videoTotal),getActivity());
                SaveStoragePreferences("DOCTOTAL", String.valueOf(docTotal),getActivity());
                SaveStoragePreferences("IMGAVAIL", String.valueOf(imgAvail),getActivity());
                SaveStoragePreferences("AUDAVAIL", String.valueOf(audioAvail),getActivity());
                SaveStoragePreferences("VIDAVAIL", String.valueOf(videoAvail),getActivity());
                SaveStoragePreferences("DOCAVAIL", String.valueOf(docAvail),getActivity());

                // AddNew starts only after all eight keys are written; apply updates the in-memory
                // preferences at once, so reads there see the new values.
                Intent in = new Intent(root.getContext(),AddNew.class);
                startActivity(in);
            }
        }
    }

    /**
     * Custom class for Parsing
     */
    public class GetStorageDetails {

        /**
         * StartElement opens a new record; the other names select which field a closing tag fills.
         * Matching ignores case.
         */
        public static final String TAG_START="StartElement";
        public static final String TAG_IMAGE_TOTAL="ImageTotal";
        public static final String TAG_AUDIO_TOTAL="AudioTotal";
        public static final String TAG_VIDEO_TOTAL="VideoTotal";
        public static final String TAG_DOCUMENT_TOTAL="DocumentTotal";
        public static final String TAG_IMAGE_USED="ImageUsed";
        public static final String TAG_AUDIO_USED="AudioUsed";
        public static final String TAG_VIDEO_USED="VideoUsed";
        public static final String TAG_DOCUMENT_USED="DocumentUsed";

        /**
         * tagName and text carry across parser events: text is whatever TEXT event came last
         * before a closing tag.
         */
        private String tagName;
        private String text;
        private String urlString;
        private XmlPullParser parser;
        private XmlPullParserFactory factory;
        private InputStream urlStream;

        public GetStorageDetails(String url){
            urlString=url;
        }

        /**
         * Sends one form field as the POST body; for example an ID "42" gives the body
         * "UserId=42". The connect timeout is 15 s and the read timeout 10 s; a
         * SocketTimeoutException sets "timeout" and returns a null stream.
         */
        public InputStream postForm(String url) throws IOException {

            InputStream in = null;
            HttpURLConnection conn = null;
            try
            {
                URL url1=new URL(url);
                // This setting is static, so it turns off redirects for every HttpURLConnection
                // created afterwards in the process, not only this one.
                HttpURLConnection.setFollowRedirects(false);
                conn = (HttpURLConnection) url1.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("UserId",SignIn.GetPreferences("ID",getActivity()));
                String query = builder.build().getEncodedQuery();
                // getOutputStream already opens the connection, so the body is written before the
                // response code is read.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                int serverResponseCode = conn.getResponseCode();
                // Status 500 and up marks the result as an error; the code then still opens the
                // response stream, and an IOException from that call propagates to parse, which
                // also records "error".
                if(serverResponseCode >= 500) {
                    value = "error";
                }
                in = conn.getInputStream();
            }catch(SocketTimeoutException sc){
                sc.printStackTrace();
                value = "timeout";
            }catch (FileNotFoundException fnf){
                fnf.printStackTrace();
            }
            return in;
        }

        /**
         * Reads the response with a pull parser and fills the storageDetails field. It returns the
         * parsedList field, not the parsed record.
         */
        public List<StorageDetails> parse(){
            // Example reply: <StartElement><ImageTotal>500</ImageTotal></StartElement>. The
            // START_TAG creates the record, TEXT stores "500", and the END_TAG for ImageTotal sets
            // total_image to "500" and value to "valid".
            try {

                factory=XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser=factory.newPullParser();
                urlStream=postForm(urlString);
                // A null encoding lets the parser detect the charset from the stream itself.
                parser.setInput(urlStream, null);
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    // getName returns null for TEXT events, and the name is only compared inside
                    // the tag cases.
                    tagName = parser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if(tagName.equalsIgnoreCase(TAG_START)){
                                // A later StartElement replaces the record, so only the last one
                                // in the reply survives.
                                storageDetails = new StorageDetails();
                            }
                            break;
                        case XmlPullParser.TEXT:
                            // An empty element such as <ImageTotal/> produces no TEXT event, so
                            // its closing tag would store the text of an earlier element.
                            text=parser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            // A closing tag before any StartElement, as in an error document, has
                            // no record to fill.
                            if(storageDetails == null){
                                break;
                            }
                            if(tagName.equalsIgnoreCase(TAG_IMAGE_TOTAL)){
                                storageDetails.setTotal_image(text);
                                // Only ImageTotal marks success; the other tags fill their own
                                // fields and leave the status alone.
                                value = "valid";
                            }
                            if(tagName.equalsIgnoreCase(TAG_AUDIO_TOTAL)){
                                storageDetails.setTotal_audio(text);
                            }
                            if(tagName.equalsIgnoreCase(TAG_VIDEO_TOTAL)){
                                storageDetails.setTotal_video(text);
                            }
                            if(tagName.equalsIgnoreCase(TAG_DOCUMENT_TOTAL)){
                                storageDetails.setTotal_docs(text);
                            }
                            if(tagName.equalsIgnoreCase(TAG_IMAGE_USED)){
                                storageDetails.setAvail_image(text);
                            }
                            if(tagName.equalsIgnoreCase(TAG_AUDIO_USED)){
                                storageDetails.setAvail_audio(text);
                            }
                            if(tagName.equalsIgnoreCase(TAG_VIDEO_USED)){
                                storageDetails.setAvail_video(text);
                            }
                            if(tagName.equalsIgnoreCase(TAG_DOCUMENT_USED)){
                                storageDetails.setAvail_docs(text);
                            }
                            // These run on every closing tag once StartElement has created
                            // storageDetails. Any avail field still missing becomes "0",
                            // so parsing it later cannot hit null.
                            if(storageDetails.getAvail_image()==null){
                                storageDetails.setAvail_image("0");
                            }
                            if(storageDetails.getAvail_audio()==null){
                                storageDetails.setAvail_audio("0");
                            }
                            if(storageDetails.getAvail_video()==null){
                                storageDetails.setAvail_video("0");
                            }
                            if(storageDetails.getAvail_docs()==null){
                                storageDetails.setAvail_docs("0");
                            }
                            break;
                    }
                    event=parser.next();
                }
                urlStream.close();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                value = "error";
            } catch (IOException e) {
                e.printStackTrace();
                value = "error";
            } catch (IllegalStateException e){
                e.printStackTrace();
            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }
            return parsedList;
        }
    }

    /**
     * Helpers for storing values in the default shared preferences
     */
    public static void SaveStoragePreferences(String key, String value, Context context) {
        // apply writes to disk in the background and returns at once.
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key,value);
        editor.apply();
    }

    public static String GetStoragePreferences(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null for a key never saved.
        return preferences.getString(key,null);
    }


}
