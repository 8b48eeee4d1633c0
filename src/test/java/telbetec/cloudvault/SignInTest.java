/*
 * Drives the SignIn screen against the server that VaultTest starts. A verified user reaches
 * NavDashBoard with their details saved as preferences, while field checks and a wrong password
 * keep the user on SignIn. A lost network shows a dialog, and an unverified user passes through
 * VerifyEmail first. The static helpers are shared with SignUpTest, and outcomes that follow a
 * server reply are awaited with waitFor.
 */
package telbetec.cloudvault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends VaultTest {

    /**
     * The id must be the TextInputLayout's, not its EditText's, or the cast fails.
     */
    static void type(Activity a, int layout, String text) {
        ((TextInputLayout) a.findViewById(layout)).getEditText().setText(text);
    }

    /**
     * Gives null rather than "null" when no error is set, so assertNull can check that an error
     * was cleared.
     */
    static String error(Activity a, int layout) {
        CharSequence e = ((TextInputLayout) a.findViewById(layout)).getError();
        return e == null ? null : e.toString();
    }

    /** Clicks, then waits for the next started screen and checks it is of the given class. */
    static Intent clickAndFollow(Activity a, int button, Class<?> next) throws Exception {
        a.findViewById(button).performClick();
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null one is kept
        // in the array for the lambda.
        waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(next.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** Signs in on a new SignIn screen; returns the started intent. */
    static Intent signIn(String email, String password, Class<?> next) throws Exception {
        SignIn a = Robolectric.buildActivity(SignIn.class).setup().get();
        type(a, R.id.text_input_email, email);
        type(a, R.id.text_input_password, password);
        return clickAndFollow(a, R.id.btn_SignIn, next);
    }

    static String pref(String key) {
        // A key that was never saved is expected to read as null, which the assertNull checks rely
        // on.
        return SignIn.GetPreferences(key, RuntimeEnvironment.getApplication());
    }

    static String dialogTitle() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one is closed.
        return d == null || !d.isShowing() ? null
                : ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void rightPasswordLandsOnDashboardWithPrefsSaved() throws Exception {
        // newUser also verifies the account, so sign-in goes straight to the dashboard.
        String id = newUser("Ann", "ann.signin@example.com", "ann123");

        Intent next = signIn("ann.signin@example.com", "ann123", NavDashBoard.class);
        // PassLvl carries the password used, and ACCESS "1" with HINT3 "Not Created" marks a level
        // 1 account with no secret level.
        assertEquals("ann123", next.getStringExtra("PassLvl"));
        assertEquals(id, pref("ID"));
        assertEquals(id, pref("USERID"));
        assertEquals("Ann", pref("NAME"));
        assertEquals("ann.signin@example.com", pref("EMAIL"));
        assertEquals("9876543210", pref("CONTACT"));
        assertEquals("1", pref("ACCESS"));
        assertEquals("ann123", pref("PASS1"));
        assertEquals("Not Created", pref("HINT3"));
        Robolectric.buildActivity(NavDashBoard.class, next).setup();
    }

    @Test
    public void fieldRulesWrongPasswordAndNoNetwork() throws Exception {
        newUser("Bob", "bob.signin@example.com", "bob123");
        SignIn a = Robolectric.buildActivity(SignIn.class).setup().get();

        // Only the first failing field shows its error: an empty email first, then, once the email
        // is filled and its error cleared, the empty password.
        a.findViewById(R.id.btn_SignIn).performClick();
        assertEquals("Enter Email", error(a, R.id.text_input_email));

        type(a, R.id.text_input_email, "bob.signin@example.com");
        a.findViewById(R.id.btn_SignIn).performClick();
        assertNull(error(a, R.id.text_input_email));
        assertEquals("Enter Password", error(a, R.id.text_input_password));

        type(a, R.id.text_input_password, "wrong1");
        a.findViewById(R.id.btn_SignIn).performClick();
        // This error follows a server reply, so it is awaited; nothing starts, SignIn stays open
        // and no ID is saved.
        waitFor(() -> "Invalid Email or Password".equals(error(a, R.id.text_input_password)));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        assertNull(pref("ID"));

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the dialog is there right after the click, and no screen starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(a, R.id.text_input_password, "bob123");
        a.findViewById(R.id.btn_SignIn).performClick();
        assertEquals("Network Problem!", dialogTitle());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void unverifiedAccountGoesToVerifyEmailThenBack() throws Exception {
        // Only AddUser is posted, not VerifyUser, so this account stays unverified.
        String id = find(post("AddUser", "Name", "Cy", "Email", "cy.signin@example.com", "ContactNo", "9876543210",
                "Password1", "cy1234"), "<UserId>(\\d+)</UserId>");

        Intent next = signIn("cy.signin@example.com", "cy1234", VerifyEmail.class);
        assertEquals("login", next.getStringExtra("LOGIN"));
        assertEquals("cy.signin@example.com", next.getStringExtra("Email"));
        assertEquals(id, pref("USERID"));

        // Back without verifying only returns to SignIn.
        VerifyEmail back = Robolectric.buildActivity(VerifyEmail.class, next).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertNull(shadowOf(back).getNextStartedActivity());

        VerifyEmail v = Robolectric.buildActivity(VerifyEmail.class, next).setup().get();
        String code = find(lastMail("cy.signin@example.com"), "(\\d{6})");
        // Changes only the first digit of the mailed code (1 becomes 2, any other digit becomes
        // 1), so the wrong code keeps the six-digit form; for example 482913 gives 182913.
        type(v, R.id.text_email_verify_code, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        v.findViewById(R.id.btn_Verify).performClick();
        waitFor(() -> "Enter Valid Code".equals(error(v, R.id.text_email_verify_code)));

        type(v, R.id.text_email_verify_code, code);
        v.findViewById(R.id.btn_Verify).performClick();
        waitFor(v::isFinishing);
        assertEquals("Email Verified Successfully", ShadowToast.getTextOfLatestToast());
        signIn("cy.signin@example.com", "cy1234", NavDashBoard.class);
    }
}
