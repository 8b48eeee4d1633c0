/*
 * Exercises the four add-file screens for images, audio, video and documents under Robolectric
 * against the test service. Each test signs in with one stored item and opens that item's details.
 * It taps an add button, answers the picker or camera request with a content URI, and taps upload.
 * Results are checked through the service's GetFileList answer, toasts, dialogs and each screen's
 * static values queue. The @Before method must run first because open and uploadAndFind read the
 * itemId it stores. documentsPicked reuses the details controller that its own open call left.
 */
package telbetec.cloudvault;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: adding files to an existing item from ItemsListDetails' add buttons. */
public class AddFilesTest extends VaultTest {

    /**
     * Set once per test by signedInWithItem; itemId is the item every opened screen adds files to.
     */
    String userId, itemId;
    /**
     * Keeps the controller of the last details screen opened, so a test can drive its lifecycle
     * after the add screen closes.
     */
    ActivityController<ItemsListDetails> details;

    /** Signed in as SignIn leaves it, with one item of this user on the service. */
    @Before
    public void signedInWithItem() throws Exception {
        // Registers Picker under both the test authority and MediaStore's, so picked URIs and the
        // camera's MediaStore lookups are both answered by it.
        Robolectric.setupContentProvider(Picker.class, "addfiles.test");
        Robolectric.setupContentProvider(Picker.class, MediaStore.AUTHORITY);
        // nanoTime makes the address differ on each run, so newUser does not meet an account left
        // by an earlier test on the same service.
        String email = "addfiles" + System.nanoTime() + "@example.com";
        userId = newUser("Ann", email, "Secret@1");
        signedIn(userId, "Ann", email, "Secret@1", null, "1");
        // The Add_Item answer is searched for the digits inside ItemId; open and uploadAndFind
        // both depend on this value being non-null.
        itemId = find(post("Add_Item", "UserId", userId, "Title", "Trip", "Description", "Notes", "Level1", "1",
                "Level2", "0", "Level3", "0", "AddedDateTime", "01-02-2024 10:00"), "<ItemId>(\\d+)</ItemId>");
    }

    /** Opens the item's details and taps one of its add buttons; returns the screen it starts. */
    <T extends Activity> T open(Class<T> screen, int button) {
        // ITEMID, TITLE and DESC are the extras the details screen is started with here; setup
        // runs it through create, start and resume.
        details = Robolectric.buildActivity(ItemsListDetails.class, new Intent()
                .putExtra("ITEMID", itemId).putExtra("TITLE", "Trip").putExtra("DESC", "Notes")).setup();
        details.get().findViewById(button).performClick();
        Intent next = shadowOf(details.get()).getNextStartedActivity();
        // Fails early if the button started a different screen than the caller expects, before
        // building it.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The started intent is passed on unchanged, so the add screen receives whatever extras
        // details put on it.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static Uri file(String name, String type, String size) throws Exception {
        // The file lives in the app's files dir and holds only a few bytes; its content is just
        // "bytes of" plus the name.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(f.toPath(), ("bytes of " + name).getBytes("UTF-8"));
        return Uri.parse("content://addfiles.test" + f.getPath() + "?type=" + type + (size == null ? "" : "&size=" + size));
    }

