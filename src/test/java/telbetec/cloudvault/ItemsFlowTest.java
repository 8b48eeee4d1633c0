/*
 * Runs the item screens end to end against server.url(). Items are created with Add_Item posts and
 * files are uploaded over SOAP. ItemsList, ItemsListDetails, FilesDisplay and AddNewTitle are then
 * each built from the intent the previous screen started. Helpers poll for the next started
 * intent, tap list rows through the adapter, and join the list's titles into one string for
 * comparison. Tests cover search, opening, viewing each file type, editing, deleting, filtering by
 * the saved ACCESS level, an empty title, and recreating the activity during a load.
 */
package telbetec.cloudvault;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import telbetec.cloudvault.POJO.ItemServerDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItemsFlowTest extends VaultTest {

    /** A new verified user with a secret level, signed in at this level as SignIn saves it. */
    static String signedIn(String access) throws Exception {
        // nanoTime makes each email distinct, so every call registers a fresh account.
        String email = "items" + System.nanoTime() + "@mail.example";
        String id = newUser("Ann", email, "Level1@pass");
        // Saves both the level-1 and the level-3 password in the session; access picks which level
        // is active.
        signedIn(id, "Ann", email, "Level1@pass", "Level3@pass", access);
        return id;
    }

    static String addItem(String user, String title, String level) throws Exception {
        // level "1" sets Level1 and "3" sets Level3; any other value, such as "2", sets no flag,
        // since Level2 is always "0".
        return find(post("Add_Item", "UserId", user, "Title", title, "Description", "About " + title,
                "Level1", level.equals("1") ? "1" : "0", "Level2", "0", "Level3", level.equals("3") ? "1" : "0",
                "AddedDateTime", "01-Aug-2026 10:00:00"), "<ItemId>(\\d+)</ItemId>");
    }

    /** Uploads a file through the SOAP call, as the app's upload screens do. */
    static void upload(String user, String item, String type, String name) throws Exception {
        SoapObject request = new SoapObject(StaticValues.NAMESPACE, "Add_Upload_File");
        // The content names the file so the served bytes can be matched later. "bytes of
        // beach.png" is 9 + 9 = 18 bytes, so FileSize is "18".
        byte[] bytes = ("bytes of " + name).getBytes("UTF-8");
        request.addProperty("ByteArray", bytes);
        request.addProperty("FileType", type);
        request.addProperty("FileName", name);
        request.addProperty("FileSize", String.valueOf(bytes.length));
        request.addProperty("UserId", user);
        request.addProperty("ItemId", item);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        new MarshalBase64().register(envelope);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // Sends to server.url() rather than StaticValues.SERVICE_URL, so a changed app URL does
        // not redirect uploads.
        new HttpTransportSE(server.url()).call(StaticValues.NAMESPACE + "Add_Upload_File", envelope);
    }

    static Intent next(Activity a, Class<?> cls) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        // A null class accepts any intent; this is used for ACTION_VIEW intents, which have no
        // component to compare.
        if (cls != null) {
            assertEquals(cls.getName(), started[0].getComponent().getClassName());
        }
        return started[0];
    }

    static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    static void tap(AdapterView<ListAdapter> lv, int position) {
        // Builds the row view from the adapter and passes the position as the id, which fires the
        // item-click listener as a tap would.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    static String titles(ItemsList a) {
        // Each title is followed by ';', so two items give "A;B;" and an empty list gives "".
        StringBuilder sb = new StringBuilder();
        ListAdapter ad = list(a, R.id.list_items).getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            sb.append(((ItemServerDetails) ad.getItem(i)).getTitle()).append(';');
        }
        return sb.toString();
    }

    /** Opens the ItemsList screen and waits until its load has ended. */
    static ItemsList itemsList() throws Exception {
        ItemsList a = Robolectric.buildActivity(ItemsList.class).setup().get();
        // Reads the activity's pdialog field directly and waits until the loading dialog is gone.
        waitFor(() -> !a.pdialog.isShowing());
        return a;
    }

    @Test
    public void findOpenViewEditAndDelete() throws Exception {
        String user = signedIn("1");
        String tag = "" + System.nanoTime();
        String item = addItem(user, "Holiday " + tag, "1");
        addItem(user, "Budget " + tag, "1");
        String[][] files = {{"Image", "beach.png"}, {"Audio", "song.mp3"}, {"Video", "clip.mp4"}, {"Document", "plan.pdf"}};
        for (String[] f : files) {
            upload(user, item, f[0], f[1]);
        }

        // Search narrows the list by title; a tap opens the item.
        ItemsList list = itemsList();
        // Holiday was added before Budget, and the list keeps that order.
        assertEquals("Holiday " + tag + ";Budget " + tag + ";", titles(list));
        ((EditText) list.findViewById(R.id.edit_search)).setText("holiDAY");
        assertEquals("Holiday " + tag + ";", titles(list));
        tap(list(list, R.id.list_items), 0);
        Intent open = next(list, ItemsListDetails.class);
        assertEquals(item, open.getStringExtra("ITEMID"));
        assertEquals("About Holiday " + tag, open.getStringExtra("DESC"));

        ActivityController<ItemsListDetails> dc = Robolectric.buildActivity(ItemsListDetails.class, open).setup();
        ItemsListDetails details = dc.get();
        // The images card becomes visible only once the files have loaded, so it marks the end of
        // the load.
        waitFor(() -> details.findViewById(R.id.card_images).getVisibility() == View.VISIBLE);
        assertEquals(1, ((AdapterView<?>) details.findViewById(R.id.gridview_doc)).getAdapter().getCount());

        // Each card lists its files; a tap views the file's URL, which serves its bytes.
        int[] cards = {R.id.card_images, R.id.card_audios, R.id.card_videos, R.id.card_docs};
        // The TYPE extra for documents is "Doc", not the "Document" type used for the upload.
        String[] types = {"Image", "Audio", "Video", "Doc"};
        for (int i = 0; i < 4; i++) {
            details.findViewById(cards[i]).performClick();
            Intent in = next(details, FilesDisplay.class);
            assertEquals(types[i], in.getStringExtra("TYPE"));
            FilesDisplay fd = Robolectric.buildActivity(FilesDisplay.class, in).setup().get();
            assertEquals(1, list(fd, R.id.list_files).getAdapter().getCount());
            tap(list(fd, R.id.list_files), 0);
            Intent view = next(fd, null);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // Opening the URL from the VIEW intent returns the bytes that were uploaded under that
            // file's name.
            assertEquals("bytes of " + files[i][1] + "\n", read(new URL(view.getDataString()).openStream()));
        }

        // Edit: back on a refreshed list with the new title and description.
        details.findViewById(R.id.btn_edit_title_desc).performClick();
        Intent edit = next(details, AddNewTitle.class);
        assertEquals("Holiday " + tag, edit.getStringExtra("TITLES"));
        AddNewTitle editor = Robolectric.buildActivity(AddNewTitle.class, edit).setup().get();
        ((TextInputLayout) editor.findViewById(R.id.input_title)).getEditText().setText("Trip " + tag);
        ((TextInputLayout) editor.findViewById(R.id.input_desc)).getEditText().setText("Two weeks");
        editor.findViewById(R.id.btn_update).performClick();
        // Saving starts a fresh ItemsList and finishes the editor.
        next(editor, ItemsList.class);
        assertTrue(editor.isFinishing());
        ItemsList edited = itemsList();
        assertEquals("Trip " + tag + ";Budget " + tag + ";", titles(edited));
        ItemServerDetails isd = (ItemServerDetails) list(edited, R.id.list_items).getAdapter().getItem(0);
        assertEquals("Two weeks", isd.getDescription());

        // Delete from the details menu: the screen closes and the item is gone from the list.
        shadowOf(details).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(details::isFinishing);
        // Destroying the controller ends the details activity before the list is reloaded.
        dc.destroy();
        assertEquals("Budget " + tag + ";", titles(itemsList()));
    }

    @Test
    public void levelsNoDataAndEmptyTitle() throws Exception {
        // No items: a message.
        String user = signedIn("1");
        itemsList();
        // With no items for this user, the list shows a toast instead of rows.
        assertEquals("No Items Available", ShadowToast.getTextOfLatestToast());

        // Level 3 items show only when signed in at level 3, and level 1 ones only at level 1.
        addItem(user, "Open", "1");
        addItem(user, "Hidden", "3");
        assertEquals("Open;", titles(itemsList()));
        // The ACCESS preference is changed without signing in again, and the next load filters by
        // it.
        SignIn.SavePreferences("ACCESS", "3", RuntimeEnvironment.getApplication());
        assertEquals("Hidden;", titles(itemsList()));

        // An empty title is refused with an error and nothing is sent.
        AddNewTitle editor = Robolectric.buildActivity(AddNewTitle.class,
                new Intent().putExtra("TITLES", "Open").putExtra("DESCS", "d")).setup().get();
        TextInputLayout title = (TextInputLayout) editor.findViewById(R.id.input_title);
        title.getEditText().setText(" ");
        editor.findViewById(R.id.btn_update).performClick();
        assertEquals("Enter Title", title.getError().toString());
        // pdialog is still null, so the refused title never started a request.
        assertNull(editor.pdialog);
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void turningTheScreenWhileLoadingListsEachFileOnce() throws Exception {
        String user = signedIn("1");
        String item = addItem(user, "Turn", "1");
        upload(user, item, "Image", "turn.png");
        ItemsListDetails details;
        // The stand-in answers nothing while held, so the first load is still running at the turn.
        synchronized (server) {
            // recreate() destroys the activity and builds a new one while the first load is
            // blocked; both loads finish only after the lock is released.
            details = Robolectric.buildActivity(ItemsListDetails.class, new Intent().putExtra("ITEMID", item)).setup().recreate().get();
        }
        waitFor(() -> details.findViewById(R.id.card_images).getVisibility() == View.VISIBLE);
        // The static image list has one entry, so the second load did not add a copy on top of the
        // first load's entries.
        assertEquals(1, ItemsListDetails.arrayListImageDetails.size());
    }
}
