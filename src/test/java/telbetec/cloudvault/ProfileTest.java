/*
 * Exercises ProfileActivity and ChangePassword, opened through the dashboard helpers from
 * DashTest. Each result is checked twice: in the saved preferences read with
 * SignIn.GetPreferences, and on the service through UserLogin posts. The static access helper
 * returns the Access digit from a login reply, or null when the login yields none; DashTest uses
 * it too. Tests cover saving profile edits, including a failed save, account deletion through a
 * mailed link, changing the level-1 and level-3 passwords, and the field rules that block a save.
 */
package telbetec.cloudvault;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static telbetec.cloudvault.DashTest.dashboard;
import static telbetec.cloudvault.DashTest.dialog;
import static telbetec.cloudvault.DashTest.next;
import static telbetec.cloudvault.DashTest.title;

public class ProfileTest extends VaultTest {

    /** Opens the profile from the dashboard's drawer header. */
    static ProfileActivity profile(String password) throws Exception {
        NavDashBoard d = dashboard(password);
        d.findViewById(R.id.nav_header_view).performClick();
        // Clicking the drawer header starts ProfileActivity with PassVal set to the password the
        // dashboard was opened with.
        Intent in = next(d, ProfileActivity.class);
        assertEquals(password, in.getStringExtra("PassVal"));
        return Robolectric.buildActivity(ProfileActivity.class, in).setup().get();
    }

    static TextInputLayout field(android.app.Activity a, int id) {
        return (TextInputLayout) a.findViewById(id);
    }

    static String error(android.app.Activity a, int id) {
        CharSequence e = field(a, id).getError();
        // A field with no error gives null, so callers can assert that no error is shown.
        return e == null ? null : e.toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editKeepsNameAndPhoneOnServer() throws Exception {
        String id = newUser("Kim", "kim.profile@example.com", "kim123");
        signedIn(id, "Kim", "kim.profile@example.com", "kim123", null, "1");
        ProfileActivity p = profile("kim123");
        assertEquals("Kim", field(p, R.id.text_Name_Pro).getEditText().getText().toString());

        shadowOf(p).clickMenuItem(R.id.action_edit_mode);
        field(p, R.id.text_Name_Pro).getEditText().setText("Kimberly");
        field(p, R.id.text_Phone_Pro).getEditText().setText("9123456780");
        // A refused update is no success: the screen and the saved name stay.
        StaticValues.SERVICE_URL = server.url() + "/nowhere";
        p.findViewById(R.id.btn_Save).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && "Server Error!".equals(title(dialog())));
        assertFalse(p.isFinishing());
        // After the failed save, the screen stays open and the saved NAME is still the old one.
        assertEquals("Kim", SignIn.GetPreferences("NAME", p));
        // With the URL restored, the same save succeeds: the screen finishes, a toast appears,
        // NAME is updated, and the service returns the new name and phone.
        StaticValues.SERVICE_URL = server.url();
        p.findViewById(R.id.btn_Save).performClick();
        waitFor(p::isFinishing);
        assertEquals("Updated Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Kimberly", SignIn.GetPreferences("NAME", p));
        String login = post("UserLogin", "Email", "kim.profile@example.com", "Password", "kim123");
        assertEquals("Kimberly", find(login, "<Name>([^<]*)</Name>"));
        assertEquals("9123456780", find(login, "<ContactNo>([^<]*)</ContactNo>"));
    }

    @Test
    public void deleteMailsLinkThatDeletesAccount() throws Exception {
        String id = newUser("Lou", "lou.profile@example.com", "lou123");
        signedIn(id, "Lou", "lou.profile@example.com", "lou123", null, "1");
        ProfileActivity p = profile("lou123");
        p.findViewById(R.id.btn_Delete).performClick();
        // Confirming the dialog asks the service to mail a delete link; the "Success" dialog
        // follows.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && "Success".equals(title(dialog())));

        // The account is removed only when the ConfirmDelete link from the last mail is opened;
        // after that the login reply is Invalid.
        String link = find(lastMail("lou.profile@example.com"), "(http\\S*ConfirmDelete\\S*)");
        assertEquals("Your account has been deleted.", read(new URL(link).openStream()).trim());
        assertEquals("Invalid", find(post("UserLogin", "Email", "lou.profile@example.com", "Password", "lou123"), "<(Invalid)>"));
    }

