/*
 * Tests making a new item. AddNew holds the title, the description and one fragment per file type,
 * and each fragment queues picks in static values and uploadArray lists. Next starts Reminder,
 * whose upload creates the item and then sends the queued files. Tests call the fragments'
 * onActivityResult directly with content URIs served by Picker, then read back what the test
 * service stored through GetItemList and GetFileList. signIn must come first in each test, since
 * it creates the account and writes the per-type total and used storage preferences that the quota
 * cases depend on.
 */
package telbetec.cloudvault;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import telbetec.cloudvault.Fragments.DocumentFragment;
import telbetec.cloudvault.Fragments.ImageFragment;
import telbetec.cloudvault.Fragments.MusicFragment;
import telbetec.cloudvault.Fragments.VideosFragment;
import telbetec.cloudvault.NavFragments.AddSearchFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: AddNew's tabs queue the files, Reminder creates the item and uploads them.
 */
public class AddItemTest extends VaultTest {

    /** Signs in as SignIn does for a new account; storage figures as the dashboard saves them. */
    private String signIn(String email, String pass3, long imageTotal, long imageUsed) throws Exception {
        // The password is fixed; only the address and the optional third password pass3 vary
        // between tests.
        String id = newUser("Add Item", email, "Pass#1234");
        signedIn(id, "Add Item", email, "Pass#1234", pass3, "1");
        android.content.Context c = RuntimeEnvironment.getApplication();
        // Audio, video and documents each get 1 GB total and 0 used, so only the image figures
        // passed in can limit a test.
        for (String k : new String[]{"AUD", "VID", "DOC"}) {
            AddSearchFragment.SaveStoragePreferences(k + "TOTAL", "1073741824", c);
            AddSearchFragment.SaveStoragePreferences(k + "AVAIL", "0", c);
        }
        AddSearchFragment.SaveStoragePreferences("IMGTOTAL", String.valueOf(imageTotal), c);
        AddSearchFragment.SaveStoragePreferences("IMGAVAIL", String.valueOf(imageUsed), c);
        // Serves content URIs under additem and MediaStore's authority from Picker, as
        // AddFilesTest does for its own authority.
        Robolectric.setupContentProvider(Picker.class, "additem");
        Robolectric.setupContentProvider(Picker.class, MediaStore.AUTHORITY);
        return id;
    }

