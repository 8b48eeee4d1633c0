/*
 * Shows the signed-in user's storage for photos, audio, video and documents by posting the stored
 * user ID to a web service and parsing its XML reply. onCreate starts GetStorage when a network is
 * up. GetStorage shows a progress dialog and runs GetStorageDetails.parse on a worker thread, then
 * fills the labels and bars found in onCreateView. The fragment fields value and storageDetails
 * carry the result: postForm and parse write them in the background, and onPostExecute reads them
 * to choose an error, timeout or success path. Failures show non-cancelable dialogs, and only the
 * timeout dialog starts a new request.
 */
package telbetec.cloudvault.NavFragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import java.text.DecimalFormat;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Views, the parsed record and the byte counts are fields so the background task and its UI-thread
 * callbacks can share them.
 */
public class StorageFragment extends Fragment {

    View root;
    /**
     * Written by parse on the worker thread and read in onPostExecute; AsyncTask makes those
     * background writes visible there. It is not cleared before a run, so on a retry end tags
     * write into the previous object until a new StartElement start tag replaces it.
     */
    StorageDetails storageDetails;
    List<StorageDetails> parsedList;
    /**
     * Written from the worker thread; doInBackground resets it to null at the start of each run.
     */
    String value;
    /**
     * Holds the most recently created dialog; each new dialog replaces the reference.
     */
    AlertDialog alertDialog;
    ProgressDialog pdialog;

    ProgressBar pbPhoto, pbAudio, pbVideo, pbDoc;

    TextView tvPhotoSize, tvAudioSize, tvVideoSize, tvDocSize;
    TextView tvPhotoTotal, tvAudioTotal, tvVideoTotal, tvDocTotal;

