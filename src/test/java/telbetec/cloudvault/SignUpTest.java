/*
 * Drives sign-up from SignIn through SignUp, SetPassword, VerifyEmail and SecretLevelPass against
 * the test server, then signs in with the secret password to reach level 3. A second test walks
 * the field and password rules, an email already in use, a secret password equal to the account
 * one, failed requests on two screens, and Skip. SetPassword runs as its own activity from the
 * intent SignUp starts, and SignUp only moves on once a password has been set.
 */
package telbetec.cloudvault;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telbetec.cloudvault.SignInTest.clickAndFollow;
import static telbetec.cloudvault.SignInTest.dialogTitle;
import static telbetec.cloudvault.SignInTest.error;
import static telbetec.cloudvault.SignInTest.pref;
import static telbetec.cloudvault.SignInTest.signIn;
import static telbetec.cloudvault.SignInTest.type;

public class SignUpTest extends VaultTest {

    /**
     * Opens a fresh SignUp screen and types the three fields; empty strings are allowed so the
     * field rules can be tested.
     */
    static SignUp fillSignUp(String name, String email, String phone) {
        SignUp a = Robolectric.buildActivity(SignUp.class).setup().get();
        type(a, R.id.text_Name, name);
        type(a, R.id.text_Email, email);
        type(a, R.id.text_Phone, phone);
        return a;
    }

    static void setPassword(SignUp a, String password) throws Exception {
        // SetPassword opens with Level "1", the account password level; valid, matching entries
        // close it at once.
        Intent in = clickAndFollow(a, R.id.btn_SetPassword, SetPassword.class);
        assertEquals("1", in.getStringExtra("Level"));
        SetPassword p = Robolectric.buildActivity(SetPassword.class, in).setup().get();
        type(p, R.id.text_input_password, password);
        type(p, R.id.text_password_confirm, password);
        p.findViewById(R.id.button_Done).performClick();
        assertTrue(p.isFinishing());
    }