    private static File write(String name, int size) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] bytes = new byte[size];
        // Each byte is the name's hash plus its index, so files of equal size still differ. This
        // lets the document's bytes be compared exactly after download.
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (name.hashCode() + i);
        }
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static Intent pick(File f, String type, String extra) {
        // extra is appended raw to the query, for example "&size=1000", to report a size other
        // than the real one.
        return new Intent().setData(Uri.parse("content://additem" + f.getPath() + "?type=" + type + extra));
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs whatever the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T tab(AddNew add, Class<T> type) {
        // Finds the tab by class among the activity's current fragments; an absent tab fails the
        // test with its simple name.
        for (Fragment f : add.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static AddNew addNew(String title, String desc) {
        // setup takes the activity through create, start and resume, so its tabs exist before the
        // title fields are set.
        AddNew add = Robolectric.buildActivity(AddNew.class).setup().get();
        ((EditText) add.findViewById(R.id.et_title)).setText(title);
        ((EditText) add.findViewById(R.id.et_desc)).setText(desc);
        return add;
    }

    @Test
    public void addNewQueuesFilesOfEveryTabAndReminderUploadsThem() throws Exception {
        String id = signIn("additem.flow@example.com", null, 1073741824L, 0);
        AddNew add = addNew("Trip", "Notes of the trip");

        File gallery = write("beach.jpg", 3000);
        tab(add, ImageFragment.class).onActivityResult(ImageFragment.PICK_FROM_GALLERY, Activity.RESULT_OK, pick(gallery, "image/jpeg", ""));
        // The camera writes its photo where the capture intent asks.
        shadowOf(add.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The camera permissions are granted first, so the tap starts the capture intent directly
        // instead of asking for permissions.
        add.findViewById(R.id.fab_action_camera).performClick();
        Intent capture = shadowOf(add).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The shadow camera writes nothing, so the 2000-byte photo is put at EXTRA_OUTPUT before
        // the result is delivered.
        Files.write(new File(out.getPath()).toPath(), new byte[2000]);
        shadowOf(add).receiveResult(capture, Activity.RESULT_OK, new Intent());

        // The music tab is answered with request code 1, as the audio cases in this file do.
        tab(add, MusicFragment.class).onActivityResult(1, Activity.RESULT_OK, pick(write("song.mp3", 4000), "audio/mpeg", ""));
        tab(add, VideosFragment.class).onActivityResult(VideosFragment.PICK_FROM_GALLERY, Activity.RESULT_OK, pick(write("clip.mp4", 5000), "video/mp4", ""));
        File doc = write("plan.pdf", 1500);
        tab(add, DocumentFragment.class).onActivityResult(DocumentFragment.PICK_FROM_GALLERY, Activity.RESULT_OK, pick(doc, "application/pdf", ""));
        // Two images are queued: the gallery pick and the camera shot.
        assertEquals(2, ImageFragment.uploadArray.size());
        assertEquals("pdf", DocumentFragment.values.get(DocumentFragment.values.size() - 1).getIcon());

        shadowOf(add).clickMenuItem(R.id.action_next);
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(Reminder.class.getName(), next.getComponent().getClassName());
        // AddNew closes itself once it hands over to Reminder.
        assertTrue(add.isFinishing());

        Reminder reminder = Robolectric.buildActivity(Reminder.class, next).setup().get();
        // With no third password given at sign-in, the level card is hidden.
        assertEquals(View.GONE, reminder.findViewById(R.id.card_level).getVisibility());
        reminder.findViewById(R.id.btn_Upload_Data).performClick();
        waitFor(reminder::isFinishing);

        String items = post("GetItemList", "UserId", id, "Level", "1");
        assertEquals("Notes of the trip", find(items, "<Title>Trip</Title><Description>([^<]*)<"));
        String itemId = find(items, "<ItemId>(\\d+)</ItemId>");
        String files = post("GetFileList", "ItemId", itemId);
        // Splitting on the tag gives one more piece than there are tags, so subtracting one counts
        // the image entries; it must be 2.
        assertEquals(2, files.split("<FileDetailImage>").length - 1);
        // The camera shot is stored under a CV_ name with digits and an _IMG.jpg ending, unlike
        // gallery files, which keep their name after a numeric prefix.
        assertNotNull(find(files, "<FileDetailImage>.*?<FileName>(CV_\\d+_IMG.jpg)<"));
        assertEquals("4000", find(files, "<FileDetailAudio>.*?song.mp3</FileName>.*?<FileSize>(\\d+)<"));
        assertNotNull(find(files, "<FileDetailVideo>.*?<FileName>(\\d+_clip.mp4)<"));
        String path = find(files, "<FileDetailDocument>.*?<FilePath>([^<]*)<");
        // The document is downloaded from its FilePath and compared byte for byte with what was
        // written.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(doc.toPath()), readAll(new URL(path))));
        // After a successful upload the static queues are empty, so the next screen starts clean.
        assertTrue(ImageFragment.uploadArray.isEmpty() && DocumentFragment.uploadArray.isEmpty());
    }

    private static byte[] readAll(URL url) throws Exception {
        try (java.io.InputStream in = url.openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream; each chunk of up to 4096 bytes is appended until
            // then.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void audioTabPicksOnceAllowedAndLeavesOutAFileItCannotRead() throws Exception {
        signIn("additem.audio@example.com", null, 1073741824L, 0);
        // 1500 bytes of audio room left.
        AddSearchFragment.SaveStoragePreferences("AUDAVAIL", String.valueOf(1073741824L - 1500), RuntimeEnvironment.getApplication());
        // values is static, so it is cleared to make the size check at the end count only this
        // test's picks.
        MusicFragment.values.clear();
        AddNew add = addNew("Tunes", "");
        // First use: granting the permissions asked for opens the picker.
        add.findViewById(R.id.fab_action_audio_gallery).performClick();
        // Anything the first tap started is discarded, so the assert below sees only what the
        // grant led to.
        shadowOf(add).clearNextStartedActivities();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
        shadowOf(add.getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, which equals PERMISSION_GRANTED for each permission asked.
        add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertNotNull(shadowOf(add).getNextStartedActivity());

        // A pick that cannot be read is left out and gives its room back.
        MusicFragment music = tab(add, MusicFragment.class);
        // This reports 1000 bytes for a file that does not exist. If its room were not returned,
        // only 500 of the 1500 bytes would remain and here.mp3 below would be refused.
        music.onActivityResult(1, Activity.RESULT_OK, pick(new File("/nowhere/gone.mp3"), "audio/mpeg", "&size=1000"));
        assertEquals("File cannot be read.", ShadowToast.getTextOfLatestToast());
        music.onActivityResult(1, Activity.RESULT_OK, pick(write("here.mp3", 1000), "audio/mpeg", ""));
        assertEquals(1, MusicFragment.values.size());
        assertEquals(1, MusicFragment.uploadArray.size());
    }

    @Test
    public void aRecordingIsNamedForItsFormatAndStopsWithTheScreen() throws Exception {
        signIn("additem.record@example.com", null, 1073741824L, 0);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        org.robolectric.android.controller.ActivityController<AddNew> screen = Robolectric.buildActivity(AddNew.class).setup();
        AddNew add = screen.get();
        add.findViewById(R.id.fab_action_record).performClick();
        add.findViewById(R.id.IB_Mic).performClick();
        // The fragment's recorder is private, so it is read by reflection.
        android.media.MediaRecorder rec = org.robolectric.util.ReflectionHelpers.getField(tab(add, MusicFragment.class), "mediaRecorder");
        assertEquals(android.media.MediaRecorder.OutputFormat.THREE_GPP, shadowOf(rec).getOutputFormat());
        // The recorder writes its take where it was pointed.
        Files.write(new File(shadowOf(rec).getOutputPath()).toPath(), new byte[500]);
        add.findViewById(R.id.IB_Stop).performClick();
        // The take is queued under a name ending .3gp, matching the THREE_GPP format checked
        // above.
        assertTrue(MusicFragment.uploadArray.get(0).getFileName().endsWith(".3gp"));

        // A take still running when the screen goes is released with it.
        add.findViewById(R.id.IB_Mic).performClick();
        // Read again after the second Mic tap, so the release check applies to the recorder of the
        // running take.
        rec = org.robolectric.util.ReflectionHelpers.getField(tab(add, MusicFragment.class), "mediaRecorder");
        screen.pause().stop().destroy();
        assertEquals(org.robolectric.shadows.ShadowMediaRecorder.STATE_RELEASED, shadowOf(rec).getState());
    }

    /** Next on AddNew, then Upload on Reminder; waits for Reminder to close. */
    private static void upload(AddNew add) throws Exception {
        shadowOf(add).clickMenuItem(R.id.action_next);
        // Reminder is built from the intent AddNew started, carrying what AddNew passed on.
        Reminder reminder = Robolectric.buildActivity(Reminder.class, shadowOf(add).getNextStartedActivity()).setup().get();
        reminder.findViewById(R.id.btn_Upload_Data).performClick();
        waitFor(reminder::isFinishing);
    }

    @Test
    public void uploadGoesOnPastEmptyTabsAndEndsWhenNothingIsQueued() throws Exception {
        String id = signIn("additem.gaps@example.com", null, 1073741824L, 0);
        AddNew add = addNew("Gaps", "No audio, no video");
        // Only the image and document tabs get files; audio and video stay empty in between.
        tab(add, ImageFragment.class).onActivityResult(ImageFragment.PICK_FROM_GALLERY, Activity.RESULT_OK, pick(write("shell.png", 100), "image/png", ""));
        tab(add, DocumentFragment.class).onActivityResult(DocumentFragment.PICK_FROM_GALLERY, Activity.RESULT_OK, pick(write("tide.pdf", 100), "application/pdf", ""));
        upload(add);
        // The pattern requires Gaps to follow the ItemId directly, which selects this item's id
        // among the user's items.
        String itemId = find(post("GetItemList", "UserId", id, "Level", "1"), "<ItemId>(\\d+)</ItemId><Title>Gaps<");
        String files = post("GetFileList", "ItemId", itemId);
        assertTrue(files, files.contains("shell.png</FileName>") && files.contains("tide.pdf</FileName>"));

        // A title and description alone: the item is created and the screen closes.
        upload(addNew("Text only", "No files"));
        assertNotNull(find(post("GetItemList", "UserId", id, "Level", "1"), "<Title>(Text only)</Title>"));
    }

    @Test
    public void secretLevelSwitchStoresTheItemAtLevel3() throws Exception {
        // Giving a third password at sign-in is what makes the level card appear in Reminder.
        String id = signIn("additem.secret@example.com", "Secret#789", 1073741824L, 0);
        AddNew add = addNew("Hidden", "Only at level 3");
        tab(add, DocumentFragment.class).onActivityResult(DocumentFragment.PICK_FROM_GALLERY, Activity.RESULT_OK, pick(write("keys.txt", 100), "text/plain", ""));
        shadowOf(add).clickMenuItem(R.id.action_next);
        Reminder reminder = Robolectric.buildActivity(Reminder.class, shadowOf(add).getNextStartedActivity()).setup().get();

        assertEquals(View.VISIBLE, reminder.findViewById(R.id.card_level).getVisibility());
        Switch level = (Switch) reminder.findViewById(R.id.switch_level);
        level.setChecked(true);
        // Turning the switch on brings up a dialog; the negative button turns it back off, and the
        // positive button keeps it on.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(level.isChecked());
        level.setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(level.isChecked());

        reminder.findViewById(R.id.btn_Upload_Data).performClick();
        waitFor(reminder::isFinishing);
        String itemId = find(post("GetItemList", "UserId", id, "Level", "3"), "<ItemId>(\\d+)</ItemId><Title>Hidden<");
        assertNotNull(itemId);
        // The level 1 list answers NoData, so the item exists only at level 3.
        assertTrue(post("GetItemList", "UserId", id, "Level", "1").contains("NoData"));
        assertNotNull(find(post("GetFileList", "ItemId", itemId), "<FileName>(\\d+_keys.txt)<"));
    }

    @Test
    public void titleQuotaAndSizeRules() throws Exception {
        // 250 bytes of image room left.
        signIn("additem.rules@example.com", null, 1250, 1000);
        // A title of spaces counts as empty.
        AddNew add = addNew("  ", "");

        shadowOf(add).clickMenuItem(R.id.action_next);
        // No Reminder is started, and the error is set on the title field's layout.
        assertNull(shadowOf(add).getNextStartedActivity());
        assertEquals("Enter Title", ((TextInputLayout) add.findViewById(R.id.input_layout_title)).getError());
        assertFalse(add.isFinishing());

        ImageFragment images = tab(add, ImageFragment.class);
        Intent big = pick(write("big.png", 200), "image/png", "");
        images.onActivityResult(ImageFragment.PICK_FROM_GALLERY, Activity.RESULT_OK, big);
        // big.png takes 200 of the 250 bytes, leaving 50, so small.png at 100 is refused with the
        // storage toast.
        images.onActivityResult(ImageFragment.PICK_FROM_GALLERY, Activity.RESULT_OK, pick(write("small.png", 100), "image/png", ""));
        assertEquals("Storage Limit(1 GB) Exceeded", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ImageFragment.uploadArray.size());
        // A long press removes the picture and gives its room back.
        GridView grid = (GridView) add.findViewById(R.id.gridview_images);
        // The long press on position 0 opens a dialog whose negative button removes the picture.
        grid.getOnItemLongClickListener().onItemLongClick(grid, new View(add), 0, 0);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, ImageFragment.uploadArray.size());
        images.onActivityResult(ImageFragment.PICK_FROM_GALLERY, Activity.RESULT_OK, pick(write("small.png", 100), "image/png", ""));
        // In the reversed order, small takes 100 and leaves 150, so big at 200 is now the one
        // refused.
        images.onActivityResult(ImageFragment.PICK_FROM_GALLERY, Activity.RESULT_OK, big);
        assertEquals(1, ImageFragment.uploadArray.size());

        // Over 20 MB is refused whatever the room left.
        tab(add, VideosFragment.class).onActivityResult(VideosFragment.PICK_FROM_GALLERY, Activity.RESULT_OK,
                pick(write("long.mp4", 10), "video/mp4", "&size=20971521"));
        assertEquals("Max File Size 20MB", ShadowToast.getTextOfLatestToast());
        assertTrue(VideosFragment.uploadArray.isEmpty());
        // A refused file gives its room back: with 1 GB of audio room, a small file still fits.
        MusicFragment music = tab(add, MusicFragment.class);
        // 1073741000 fits in the 1 GB of audio room but is over 20 MB. Kept room would leave 824
        // bytes, too little for the 1000 below, so the pass shows the room was returned.
        music.onActivityResult(1, Activity.RESULT_OK, pick(write("long.mp3", 10), "audio/mpeg", "&size=1073741000"));
        assertEquals("Max File Size 20MB", ShadowToast.getTextOfLatestToast());
        music.onActivityResult(1, Activity.RESULT_OK, pick(write("short.mp3", 10), "audio/mpeg", "&size=1000"));
        assertEquals(1, MusicFragment.uploadArray.size());
    }

    @Test
    public void afternoonTimeAndFailedRequestsShowTheServerError() throws Exception {
        String id = signIn("additem.fail@example.com", null, 1073741824L, 0);
        // A zone where it is now 15:00: the item keeps its afternoon hour.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The raw offset is 15 hours less the UTC time of day, so local time is about 15:00. At
        // 09:30 UTC, for example, 54000000 − 34200000 gives +5:30. The zone is restored in
        // finally.
        java.util.TimeZone.setDefault(new java.util.SimpleTimeZone((int) (15 * 3600000L - System.currentTimeMillis() % 86400000L), "PM"));
        try {
            upload(addNew("Tea", ""));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
        // The hour in CreatedDate must read 15, a 24-hour afternoon hour, not 03.
        assertEquals("15", find(post("GetItemList", "UserId", id, "Level", "1"), "<CreatedDate>\\S+ (\\d\\d):"));

        // Nothing answers the item request: the server error shows.
        AddNew add = addNew("Lost", "");
        tab(add, ImageFragment.class).onActivityResult(ImageFragment.PICK_FROM_GALLERY, Activity.RESULT_OK, pick(write("lost.png", 100), "image/png", ""));
        shadowOf(add).clickMenuItem(R.id.action_next);
        Reminder first = Robolectric.buildActivity(Reminder.class, shadowOf(add).getNextStartedActivity()).setup().get();
        // An address where no service answers, set after Reminder starts, so only its upload
        // requests fail.
        StaticValues.SERVICE_URL = "http://localhost:1";
        first.findViewById(R.id.btn_Upload_Data).performClick();
        // The progress dialog closes once the failed request ends; the AlertDialog shown then is
        // the server error.
        waitFor(() -> !first.pdialog.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // The item is made, then nothing answers the file upload: the server error shows and the
        // file stays queued.
        Reminder second = Robolectric.buildActivity(Reminder.class).setup().get();
        StaticValues.SERVICE_URL = server.url();
        second.findViewById(R.id.btn_Upload_Data).performClick();
        // Polls up to 500 times at 20 ms, about 10 seconds, until the item exists, then cuts the
        // service so the file upload fails instead.
        for (int i = 0; i < 500 && find(post("GetItemList", "UserId", id, "Level", "1"), "<Title>(Lost)<") == null; i++) {
            Thread.sleep(20);
        }
        StaticValues.SERVICE_URL = "http://localhost:1";
        waitFor(() -> second.isFinishing() || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(second.isFinishing());
        // The image picked for Lost is still queued after the failed file upload.
        assertEquals(1, ImageFragment.uploadArray.size());
    }
}