    /**
     * Byte counts parsed from the reply; the Avail values are filled from the Used tags.
     */
    long imgTotal, audioTotal, videoTotal, docTotal;
    long imgAvail, audioAvail, videoAvail, docAvail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.settings_fragment, container, false);

        pbPhoto = (ProgressBar) root.findViewById(R.id.progress_pics);
        pbAudio = (ProgressBar) root.findViewById(R.id.progress_audios);
        pbVideo = (ProgressBar) root.findViewById(R.id.progress_videos);
        pbDoc = (ProgressBar) root.findViewById(R.id.progress_docs);

        tvPhotoSize = (TextView) root.findViewById(R.id.tv_filled_photos);
        tvAudioSize = (TextView) root.findViewById(R.id.tv_filled_audios);
        tvVideoSize = (TextView) root.findViewById(R.id.tv_filled_videos);
        tvDocSize = (TextView) root.findViewById(R.id.tv_filled_docs);

        tvPhotoTotal = (TextView) root.findViewById(R.id.tv_total_pics);
        tvAudioTotal = (TextView) root.findViewById(R.id.tv_total_audios);
        tvVideoTotal = (TextView) root.findViewById(R.id.tv_total_videos);
        tvDocTotal = (TextView) root.findViewById(R.id.tv_total_docs);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request is started at creation. Without a connection only the dialog is shown, and
        // no request is made.
        if(isNetworkAvailable())
        {
            new GetStorage().execute();
        }
        else
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dark_Dialog);

            alertDialogBuilder.setTitle("Network Problem!");

            // set dialog message
            alertDialogBuilder.setMessage("Check your Internet Connection.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    dialog.dismiss();
                }
            });

            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    private boolean isNetworkAvailable()
    {
        // Needs an attached activity; it is called from onCreate and from the timeout dialog's
        // button.
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Picks the largest power of 1024 not above size: digitGroups is the floor of log base 1024.
     * For 1536, log10 1536 / log10 1024 ≈ 1.06 gives 1, so 1536 / 1024 = 1.5 and the result is
     * "1.5 KB"; 500 gives "500 Bytes". The pattern groups thousands and keeps at most one decimal.
     */
    public static String getFileSize(long size)
    {
        // Zero and negative sizes return "0" with no unit, and this also keeps log10 from getting
        // a non-positive argument.
        if(size <= 0)
            return "0";
        final String[] units = new String[] { "Bytes", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Loads storage details off the UI thread and fills the views. The result string is the shared
     * value field, read as "error" (or null), "timeout" or anything else for success.
     */
    public class GetStorage extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is made for each run. It is shown before the request and dismissed
            // first in onPostExecute, and the user cannot cancel it.
            pdialog=new ProgressDialog(getActivity(), R.style.AppTheme_Dark_Dialog);
            pdialog.setMessage("Loading Data...");
            pdialog.setCancelable(false);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setIndeterminate(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            String finalUrl = StaticValues.SERVICE_URL + "/GetStorage_Details";
            GetStorageDetails parseData = new GetStorageDetails(finalUrl);
            // value is a fragment field that outlives a run; without this reset a retry could read
            // a stale "timeout" or "valid".
            value = null;
            parsedList = parseData.parse();
            // value is set as a side effect of postForm and parse: "error" for HTTP 5xx or a reply
            // that cannot be read, "timeout" on a socket timeout, "valid" once an ImageTotal end
            // tag is read, and null when none of these happened.
            return value;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            pdialog.dismiss();
            // A fragment left while the request ran has no activity any more; the result is dropped.
            if(getActivity() == null)
                return;
            // Checks run in this order: null shows the same failure as "error", and any value
            // other than "error" or "timeout" takes the success branch, which reads storageDetails.
            if(s == null || s.equalsIgnoreCase("error"))
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dark_Dialog);

                alertDialogBuilder.setTitle("Server Error!");

                // set dialog message
                alertDialogBuilder.setMessage("Failed to make connection to server.").setCancelable(false).setPositiveButton("Try Again",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            else if(s.equalsIgnoreCase("timeout"))
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dark_Dialog);

                alertDialogBuilder.setTitle("Server Error!");

                // set dialog message
                alertDialogBuilder.setMessage("Connection Timeout!").setCancelable(false).setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                        // The network is checked again before a fresh task starts, because an
                        // AsyncTask instance can be executed only once.
                        if(isNetworkAvailable())
                        {
                            new GetStorage().execute();
                        }
                        else
                        {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dark_Dialog);

                            alertDialogBuilder.setTitle("Network Problem!");

                            // set dialog message
                            alertDialogBuilder.setMessage("Check your Internet Connection.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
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
            }
            else
            {
                // The long values feed the text labels and the bars.
                imgTotal = Long.parseLong(storageDetails.getTotal_image());
                audioTotal = Long.parseLong(storageDetails.getTotal_audio());
                videoTotal = Long.parseLong(storageDetails.getTotal_video());
                docTotal = Long.parseLong(storageDetails.getTotal_docs());

                // Used values default to "0" in parse, but totals have no default; parseLong
                // throws NumberFormatException on null, so this branch needs every total tag in
                // the reply.
                imgAvail = Long.parseLong(storageDetails.getAvail_image());
                audioAvail = Long.parseLong(storageDetails.getAvail_audio());
                videoAvail = Long.parseLong(storageDetails.getAvail_video());
                docAvail = Long.parseLong(storageDetails.getAvail_docs());

                String imgsTot = getFileSize(imgTotal);
                String audiosTot = getFileSize(audioTotal);
                String videosTot = getFileSize(videoTotal);
                String docsTot = getFileSize(docTotal);

                String imgsAvail = getFileSize(imgAvail);
                String audiosAvail = getFileSize(audioAvail);
                String videosAvail = getFileSize(videoAvail);
                String docsAvail = getFileSize(docAvail);

                tvPhotoTotal.setText(imgsTot);
                tvAudioTotal.setText(audiosTot);
                tvVideoTotal.setText(videosTot);
                tvDocTotal.setText(docsTot);

                // The filled labels show the Used amounts from the reply.
                tvPhotoSize.setText(imgsAvail);
                tvAudioSize.setText(audiosAvail);
                tvVideoSize.setText(videosAvail);
                tvDocSize.setText(docsAvail);

                // Each bar's max is the category total and its progress the used amount, so the
                // fill shows the used share. Bars take int, so a total of 2 GB or more divides
                // both by the number of int ranges it spans; below that they are plain bytes.
                pbPhoto.setMax((int) (imgTotal / (imgTotal / Integer.MAX_VALUE + 1)));
                // For a total of 5,000,000,000 the divisor is 5,000,000,000 / 2,147,483,647 + 1 =
                // 3, so max becomes 1,666,666,666 and a used 1,000,000,000 becomes progress
                // 333,333,333. A total of 0 gives divisor 1 and max 0.
                pbPhoto.setProgress((int) (imgAvail / (imgTotal / Integer.MAX_VALUE + 1)));

                pbAudio.setMax((int) (audioTotal / (audioTotal / Integer.MAX_VALUE + 1)));
                pbAudio.setProgress((int) (audioAvail / (audioTotal / Integer.MAX_VALUE + 1)));

                pbVideo.setMax((int) (videoTotal / (videoTotal / Integer.MAX_VALUE + 1)));
                pbVideo.setProgress((int) (videoAvail / (videoTotal / Integer.MAX_VALUE + 1)));

                pbDoc.setMax((int) (docTotal / (docTotal / Integer.MAX_VALUE + 1)));
                pbDoc.setProgress((int) (docAvail / (docTotal / Integer.MAX_VALUE + 1)));
            }
        }
    }

    /**
     * parse is the entry point and calls postForm itself; both run on the worker thread and report
     * through the fragment's value field, with the parsed numbers going into storageDetails.
     */
    public class GetStorageDetails
    {
        private String urlString = null;
        private XmlPullParserFactory factory;
        private XmlPullParser parser;
        private InputStream urlStream;
        private String tagName;
        /**
         * Holds the most recent TEXT event; each matching end tag stores it.
         */
        private String text;

        public GetStorageDetails(String url)
        {
            this.urlString = url;

        }

        /**
         * Sends UserId=<stored ID> as a form-encoded POST body and returns the response stream. On
         * a socket timeout it sets value to "timeout" and returns null. A FileNotFoundException,
         * which getInputStream throws for codes such as 404, also returns null but leaves value
         * null, which onPostExecute treats like "error". Other IOExceptions propagate to parse.
         */
        public InputStream postForm(String url)throws IOException
        {

            InputStream stream = null;

            try {
                URL url_signIn = new URL(url);
                // setFollowRedirects is static, so this turns off redirects for every
                // HttpURLConnection created afterwards in the process.
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection conn = (HttpURLConnection) url_signIn.openConnection();
                conn.setRequestMethod("POST");
                // Reads wait up to 10 s and connecting up to 15 s; exceeding either throws
                // SocketTimeoutException, caught below.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("UserId", SignIn.GetPreferences("ID", getActivity()));
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                // getOutputStream has already opened the connection and the body is sent, so this
                // call has no further effect.
                conn.connect();

                int serverResponseCode = conn.getResponseCode();

                // A 5xx marks "error", but getInputStream still runs and throws an IOException for
                // that status; parse's catch then sets "error" again.
                if(serverResponseCode>=500)
                    value = "error";

                stream = conn.getInputStream();

            }
            catch(SocketTimeoutException e){
                e.printStackTrace();
                value = "timeout";
            }
            catch (FileNotFoundException e){
                e.printStackTrace();
            }
            return stream;
        }

        /**
         * Builds a namespace-aware pull parser, feeds it the stream from postForm and walks events
         * until END_DOCUMENT, filling storageDetails from end tags. XML and I/O failures set value
         * to "error". IllegalStateException and IllegalArgumentException are only logged, so value
         * keeps what postForm set, such as "timeout".
         */
        public List<StorageDetails> parse(){
            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();

                //Call postForm()
                urlStream = postForm(urlString);

                // auto-detect the encoding from the stream
                parser.setInput(urlStream, null);

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT){
                    // Read for every event but used only in the tag cases; TEXT events do not
                    // consult it.
                    tagName = parser.getName();
                    switch (eventType){
                        case XmlPullParser.START_TAG:
                            // Tag names match case-insensitively. storageDetails is only created
                            // here; end tags before it, as in an error document, are skipped.
                            if(tagName.equalsIgnoreCase(TAG_START)){
                                storageDetails = new StorageDetails();
                            }
                            break;
                        case XmlPullParser.TEXT:
                            // Only the latest text is kept; a field takes it when its closing tag
                            // arrives, so for <ImageTotal>1024</ImageTotal> text is "1024" at that
                            // end tag.
                            text = parser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            if(storageDetails == null){
                                break;
                            }
                            // Every end tag is compared with each name. Only ImageTotal sets
                            // "valid", so a reply without it leaves value null and onPostExecute
                            // shows the error dialog.
                            if(tagName.equalsIgnoreCase(TAG_IMAGE_TOTAL)){
                                storageDetails.setTotal_image(text);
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

                            // After each end tag, once a record exists, any Used value still null
                            // becomes "0", so missing Used tags read as zero; a Used tag arriving
                            // later overwrites the default.
                            if(storageDetails.getAvail_image() == null){
                                storageDetails.setAvail_image("0");
                            }
                            if(storageDetails.getAvail_audio() == null){
                                storageDetails.setAvail_audio("0");
                            }
                            if(storageDetails.getAvail_video() == null){
                                storageDetails.setAvail_video("0");
                            }
                            if(storageDetails.getAvail_docs() == null){
                                storageDetails.setAvail_docs("0");
                            }
                            break;
                    }
                    eventType = parser.next();
                }
                urlStream.close();
            }
            catch (XmlPullParserException e) {
                e.printStackTrace();
                value = "error";
            }
            catch (IOException e) {
                e.printStackTrace();
                value = "error";
            }
            catch(IllegalStateException isex){
                isex.printStackTrace();
            }
            catch(IllegalArgumentException iaex){
                iaex.printStackTrace();
            }
            return parsedList;
        }
        /**
         * Element names are matched case-insensitively. StartElement opens a record, Total tags
         * fill the total fields and Used tags fill the avail fields.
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
    }
}