    @Test
    public void signUpVerifyCreateSecretLevelThenSignInAtLevel3() throws Exception {
        String email = "dee.signup@example.com";
        Intent in = clickAndFollow(Robolectric.buildActivity(SignIn.class).setup().get(), R.id.txt_SignUp, SignUp.class);
        SignUp a = Robolectric.buildActivity(SignUp.class, in).setup().get();
        type(a, R.id.text_Name, "Dee");
        type(a, R.id.text_Email, email);
        type(a, R.id.text_Phone, "9876543210");
        setPassword(a, "dee123");

        in = clickAndFollow(a, R.id.btn_SignUp, VerifyEmail.class);
        assertEquals("register", in.getStringExtra("LOGIN"));
        assertEquals(email, in.getStringExtra("Email"));
        // The password set earlier is kept under PASSW, and USERID is read now to compare with the
        // ID saved at sign-in.
        assertEquals("dee123", pref("PASSW"));
        String id = pref("USERID");
        // The next sign-up asks for its own password.
        SignUp next = fillSignUp("Fay", "fay.signup@example.com", "9876543210");
        next.findViewById(R.id.btn_SignUp).performClick();
        assertEquals("Set Password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(next).getNextStartedActivity());

        VerifyEmail v = Robolectric.buildActivity(VerifyEmail.class, in).setup().get();
        String code = find(lastMail(email), "(\\d{6})");
        // Same wrong-code trick as in SignInTest: only the first digit differs.
        type(v, R.id.text_email_verify_code, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        v.findViewById(R.id.btn_Verify).performClick();
        waitFor(() -> "Enter Valid Code".equals(error(v, R.id.text_email_verify_code)));
        type(v, R.id.text_email_verify_code, code);
        in = clickAndFollow(v, R.id.btn_Verify, SecretLevelPass.class);
        // FROM "verify" marks SecretLevelPass as following verification; saving the secret level
        // is expected to open SignIn.
        assertEquals("verify", in.getStringExtra("FROM"));

        SecretLevelPass s = Robolectric.buildActivity(SecretLevelPass.class, in).setup().get();
        type(s, R.id.text_input_password, "secret9");
        type(s, R.id.text_password_confirm, "secret9");
        clickAndFollow(s, R.id.btn_Verify, SignIn.class);
        assertEquals("Secret Level created.", ShadowToast.getTextOfLatestToast());

        // Signing in with the secret password instead of the account one gives level 3: ACCESS
        // "3", PASS3 set and HINT3 no longer "Not Created".
        Intent dash = signIn(email, "secret9", NavDashBoard.class);
        assertEquals("secret9", dash.getStringExtra("PassLvl"));
        assertEquals(id, pref("ID"));
        assertEquals("3", pref("ACCESS"));
        assertEquals("secret9", pref("PASS3"));
        assertNotEquals("Not Created", pref("HINT3"));
    }

    @Test
    public void fieldRulesPasswordRulesExistsAndSkip() throws Exception {
        // Each click stops at the first failing field, in the order name, email, phone; nine phone
        // digits are refused and ten pass, after which the missing password is reported by toast.
        SignUp a = fillSignUp("", "", "");
        a.findViewById(R.id.btn_SignUp).performClick();
        assertEquals("Enter Your Name", error(a, R.id.text_Name));
        type(a, R.id.text_Name, "Eve");
        a.findViewById(R.id.btn_SignUp).performClick();
        assertEquals("Enter Email", error(a, R.id.text_Email));
        type(a, R.id.text_Email, "eve.signup@example.com");
        type(a, R.id.text_Phone, "987654321");
        a.findViewById(R.id.btn_SignUp).performClick();
        assertEquals("Enter Valid Phone Number", error(a, R.id.text_Phone));
        type(a, R.id.text_Phone, "9876543210");
        a.findViewById(R.id.btn_SignUp).performClick();
        assertEquals("Set Password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // SetPassword: a password needs a digit and 5 characters, and the confirmation must match.
        SetPassword p = Robolectric.buildActivity(SetPassword.class, new Intent().putExtra("Level", "1")).setup().get();
        type(p, R.id.text_input_password, "abcdef");
        p.findViewById(R.id.button_Done).performClick();
        assertEquals("Enter Valid Password", error(p, R.id.text_input_password));
        type(p, R.id.text_input_password, "abc12");
        // abc12 meets the rule, so the only failure is the mismatched confirmation, and nothing is
        // saved under Pass1.
        type(p, R.id.text_password_confirm, "abc13");
        p.findViewById(R.id.button_Done).performClick();
        assertEquals("Passwords Does Not Match", error(p, R.id.text_password_confirm));
        assertNull(pref("Pass1"));
        // Each level keeps its own password.
        p = Robolectric.buildActivity(SetPassword.class, new Intent().putExtra("Level", "3")).setup().get();
        type(p, R.id.text_input_password, "abc12");
        type(p, R.id.text_password_confirm, "abc12");
        p.findViewById(R.id.button_Done).performClick();
        // Pass1 and Pass3 are keys apart from the upper-case PASS keys saved at sign-in.
        assertEquals("abc12", pref("Pass3"));
        assertNull(pref("Pass1"));

        // A used email is refused on the email field.
        newUser("Eve", "eve.signup@example.com", "eve123");
        // The password must be set first, or the click stops at the Set Password toast before the
        // email check, which is awaited because it follows a server reply.
        setPassword(a, "eve456");
        a.findViewById(R.id.btn_SignUp).performClick();
        waitFor(() -> "Email Already Exists".equals(error(a, R.id.text_Email)));
        assertNull(shadowOf(a).getNextStartedActivity());

        // The secret level may not reuse the account password; Skip goes to SignIn.
        SignUp.SavePreferences("PASSW", "eve456", a);
        SecretLevelPass s = Robolectric.buildActivity(SecretLevelPass.class,
                new Intent().putExtra("FROM", "verify")).setup().get();
        // The same password as the PASSW pref saved just above triggers the conflict.
        type(s, R.id.text_input_password, "eve456");
        type(s, R.id.text_password_confirm, "eve456");
        s.findViewById(R.id.btn_Verify).performClick();
        assertEquals("Password Conflict", error(s, R.id.text_input_password));
        // Failed requests say so: a refused secret level, and a code check that times out.
        StaticValues.SERVICE_URL = server.url() + "/nowhere";
        type(s, R.id.text_input_password, "eve789");
        type(s, R.id.text_password_confirm, "eve789");
        // The service URL now points at another path, so this request fails and a "Server Error!"
        // dialog is awaited; startServer resets the URL before the next test.
        s.findViewById(R.id.btn_Verify).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && "Server Error!".equals(dialogTitle()));
        // The socket listens on a free port but never answers, so the code check can only end by
        // the screen's own timeout, which must be under waitFor's 15 s; the socket closes after
        // the block.
        try (ServerSocket silent = new ServerSocket(0)) {
            StaticValues.SERVICE_URL = "http://localhost:" + silent.getLocalPort();
            VerifyEmail v = Robolectric.buildActivity(VerifyEmail.class, new Intent().putExtra("LOGIN", "register")).setup().get();
            type(v, R.id.text_email_verify_code, "123456");
            v.findViewById(R.id.btn_Verify).performClick();
            waitFor(() -> "Server Error".equals(ShadowToast.getTextOfLatestToast()));
        }
        clickAndFollow(s, R.id.txt_Skip, SignIn.class);
    }
}