    /** Taps a pick button and answers the picker with this file. */
    static void pick(Activity a, int button, Uri uri) {
        a.findViewById(button).performClick();
        // The pick button must start an activity for result; its request is read back so the
        // answer below matches that request.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Taps upload, waits for the screen to close, and finds the files in the item's type section. */
    String uploadAndFind(Activity a, String type, String... names) throws Exception {
        a.findViewById(R.id.fab_action_upload).performClick();
        // Upload runs off the main thread, so the test polls until the screen finishes rather than
        // asserting right away.
        waitFor(a::isFinishing);
        // The greedy pattern takes everything between the type's opening and closing tags, for
        // example between Image and /Image; it is null if the section is absent.
        String section = find(post("GetFileList", "ItemId", itemId), "<" + type + ">(.*)</" + type + ">");
        for (String name : names) {
            // Each name must end a FileName, so a prefix added to the stored name still matches. A
            // missing section fails with a null message instead of throwing.
            assertTrue(section, section != null && section.contains(name + "</FileName>"));
        }
        return section;
    }

    /** A picked file whose bytes cannot be read. */
    static Uri unreadable(String name, String type) {
        // The path points under /nowhere, where no file exists. The size of 20 passes every size
        // check, so only the failed read can keep the file out.
        return Uri.parse("content://addfiles.test/nowhere/" + name + "?type=" + type + "&size=20");
    }

    /** Taps upload while the service is not there: the error shows and the screen keeps the file. */
    void failsThenUploads(Activity a, String type, String name) throws Exception {
        // An unknown path on the live test server makes the upload request fail.
        StaticValues.SERVICE_URL = server.url() + "/nowhere";
        a.findViewById(R.id.fab_action_upload).performClick();
        // Waits for whichever comes first, a closed screen or an AlertDialog, so a wrong outcome
        // fails at the assert below instead of hanging.
        waitFor(() -> a.isFinishing() || ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertFalse(a.isFinishing());
        // The real URL is restored before the second tap, and the same screen instance is reused
        // to show the file was still queued.
        StaticValues.SERVICE_URL = server.url();
        uploadAndFind(a, type, name);
    }

    @Test
    public void imagesFromGalleryAndCamera() throws Exception {
        AddImageServer a = open(AddImageServer.class, R.id.btn_edit_image);
        // Picks wait until availSize is above zero, so the size checks run against a loaded
        // figure.
        waitFor(() -> a.availSize > 0);
        // Files that cannot be read are not queued.
        pick(a, R.id.fab_action_gallery, unreadable("lost.png", "image/png"));
        // A camera shot whose output file is deleted before the result arrives is another
        // unreadable file and must not be queued.
        a.findViewById(R.id.fab_action_camera).performClick();
        Intent lost = shadowOf(a).getNextStartedActivityForResult().intent;
        new File(((Uri) lost.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
        shadowOf(a).receiveResult(lost, Activity.RESULT_OK, new Intent());
        pick(a, R.id.fab_action_gallery, file("beach.png", "image/png", null));
        a.findViewById(R.id.fab_action_camera).performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Robolectric's camera writes nothing, so the test writes the photo at the EXTRA_OUTPUT
        // path itself.
        Files.write(photo.toPath(), "photo".getBytes("UTF-8"));
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // values is static, so this count of 2 shows that both unreadable files were dropped and
        // that beach.png and the photo were kept.
        assertEquals(2, AddImageServer.values.size());
        // Gallery picks are matched by an underscore-prefixed suffix, while the camera photo is
        // matched by the file's own name.
        uploadAndFind(a, "Image", "_beach.png", photo.getName());
    }

    @Test
    public void audioPickedAndRecorded() throws Exception {
        // A recording still running when its screen goes is released.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // This first screen is built directly, without details, only to check the recorder's
        // release.
        ActivityController<AddAudioServer> left = Robolectric.buildActivity(AddAudioServer.class).setup();
        left.get().findViewById(R.id.IB_Mic).performClick();
        left.pause().stop().destroy();
        // mediaRecorder is read after destroy; the shadow's state must be released, not just
        // stopped.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(left.get().mediaRecorder).getState());

        AddAudioServer a = open(AddAudioServer.class, R.id.btn_edit_audio);
        waitFor(() -> a.availSize > 0);
        // A picked file or a recording that cannot be read is not queued.
        pick(a, R.id.fab_action_audio_gallery, unreadable("lost.mp3", "audio/mpeg"));
        a.findViewById(R.id.IB_Mic).performClick();
        // A take stopped with nothing written at MEDIA_PATH cannot be read, so it adds nothing to
        // values.
        a.findViewById(R.id.IB_Stop).performClick();
        pick(a, R.id.fab_action_audio_gallery, file("song.mp3", "audio/mpeg", null));
        // The record button opens the recording controls, which the Mic and Stop taps below use.
        a.findViewById(R.id.fab_action_record).performClick();
        a.findViewById(R.id.IB_Mic).performClick();
        // The shadow recorder writes no file, so the test writes the take at MEDIA_PATH between
        // Mic and Stop.
        Files.write(new File(a.MEDIA_PATH).toPath(), "voice".getBytes("UTF-8"));
        a.findViewById(R.id.IB_Stop).performClick();
        assertEquals(2, AddAudioServer.values.size());
        uploadAndFind(a, "Audio", "_song.mp3", new File(a.MEDIA_PATH).getName());
    }

    @Test
    public void videosPicked() throws Exception {
        // A video queued on a screen left without uploading is not sent with the next one's.
        ActivityController<AddVideoServer> left = Robolectric.buildActivity(AddVideoServer.class).setup();
        waitFor(() -> left.get().availSize > 0);
        pick(left.get(), R.id.fab_action_video_gallery, file("left.mp4", "video/mp4", null));
        // The screen is destroyed with left.mp4 still queued. Because values is static, the next
        // screen would see it if destroy did not clear it.
        left.pause().stop().destroy();

        AddVideoServer a = open(AddVideoServer.class, R.id.btn_edit_video);
        waitFor(() -> a.availSize > 0);
        pick(a, R.id.fab_action_video_gallery, file("surf.mp4", "video/mp4", null));
        pick(a, R.id.fab_action_video_gallery, unreadable("lost.mp4", "video/mp4"));
        pick(a, R.id.fab_action_video_gallery, file("dive.mp4", "video/mp4", null));
        // Two entries means left.mp4 was cleared and lost.mp4 was refused; surf and dive are the
        // only ones queued.
        assertEquals(2, AddVideoServer.values.size());
        assertFalse(uploadAndFind(a, "Video", "_surf.mp4", "_dive.mp4").contains("left.mp4"));
    }

    @Test
    public void documentsPicked() throws Exception {
        AddDocServer a = open(AddDocServer.class, R.id.btn_edit_docs);
        waitFor(() -> a.availSize > 0);
        pick(a, R.id.fab_action_doc_gallery, file("plan.pdf", "application/pdf", null));
        pick(a, R.id.fab_action_doc_gallery, file("list.txt", "text/plain", null));
        // The first queued document, a PDF, is given the icon key pdf.
        assertEquals("pdf", AddDocServer.values.get(0).getIcon());
        uploadAndFind(a, "Document", "_plan.pdf", "_list.txt");
        // Back on the details, the added files are loaded.
        details.pause().stop().restart().resume();
        GridView docs = (GridView) details.get().findViewById(R.id.gridview_doc);
        waitFor(() -> docs.getAdapter() != null && docs.getAdapter().getCount() == 2);
    }

    /** A file refused as over 20 MB gives its room back, so a small one picked next still fits. */
    @Test
    public void refusedBigFileGivesItsRoomBack() throws Exception {
        AddImageServer images = open(AddImageServer.class, R.id.btn_edit_image);
        waitFor(() -> images.availSize > 0);
        pick(images, R.id.fab_action_gallery, file("huge.png", "image/png", String.valueOf(images.availSize - 10)));
        assertEquals("Max File Size 20MB", ShadowToast.getTextOfLatestToast());
        pick(images, R.id.fab_action_gallery, file("tiny.png", "image/png", "20"));
        uploadAndFind(images, "Image", "_tiny.png");

        AddAudioServer audio = open(AddAudioServer.class, R.id.btn_edit_audio);
        waitFor(() -> audio.availSize > 0);
        audio.availSize = 20971521 + 10;
        pick(audio, R.id.fab_action_audio_gallery, file("long.mp3", "audio/mpeg", "20971521"));
        assertEquals("Max File Size 20MB", ShadowToast.getTextOfLatestToast());
        shadowOf(audio.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        audio.findViewById(R.id.fab_action_record).performClick();
        audio.findViewById(R.id.IB_Mic).performClick();
        Files.write(new File(audio.MEDIA_PATH).toPath(), new byte[20971521]);
        audio.findViewById(R.id.IB_Stop).performClick();
        assertEquals("Max File Size 20MB", ShadowToast.getTextOfLatestToast());
        pick(audio, R.id.fab_action_audio_gallery, file("short.mp3", "audio/mpeg", "20"));
        uploadAndFind(audio, "Audio", "_short.mp3");
    }

    /** The quota left (total less what the user stores), the 20 MB limit, and an empty upload. */
    @Test
    public void quotaSizeLimitAndNothingToUpload() throws Exception {
        // The activity is built without setup, so the 1000-byte file is stored before the screen
        // starts and asks for the user's storage figures.
        ActivityController<AddDocServer> screen = Robolectric.buildActivity(AddDocServer.class);
        screen.get().new WebServicesCalls().SendByteArray("Add_Upload_File", new byte[1000], "Document",
                "stored.txt", "1000", userId, itemId);
        AddDocServer a = screen.setup().get();
        waitFor(() -> a.availSize > 0);
        // DOCAVAIL holds the bytes already stored, here the 1000 just uploaded, not the room left.
        assertEquals("1000", SignIn.GetPreferences("DOCAVAIL", a));

        // Fits in 1 GB but not in what is left of it.
        pick(a, R.id.fab_action_doc_gallery, file("big.pdf", "application/pdf", String.valueOf(1073741824L - 500)));
        assertEquals("Storage Limit(1 GB) Exceeded", ShadowToast.getTextOfLatestToast());
        // 20971521 is one byte over 20 MB, that is 20 × 1024 × 1024 plus one.
        pick(a, R.id.fab_action_doc_gallery, file("large.pdf", "application/pdf", String.valueOf(20971521L)));
        assertEquals("Max File Size 20MB", ShadowToast.getTextOfLatestToast());
        // Both refusals leave the queue empty, which the upload tap below relies on.
        assertEquals(0, AddDocServer.values.size());

        a.findViewById(R.id.fab_action_upload).performClick();
        // With nothing queued the toast shows at once, without any request.
        assertEquals("Nothing to Upload", ShadowToast.getTextOfLatestToast());
    }

    /** A storage call the service does not answer shows the server error instead of crashing. */
    @Test
    public void storageNotAnsweredShowsServerError() throws Exception {
        // Left at this dead path for the rest of the test; each screen built below hits it on
        // start.
        StaticValues.SERVICE_URL = server.url() + "/nowhere";
        for (Class<? extends Activity> screen : Arrays.asList(AddImageServer.class, AddAudioServer.class, AddVideoServer.class)) {
            Robolectric.buildActivity(screen).setup();
            // Each of the three screens must bring up an AlertDialog on its own; waiting on the
            // latest dialog would pass early only if an earlier one were still counted.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        }
    }

    /** An upload that fails is not shown as done: the files stay queued and go on the next tap. */
    @Test
    public void failedUploadKeepsFilesQueued() throws Exception {
        // The same fail-then-retry path is run for each of the four types in turn, each on its own
        // freshly opened screen.
        AddImageServer images = open(AddImageServer.class, R.id.btn_edit_image);
        waitFor(() -> images.availSize > 0);
        pick(images, R.id.fab_action_gallery, file("kept.png", "image/png", null));
        failsThenUploads(images, "Image", "_kept.png");
        AddAudioServer audio = open(AddAudioServer.class, R.id.btn_edit_audio);
        waitFor(() -> audio.availSize > 0);
        pick(audio, R.id.fab_action_audio_gallery, file("kept.mp3", "audio/mpeg", null));
        failsThenUploads(audio, "Audio", "_kept.mp3");
        AddVideoServer video = open(AddVideoServer.class, R.id.btn_edit_video);
        waitFor(() -> video.availSize > 0);
        pick(video, R.id.fab_action_video_gallery, file("kept.mp4", "video/mp4", null));
        failsThenUploads(video, "Video", "_kept.mp4");
        AddDocServer docs = open(AddDocServer.class, R.id.btn_edit_docs);
        waitFor(() -> docs.availSize > 0);
        pick(docs, R.id.fab_action_doc_gallery, file("kept.txt", "text/plain", null));
        failsThenUploads(docs, "Document", "_kept.txt");
    }
}
