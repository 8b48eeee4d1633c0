/*
 * Drives the NavDashBoard activity under Robolectric and checks where each of its controls leads.
 * Static helpers build the dashboard with a password extra, fire drawer items and idle the main
 * looper before reading the fragment in the content frame. They also poll for the next started
 * intent or the latest dialog; ProfileTest imports several of them. Tests first set up users,
 * items and SOAP uploads on the service, then check screen swaps, toolbar and home buttons,
 * storage figures, logout and exit, and secret-level rules. Some tests overwrite the static
 * StaticValues.SERVICE_URL with a bad path, or with a local HttpServer that returns one fixed
 * body, to force the Server Error dialog.
 */
package telbetec.cloudvault;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import telbetec.cloudvault.NavFragments.AboutUsFragment;
import telbetec.cloudvault.NavFragments.AddSearchFragment;
import telbetec.cloudvault.NavFragments.ContactUsFragment;
import telbetec.cloudvault.NavFragments.InfoFragment;
import telbetec.cloudvault.NavFragments.StorageFragment;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashTest extends VaultTest {

    /** The dashboard, with the drawer it opens on the first visit closed (without animation). */
    static NavDashBoard dashboard(String password) {
        // The PassLvl extra carries the password the session was opened with. setup() runs the
        // activity through create, start and resume before the drawer is touched.
        NavDashBoard d = Robolectric.buildActivity(NavDashBoard.class, new Intent().putExtra("PassLvl", password)).setup().get();
        ((DrawerLayout) d.findViewById(R.id.nav_drawer)).closeDrawer(GravityCompat.START, false);
        return d;
    }

    /**
     * Drawer selections commit their fragment swap through the main looper. Idling it first makes
     * the lookup return the new fragment rather than the one it replaces.
     */
    static Fragment shown(NavDashBoard d) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return d.getFragmentManager().findFragmentById(R.id.nav_contentframe);
    }

    /**
     * performIdentifierAction runs the same item-selected path as a tap, without opening the
     * drawer.
     */
    static void drawer(NavDashBoard d, int item) {
        ((NavigationView) d.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /**
     * This casts to the support AlertDialog, so it throws ClassCastException if the latest dialog
     * shown is a platform dialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(AlertDialog d) {
        // alertTitle is the title view inside the support library's alert layout, not an id from
        // this app.
        return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    static Intent started(Activity a) throws Exception {
        // The one-element array lets the lambda keep the intent it fetched. getNextStartedActivity
        // removes each intent as it returns it, so successive calls see the started intents in
        // order.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    static Intent next(Activity a, Class<?> cls) throws Exception {
        Intent in = started(a);
        // Compares fully qualified class names through the intent's component, so an implicit
        // intent with no component would fail here with a NullPointerException.
        assertEquals(cls.getName(), in.getComponent().getClassName());
        return in;
    }

    /** Types the password into the level icon's dialog and submits it. */
    static TextInputLayout levelIcon(NavDashBoard d, String password) {
        d.findViewById(R.id.lvl_type).performClick();
        // The dialog appears only after the click's work has run on the main looper, so the looper
        // is idled before fetching it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dlg = dialog();
        TextInputLayout field = (TextInputLayout) dlg.findViewById(R.id.text_password_verify);
        field.getEditText().setText(password);
        // The positive button submits. The field is returned so callers can read the error it was
        // given.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return field;
    }

    /**
     * Builds the Add_Upload_File SOAP request directly, without the app's screens. The payload is
     * a zero-filled array of the given length, so FileSize matches it; for example, 1024 gives
     * "1024".
     */
    static void upload(String userId, String itemId, String type, int bytes) throws Exception {
        SoapObject request = new SoapObject(StaticValues.NAMESPACE, "Add_Upload_File");
        // A byte[] property is written as base64 only because MarshalBase64 is registered on the
        // envelope further down.
        request.addProperty("ByteArray", new byte[bytes]);
        request.addProperty("FileType", type);
        request.addProperty("FileName", "f." + type);
        request.addProperty("FileSize", "" + bytes);
        request.addProperty("UserId", userId);
        request.addProperty("ItemId", itemId);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet = true makes ksoap2 write the request in the form .NET services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        new MarshalBase64().register(envelope);
        // The SOAP action is the namespace joined with the method name. The call goes to
        // StaticValues.SERVICE_URL, so it follows any override in force.
        new HttpTransportSE(StaticValues.SERVICE_URL).call(StaticValues.NAMESPACE + "Add_Upload_File", envelope);
    }

    @Test
    public void drawerSwapsScreensAndBackReturnsHome() throws Exception {
        String id = newUser("Dana", "dana.dash@example.com", "dana12");
        // The arguments are id, name, email, level-1 password, secret password and access level. A
        // null secret password is how the level-icon test gets the "no secret level yet" path.
        signedIn(id, "Dana", "dana.dash@example.com", "dana12", null, "1");
        NavDashBoard d = dashboard("dana12");
        assertEquals("Dana", ((TextView) d.findViewById(R.id.Name)).getText().toString());
        assertEquals("dana.dash@example.com", ((TextView) d.findViewById(R.id.email)).getText().toString());
        // The home screen is AddSearchFragment as soon as setup ends.
        assertTrue(shown(d) instanceof AddSearchFragment);

        drawer(d, R.id.navigation_item_2);
        assertTrue(shown(d) instanceof AboutUsFragment);
        assertEquals("About Us", d.getTitle().toString());
        drawer(d, R.id.navigation_item_3);
        assertTrue(shown(d) instanceof ContactUsFragment);
        drawer(d, R.id.navigation_item_4);
        assertTrue(shown(d) instanceof InfoFragment);
        drawer(d, R.id.navigation_item_5);
        assertTrue(shown(d) instanceof StorageFragment);
        // The storage screen fills its totals after a fetch, so the test waits for the text before
        // pressing back.
        waitFor(() -> !((TextView) d.findViewById(R.id.tv_total_pics)).getText().toString().isEmpty());

        // Back from a non-home screen returns to AddSearchFragment titled "Home"; the exit dialog
        // seen later comes only from the home screen itself.
        d.onBackPressed();
        assertTrue(shown(d) instanceof AddSearchFragment);
        assertEquals("Home", d.getTitle().toString());
    }

    @Test
    public void infoLogoOpensSiteAndFeedbackSendsMail() throws Exception {
        String id = newUser("Eli", "eli.dash@example.com", "eli123");
        signedIn(id, "Eli", "eli.dash@example.com", "eli123", null, "1");
        NavDashBoard d = dashboard("eli123");
        drawer(d, R.id.navigation_item_4);
        shown(d).getView().findViewById(R.id.logo).performClick();
        // The logo on the info screen starts an http ACTION_VIEW intent.
        Intent site = started(d);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http", site.getData().getScheme());

        // clickMenuItem runs the options-item path for the feedback action, which starts a mailto
        // SENDTO intent.
        shadowOf(d).clickMenuItem(R.id.action_feedback);
        Intent mail = started(d);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void logoutAndExitGoBackToSignIn() throws Exception {
        String id = newUser("Fay", "fay.dash@example.com", "fay123");
        // The user is signed in at access "3" with secret password fay456, and the dashboard is
        // opened with that password.
        signedIn(id, "Fay", "fay.dash@example.com", "fay123", "fay456", "3");
        NavDashBoard d = dashboard("fay456");
        drawer(d, R.id.navigation_item_6);
        assertEquals("Logout", title(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(d, SignIn.class);
        assertTrue(d.isFinishing());
        // Logging out finishes the dashboard, starts SignIn, and clears the saved PASS3
        // preference.
        assertNull(SignIn.GetPreferences("PASS3", d));

        NavDashBoard e = dashboard("fay123");
        e.onBackPressed();
        // A second dashboard at level 1: back on the home screen asks "Exit!" instead of returning
        // anywhere.
        assertEquals("Exit!", title(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the work posted by the click runs before the finishing
        // check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(e.isFinishing());
    }

    @Test
    public void uploadAndSearchFromToolbarAndHome() throws Exception {
        String id = newUser("Gus", "gus.dash@example.com", "gus123");
        signedIn(id, "Gus", "gus.dash@example.com", "gus123", null, "1");
        NavDashBoard d = dashboard("gus123");
        shadowOf(d).clickMenuItem(R.id.action_upload);
        next(d, AddNew.class);
        // After the upload action, the dashboard has saved the storage figures in preferences.
        // IMGTOTAL is 1073741824 bytes (shown as "1 GB" elsewhere), and DOCAVAIL is "0" for this
        // fresh user.
        assertEquals("1073741824", AddSearchFragment.GetStoragePreferences("IMGTOTAL", d));
        assertEquals("0", AddSearchFragment.GetStoragePreferences("DOCAVAIL", d));

        shadowOf(d).clickMenuItem(R.id.action_search);
        next(d, ItemsList.class);

        // The home fragment's Add_Item and Search_Item buttons lead to the same activities as the
        // toolbar's upload and search actions.
        View home = shown(d).getView();
        home.findViewById(R.id.Add_Item).performClick();
        next(d, AddNew.class);
        home.findViewById(R.id.Search_Item).performClick();
        next(d, ItemsList.class);
    }

    @Test
    public void storageShowsUseComputedFromStoredFiles() throws Exception {
        String id = newUser("Hal", "hal.dash@example.com", "hal123");
        // Adds a level-1 item and pulls its numeric ItemId from the reply, so the files below
        // attach to it.
        String item = find(post("Add_Item", "UserId", id, "Title", "t", "Description", "d", "Level1", "1",
                "Level2", "0", "Level3", "0", "AddedDateTime", "now"), "<ItemId>(\\d+)</ItemId>");
        // The two images total 1024 + 512 = 1536 bytes, shown as "1.5 KB". The 2048-byte document
        // shows as "2 KB". No audio shows as plain "0", and the video total stays "1 GB".
        upload(id, item, "Image", 1024);
        upload(id, item, "Image", 512);
        upload(id, item, "Document", 2048);
        signedIn(id, "Hal", "hal.dash@example.com", "hal123", null, "1");
        NavDashBoard d = dashboard("hal123");
        drawer(d, R.id.navigation_item_5);
        View v = shown(d).getView();
        waitFor(() -> !text(v, R.id.tv_total_pics).isEmpty());
        assertEquals("1.5 KB", text(v, R.id.tv_filled_photos));
        assertEquals("2 KB", text(v, R.id.tv_filled_docs));
        assertEquals("0", text(v, R.id.tv_filled_audios));
        assertEquals("1 GB", text(v, R.id.tv_total_videos));
        // The photo bar's progress equals the 1536 bytes used, so with these sizes the bar counts
        // raw bytes.
        assertEquals(1536, ((ProgressBar) v.findViewById(R.id.progress_pics)).getProgress());
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Points the app at a server that answers every call with this body. */
    static void replyWith(String body) throws Exception {
        // Port 0 takes any free port. The "/" context answers every path with status 200 and the
        // fixed body.
        HttpServer h = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        h.createContext("/", ex -> {
            byte[] b = body.getBytes("UTF-8");
            // The length sent is the UTF-8 byte count of the body, not its character count.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        h.start();
        // Points the app's static service URL at this server; it stays that way for every later
        // call that reads the field.
        StaticValues.SERVICE_URL = "http://localhost:" + h.getAddress().getPort();
    }

    static void serverError() throws Exception {
        // Waits until an AlertDialog is the latest dialog, then requires its title to be "Server
        // Error!".
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Server Error!", title(dialog()));
    }

    /** Home's Add, the upload action and the Storage screen each show the failure, then back home. */
    static void eachStorageFetchFails(NavDashBoard d) throws Exception {
        // Home's Add button fetches storage first, so a failed fetch shows the error instead of
        // starting AddNew.
        shown(d).getView().findViewById(R.id.Add_Item).performClick();
        serverError();
        shadowOf(d).clickMenuItem(R.id.action_upload);
        serverError();
        drawer(d, R.id.navigation_item_5);
        // Idling through shown() commits the storage fragment so its fetch starts before the
        // dialog is awaited.
        shown(d);
        serverError();
        d.onBackPressed();
        // After all three failures and a back press, nothing has been started.
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    @Test
    public void failedStorageFetchShowsServerErrorAlsoAfterASuccess() throws Exception {
        String id = newUser("Kim", "kim.dash@example.com", "kim123");
        signedIn(id, "Kim", "kim.dash@example.com", "kim123", null, "1");
        NavDashBoard d = dashboard("kim123");
        // These two successful fetches come first, so the failures below occur after a success has
        // already happened.
        shadowOf(d).clickMenuItem(R.id.action_upload);
        next(d, AddNew.class);
        shown(d).getView().findViewById(R.id.Add_Item).performClick();
        next(d, AddNew.class);

        // A path the service does not serve makes the call itself fail.
        StaticValues.SERVICE_URL = server.url() + "/nowhere";
        eachStorageFetchFails(d);
        // A well-formed reply that lacks every expected storage element.
        replyWith("<Invalid>Invalid</Invalid>");
        eachStorageFetchFails(d);
        // Malformed XML: the AudioTotal element is closed by a mismatched Total tag.
        replyWith("<StartElement><ImageTotal>1024</ImageTotal><AudioTotal>5</Total></StartElement>");
        eachStorageFetchFails(d);
    }

    @Test
    public void storageOfSeveralGigabytesAndHomeLeftWhileFetching() throws Exception {
        String id = newUser("Lou", "lou.dash@example.com", "lou123");
        signedIn(id, "Lou", "lou.dash@example.com", "lou123", null, "1");
        NavDashBoard d = dashboard("lou123");
        // 3221225472 is 3 × 1073741824, so the total shows "3 GB" and the used 1073741824 shows "1
        // GB".
        replyWith("<StartElement><ImageTotal>3221225472</ImageTotal><AudioTotal>0</AudioTotal><VideoTotal>0</VideoTotal>"
                + "<DocumentTotal>0</DocumentTotal><ImageUsed>1073741824</ImageUsed></StartElement>");
        shown(d).getView().findViewById(R.id.Add_Item).performClick();
        // This keeps the progress dialog that Add opened for its fetch, so the test can wait for
        // it to close after leaving home.
        Dialog fetching = ShadowDialog.getLatestDialog();
        drawer(d, R.id.navigation_item_5);
        // Commits the swap to the storage screen at once, without idling the main looper.
        d.getFragmentManager().executePendingTransactions();
        waitFor(() -> !fetching.isShowing());
        View v = shown(d).getView();
        waitFor(() -> !text(v, R.id.tv_total_pics).isEmpty());
        assertEquals("3 GB", text(v, R.id.tv_total_pics));
        assertEquals("1 GB", text(v, R.id.tv_filled_photos));
        ProgressBar bar = (ProgressBar) v.findViewById(R.id.progress_pics);
        // The ratio is compared rather than raw values because 3221225472 exceeds the int range of
        // ProgressBar's max. Used over total is 1073741824 / 3221225472 = 1/3.
        assertEquals(1 / 3.0, bar.getProgress() / (double) bar.getMax(), 0.001);
        // The Add fetch ended after home was left, and it started no activity.
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    @Test
    public void levelIconCreatesSecretLevelThenShowsItExists() throws Exception {
        String id = newUser("Ivy", "ivy.dash@example.com", "ivy123");
        signedIn(id, "Ivy", "ivy.dash@example.com", "ivy123", null, "1");
        NavDashBoard d = dashboard("ivy123");
        // This is the account's level-1 password. With no secret level saved, the dialog leads to
        // SecretLevelPass with FROM set to "nav".
        levelIcon(d, "ivy123");
        Intent in = next(d, SecretLevelPass.class);
        assertEquals("nav", in.getStringExtra("FROM"));

        SecretLevelPass s = Robolectric.buildActivity(SecretLevelPass.class, in).setup().get();
        ((TextInputLayout) s.findViewById(R.id.text_input_password)).getEditText().setText("ivy789");
        ((TextInputLayout) s.findViewById(R.id.text_password_confirm)).getEditText().setText("ivy789");
        s.findViewById(R.id.btn_Verify).performClick();
        next(s, SignIn.class);
        // Verify stores ivy789 as the secret password on the service, so logging in with it
        // reports access 3.
        assertEquals("3", ProfileTest.access("ivy.dash@example.com", "ivy789"));

        // Once the secret password is saved in the session, the same icon leads to
        // SecretLevelCreated instead.
        signedIn(id, "Ivy", "ivy.dash@example.com", "ivy123", "ivy789", "1");
        NavDashBoard e = dashboard("ivy123");
        levelIcon(e, "ivy123");
        assertEquals("nav", next(e, SecretLevelCreated.class).getStringExtra("FROM"));
    }

    @Test
    public void secretLevelRulesWrongAccountPasswordConflictAndMismatch() throws Exception {
        String id = newUser("Jo", "jo.dash@example.com", "jo1234");
        signedIn(id, "Jo", "jo.dash@example.com", "jo1234", null, "1");
        NavDashBoard d = dashboard("jo1234");
        // An empty entry gets "Enter Password" and a wrong one gets "Incorrect Password"; neither
        // starts an activity.
        assertEquals("Enter Password", levelIcon(d, "").getError().toString());
        assertEquals("Incorrect Password", levelIcon(d, "nope12").getError().toString());
        assertNull(shadowOf(d).getNextStartedActivity());

        SecretLevelPass s = Robolectric.buildActivity(SecretLevelPass.class,
                new Intent().putExtra("FROM", "nav")).setup().get();
        TextInputLayout pass = (TextInputLayout) s.findViewById(R.id.text_input_password);
        TextInputLayout conf = (TextInputLayout) s.findViewById(R.id.text_password_confirm);
        pass.getEditText().setText("jo1234");
        conf.getEditText().setText("jo1234");
        s.findViewById(R.id.btn_Verify).performClick();
        // Reusing the account's own password as the secret one is refused as a conflict.
        assertEquals("Password Conflict", pass.getError().toString());
        pass.getEditText().setText("abcdef");
        s.findViewById(R.id.btn_Verify).performClick();
        // abcdef, letters without digits, fails the validity check, while jo5678 further down
        // passes it.
        assertEquals("Enter Valid Password", pass.getError().toString());
        pass.getEditText().setText("jo5678");
        conf.getEditText().setText("jo5679");
        s.findViewById(R.id.btn_Verify).performClick();
        assertEquals("Passwords Does Not Match", conf.getError().toString());
        assertNull(shadowOf(s).getNextStartedActivity());
        // None of the refused attempts reached the service: a login with jo5678 carries no Access
        // value.
        assertNull(ProfileTest.access("jo.dash@example.com", "jo5678"));
    }
}
