package telbetec.cloudvault;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vaultservice.VaultServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the screen tests: one web service stand-in for the whole run, on a free port, with the
 * app pointed at it, and helpers to seed it and to wait for the screens' background calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VaultTest {

    protected static VaultServer server;

    /**
     * A picker's provider: content://AUTHORITY/PATH?type=MIME[&size=REPORTED BYTES]. Registered
     * under "media" too, it answers the scan_file call Android makes for a camera intent's file://
     * output (targetSdk below 30) with that file uri unchanged.
     */
    public static class Picker extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return uri.getQueryParameter("type"); }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            File f = new File(uri.getPath());
            String size = uri.getQueryParameter("size");
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.DATA});
            c.addRow(new Object[]{f.getName(), size == null ? f.length() : Long.parseLong(size), f.getPath()});
            return c;
        }
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Saves the prefs SignIn saves for this user at this level; pass3 null when no secret level. */
    protected static void signedIn(String id, String name, String email, String pass1, String pass3, String access) {
        String[] kv = {"ID", id, "USERID", id, "NAME", name, "EMAIL", email, "CONTACT", "9876543210",
                "ACCESS", access, "PASS1", pass1, "PASS2", "", "PASS3", pass3 == null ? "" : pass3,
                "HINT1", "", "HINT2", "Not Created", "HINT3", pass3 == null ? "Not Created" : ""};
        for (int i = 0; i < kv.length; i += 2) {
            SignIn.SavePreferences(kv[i], kv[i + 1], RuntimeEnvironment.getApplication());
        }
    }

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = VaultServer.start(0, Files.createTempDirectory("vault").toFile());
        }
        StaticValues.SERVICE_URL = server.url();
    }

    /** Posts a form call to the stand-in, as the screens do, and returns the reply. */
    protected static String post(String call, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(server.url() + "/" + call).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.close();
        return read(conn.getInputStream());
    }

    protected static String read(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line; (line = r.readLine()) != null; ) {
            sb.append(line).append('\n');
        }
        r.close();
        return sb.toString();
    }

    /** The first group of pattern in the reply, or null. */
    protected static String find(String text, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /** The newest mail in the outbox sent to this address. */
    protected static String lastMail(String email) throws Exception {
        File newest = null;
        File[] mails = server.outbox().listFiles();
        if (mails != null) {
            for (File f : mails) {
                if (f.getName().contains(email) && (newest == null || f.getName().compareTo(newest.getName()) > 0)) {
                    newest = f;
                }
            }
        }
        return newest == null ? null : new String(Files.readAllBytes(newest.toPath()), "UTF-8");
    }

    /** A verified account with this level 1 password; returns its user id. */
    protected static String newUser(String name, String email, String password) throws Exception {
        String id = find(post("AddUser", "Name", name, "Email", email, "ContactNo", "9876543210", "Password1", password),
                "<UserId>(\\d+)</UserId>");
        String code = find(lastMail(email), "(\\d{6})");
        post("VerifyUser", "UserId", id, "EmailVCode", code);
        return id;
    }

    /** Runs the main looper until the condition holds, while background tasks run; fails after 15 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