    /** Profile menu → Change Password at the expected level → new password; returns the screen. */
    static ChangePassword change(ProfileActivity p, String level, String password) throws Exception {
        shadowOf(p).clickMenuItem(R.id.change_password);
        Intent in = next(p, ChangePassword.class);
        // The LEVEL extra is "one" or "three" and follows the level the session is signed in at.
        assertEquals(level, in.getStringExtra("LEVEL"));
        ChangePassword c = Robolectric.buildActivity(ChangePassword.class, in).setup().get();
        field(c, R.id.text_input_password).getEditText().setText(password);
        field(c, R.id.text_password_confirm).getEditText().setText(password);
        c.findViewById(R.id.button_Done).performClick();
        waitFor(c::isFinishing);
        return c;
    }

    static String access(String email, String password) throws Exception {
        return find(post("UserLogin", "Email", email, "Password", password), "<Access>(\\d)</Access>");
    }

    @Test
    public void changePasswordChangesTheSignedInLevel() throws Exception {
        String id = newUser("May", "may.profile@example.com", "may123");
        // Sets may789 as the level-3 password on the service before the session is saved.
        post("ChangePassword", "UserId", id, "Password1", "", "Hint1", "", "Password2", "", "Hint2", "",
                "Password3", "may789", "Hint3", "");
        signedIn(id, "May", "may.profile@example.com", "may123", "may789", "1");
        // At access 1, the change targets level one: PASS1 becomes may456, which logs in at access
        // 1, while may123 no longer logs in.
        ChangePassword c = change(profile("may123"), "one", "may456");
        assertEquals("may456", SignIn.GetPreferences("PASS1", c));
        assertEquals("1", access("may.profile@example.com", "may456"));
        assertNull(access("may.profile@example.com", "may123"));

        // The session is now at access 3, and the dashboard is opened with the secret password.
        signedIn(id, "May", "may.profile@example.com", "may456", "may789", "3");
        c = change(profile("may789"), "three", "may000");
        assertEquals("may000", SignIn.GetPreferences("PASS3", c));
        assertEquals("3", access("may.profile@example.com", "may000"));
        // Changing the level-3 password leaves the level-1 password may456 working at access 1.
        assertEquals("1", access("may.profile@example.com", "may456"));
    }

    @Test
    public void profileAndPasswordRules() throws Exception {
        String id = newUser("Ned", "ned.profile@example.com", "ned123");
        signedIn(id, "Ned", "ned.profile@example.com", "ned123", null, "1");
        ProfileActivity p = profile("ned123");
        // Profile fields stay disabled until the edit-mode menu item is chosen.
        assertFalse(field(p, R.id.text_Name_Pro).getEditText().isEnabled());
        shadowOf(p).clickMenuItem(R.id.action_edit_mode);
        field(p, R.id.text_Name_Pro).getEditText().setText(" ");
        p.findViewById(R.id.btn_Save).performClick();
        assertEquals("Enter Your Name", error(p, R.id.text_Name_Pro));
        field(p, R.id.text_Name_Pro).getEditText().setText("Ned");
        // Five digits fail the phone check, so nothing is sent and the phone on the service keeps
        // its earlier value.
        field(p, R.id.text_Phone_Pro).getEditText().setText("12345");
        p.findViewById(R.id.btn_Save).performClick();
        assertEquals("Enter Valid Phone Number", error(p, R.id.text_Phone_Pro));
        idle();
        assertFalse(p.isFinishing());
        assertEquals("9876543210", find(post("UserLogin", "Email", "ned.profile@example.com", "Password", "ned123"),
                "<ContactNo>([^<]*)</ContactNo>"));

        ChangePassword c = Robolectric.buildActivity(ChangePassword.class, new Intent().putExtra("LEVEL", "one")).setup().get();
        c.findViewById(R.id.button_Done).performClick();
        assertEquals("Enter Password", error(c, R.id.text_input_password));
        field(c, R.id.text_input_password).getEditText().setText("abcdef");
        c.findViewById(R.id.button_Done).performClick();
        assertEquals("Enter Valid Password", error(c, R.id.text_input_password));
        // A password that fails the check also opens a "Password Guidelines" dialog.
        assertEquals("Password Guidelines", title(dialog()));
        field(c, R.id.text_input_password).getEditText().setText("ned456");
        field(c, R.id.text_password_confirm).getEditText().setText("ned457");
        c.findViewById(R.id.button_Done).performClick();
        // A mismatch clears the password field's error and puts the error on the confirm field.
        assertNull(error(c, R.id.text_input_password));
        assertEquals("Passwords Does Not Match", error(c, R.id.text_password_confirm));
        idle();
        // None of the refused attempts changed anything on the service, so ned456 does not log in.
        assertNull(access("ned.profile@example.com", "ned456"));
    }
}
